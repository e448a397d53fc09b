package com.garmetra.airbox.main.v2.topbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmetra.airbox.R

/**
 * The app's top bar: a left button, a title and a right button. The page that holds the bar sets
 * them up through its UIChanger, and the host routes the two buttons to that page.
 */
class TopBarFragment : Fragment() {

    interface ITopBarInterface {
        interface OnClickListener {
            fun onLeftButtonClicked()
            fun onRightButtonClicked()
        }

        interface UIChanger {
            fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, title: TextView)
            fun removeTopBarUIChanger()
        }
    }

    private var presenter: ITopBarContract.ITopBarPresenter? = null
    private var uiChanger: ITopBarInterface.UIChanger? = null

    /** Receives the clicks of the two buttons. */
    var onClickListener: ITopBarInterface.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = TopBarPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.pm_top_bar_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.pm_top_bar_left_button).setOnClickListener { onClickListener?.onLeftButtonClicked() }
        view.findViewById<View>(R.id.pm_top_bar_right_button).setOnClickListener { onClickListener?.onRightButtonClicked() }
    }

    /** Hands the bar from the page that held it (which is told first) to [changer]. */
    fun changeUI(changer: ITopBarInterface.UIChanger?) {
        val root = view as FrameLayout? ?: return
        val old = uiChanger
        uiChanger = changer
        if (old != null && old !== changer) {
            old.removeTopBarUIChanger()
        }
        changer?.onTopBarUISetting(root, root.findViewById(R.id.pm_top_bar_left_button),
            root.findViewById(R.id.pm_top_bar_right_button), root.findViewById(R.id.pm_top_bar_title))
    }
}
