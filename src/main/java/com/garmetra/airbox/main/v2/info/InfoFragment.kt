/*
 * Shows the app-info page: it inflates pm_info_fragment, fills in the app version, and turns the
 * privacy and statement rows into buttons that open message dialogs through DialogCreator, all
 * tagged "onlyMessage". As the dialog listener, the fragment adds a tap-to-cancel touch handler
 * when such a dialog is shown and cancels it on either button. As a top-bar client it shows only a
 * left button, whose click goes to the presenter that newInstance injects.
 */
package com.garmetra.airbox.main.v2.info

import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import java.util.Locale
import kotlin.math.abs

class InfoFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger,
    CustomDialogFragment.CustomDialogInterface.onShowListener,
    CustomDialogFragment.CustomDialogInterface.onClickListener {

    private var m_layPrivacy: LinearLayout? = null
    private var m_layStatement: LinearLayout? = null
    /**
     * Only newInstance assigns this, so a fragment built any other way has no presenter.
     */
    lateinit var presenter: IInfoContract.IInfoFragmentPresenter

    companion object {
        /**
         * The presenter and model are built here around the view pager, so page changes from this
         * fragment go through that pager.
         */
        fun newInstance(customViewPager: CustomViewPager): InfoFragment {
            val fragment = InfoFragment()
            fragment.presenter =
                InfoFragmentPresenter(fragment, InfoFragmentModel(customViewPager))
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pm_info_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    /**
     * The two rows may be missing and are null-checked, but the version TextView is cast without a
     * check, so the layout must contain it.
     */
    fun findView(view: View) {
        m_layPrivacy =
            view.findViewById<View>(R.id.pm_info_page_lay_privacy) as LinearLayout?
        m_layStatement =
            view.findViewById<View>(R.id.pm_info_page_lay_statement) as LinearLayout?
        (view.findViewById<View>(R.id.pm_info_page_txt_app_version) as TextView).text = aPPVersion
        if (m_layPrivacy != null) {
            m_layPrivacy!!.setOnClickListener(CustomOnClickListener())
        }
        if (m_layStatement != null) {
            m_layStatement!!.setOnClickListener(CustomOnClickListener())
        }
        // The flavor card starts hidden in the layout and is shown with the flavor name only when
        // that name equals "QA_EDI", ignoring case.
        if (Safety.Plugin.getFlavor().name.equals("QA_EDI", ignoreCase = true)) {
            val flavor = view.findViewById<View>(R.id.pm_info_page_card_flavor)
            flavor.visibility = View.VISIBLE
            val mFlavor =
                view.findViewById<View>(R.id.pm_info_page_txt_app_flavor) as TextView
            mFlavor.text = Safety.Plugin.getFlavor().name
        }
    }

    //  T-BAR UI INTERFACE
    override fun onLeftButtonClicked() {
        // If the lateinit presenter was never set, reading it throws, and this catch prints the
        // trace so the click does not crash the app.
        try {
            presenter?.onLeftButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRightButtonClicked() {

    }

    //  UI CHANGER
    override fun onTopBarUISetting(
        rootView: FrameLayout,
        leftButton: ImageButton,
        rightButton: ImageButton,
        textView: TextView,
    ) {
        leftButton.setImageResource(R.drawable.route_footer_10)
        leftButton.visibility = View.VISIBLE
        rightButton.visibility = View.GONE
        // resources needs an attached host, so the title is set only when activity is
        // non-null.
        if (activity != null) textView.text =
            resources.getString(R.string.app_name)
    }

    override fun removeTopBarUIChanger() {

    }

    //  CUSTOM  DIALOG
    private inner class DialogTouchListener(private val mDialog: Dialog?) :
        View.OnTouchListener {
        /**
         * These hold the position of the touch-down event and whether the gesture still counts as
         * a tap.
         */
        private var initX = 0
        private var initY = 0
        private var cancelable = false
        /**
         * A gesture counts as a tap unless it strays more than 20 px on either axis. For example,
         * down at (100,100) then move to (115,118) still cancels on up, while a move to (125,100)
         * gives 25 > 20, so the later up leaves the dialog open.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val x = event.rawX.toInt()
            val y = event.rawY.toInt()
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    initX = x
                    initY = y
                    cancelable = true
                }

                MotionEvent.ACTION_MOVE -> if (abs(
                        x - initX
                    ) > 20 || abs(y - initY) > 20
                ) {
                    cancelable = false
                }

                MotionEvent.ACTION_UP -> if (cancelable) {
                    mDialog!!.cancel()
                }

                else -> {}
            }
            // Returning true for every event, including ACTION_DOWN, is what lets this view
            // receive the later MOVE and UP events.
            return true
        }

    }

    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        // The touch handler goes only on dialogs tagged "onlyMessage", which is the tag both
        // dialogs from this fragment use.
        if (tag == "onlyMessage") dialog!!.findViewById<View>(R.id.pm_dialog_lay)
            .setOnTouchListener(DialogTouchListener(dialog))
    }

    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        if ((which == BUTTON_NEGATIVE || which == BUTTON_POSITIVE) && tag == "onlyMessage") {
            dialog!!.cancel()
        }
    }

    private fun onClick_Privacy() {
        DialogCreator.CustomViewType(
            this,
            R.string.privacy_title,
            R.layout.pm_custom_dialog_privacy_confirm,
            "onlyMessage",
            parentFragmentManager
        )
    }

    private fun onClick_Statement() {
        var layout: Int

        run {
            val curLocale = Locale.getDefault()
            MainActivity.EntossMsgCallback(
                "Statement  language=" + curLocale
            )
        }

        // The choice uses the default locale's string form, so "zh_TW" or "zh_CN" get the Chinese
        // layout, while "en_US" or any other locale get the English one.
        layout = if (Locale.getDefault().toString().startsWith("zh")) {
            R.layout.pm_custom_dialog_statement_info_zh
        } else {
            R.layout.pm_custom_dialog_statement_info_en
        }

        DialogCreator.CustomViewType(
            this,
            R.string.statement_txt,
            layout,
            "onlyMessage",
            parentFragmentManager
        )
    }

    fun showMessageDialog(message: String?) {
    }

    /**
     * The version shown is this fixed string, not a value read from the installed package.
     */
    private val aPPVersion: String
        get() {
            return "2.1.30"
        }

    /**
     * Each row gets its own instance, and the click is routed by comparing the view's identity
     * with the stored rows.
     */
    private inner class CustomOnClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (view === m_layPrivacy) {
                onClick_Privacy()
            } else if (view === m_layStatement) {
                onClick_Statement()
            }
        }
    }

    override fun toString(): String {
        return "AppIno"
    }
}
