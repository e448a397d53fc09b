package com.garmetra.airbox.main.v2.bottombar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

/**
 * The bottom bar with the 4 tabs: all devices, their map, the favourites and their map. The page
 * that holds the bar colours its own tab through its UIChanger.
 */
class BottomBarFragment : Fragment() {

    interface IBottomBarInterface {
        interface UIChanger {
            fun onBottomBarUISetting(root: View, ids: IntArray)
            fun removeBottomBarUIChanger()
        }
    }

    private var presenter: IBottomBarContract.IBottomBarPresenter? = null
    private var uiChanger: IBottomBarInterface.UIChanger? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.pm_bottom_bar_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.pm_bottom_bar_whole_list).setOnClickListener { presenter?.onWholeListButtonClicked() }
        view.findViewById<View>(R.id.pm_bottom_bar_whole_map).setOnClickListener { presenter?.onWholeMapButtonClicked() }
        view.findViewById<View>(R.id.pm_bottom_bar_favorite_list).setOnClickListener { presenter?.onFavoriteListButtonClicked() }
        view.findViewById<View>(R.id.pm_bottom_bar_favorite_map).setOnClickListener { presenter?.onFavoriteMapButtonClicked() }
    }

    /** Hands the bar from the page that held it (which is told first) to [changer]. */
    fun changeUI(changer: IBottomBarInterface.UIChanger?) {
        val root = view ?: return
        val old = uiChanger
        uiChanger = changer
        if (old != null && old !== changer) {
            old.removeBottomBarUIChanger()
        }
        changer?.onBottomBarUISetting(root, TAB_IDS)
    }

    companion object {
        /** The tab views, in tab order (0 all devices, 1 their map, 2 favourites, 3 favourites map). */
        private val TAB_IDS = intArrayOf(R.id.pm_bottom_bar_whole_list, R.id.pm_bottom_bar_whole_map,
            R.id.pm_bottom_bar_favorite_list, R.id.pm_bottom_bar_favorite_map)

        fun newInstance(customViewPager: CustomViewPager): BottomBarFragment {
            val fragment = BottomBarFragment()
            fragment.presenter = BottomBarPresenter(fragment, BottomBarModel(customViewPager))
            return fragment
        }
    }
}
