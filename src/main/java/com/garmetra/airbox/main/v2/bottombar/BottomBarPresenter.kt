/*
 * Handles bottom-bar actions. Each tab button logs a "view_item" analytics event with its own
 * content label, then switches the model's pager to a fixed tab index: 0 whole list, 1 whole map,
 * 2 favorite list, 3 favorite map. showLoginPage pushes a login fragment onto the same pager. The
 * model only provides the pager, while the fragment provides the activity for analytics.
 */
package com.garmetra.airbox.main.v2.bottombar

import com.garmetra.airbox.main.v2.userlogin.UserLoginFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.tools.analytics.AnalyticsHelper

class BottomBarPresenter(private val bottomBarFragment: BottomBarFragment,
                         private val bottomBarModel: BottomBarModel
): IBottomBarContract.IBottomBarPresenter {

    /**
     * Construction calls start, which is currently empty.
     */
    init {
        start()
    }


    fun start() {
    }





    override fun onWholeListButtonClicked() {
        // requireActivity throws if bottomBarFragment is not attached, so the fragment must be
        // attached before any of these handlers is called.
        val analyser = AnalyticsHelper.getInstance(bottomBarFragment.requireActivity()).analyser()
        analyser.put("content", "WholeList")
        analyser.logEvent("view_item")

        // These indices must match the order of the pager's tabs; a wrong index shows the wrong
        // page.
        ChangePageHelper.switchTabFragment(bottomBarModel.customViewPager, 0)

    }

    override fun onWholeMapButtonClicked() {

        val analyser = AnalyticsHelper.getInstance(bottomBarFragment.requireActivity()).analyser()
        analyser.put("content", "WholeMAP")
        analyser.logEvent("view_item")

        ChangePageHelper.switchTabFragment(bottomBarModel.customViewPager, 1)


    }

    override fun onFavoriteListButtonClicked() {

        val analyser = AnalyticsHelper.getInstance(bottomBarFragment.requireActivity()).analyser()
        analyser.put("content", "FavoriteList")
        analyser.logEvent("view_item")

        ChangePageHelper.switchTabFragment(bottomBarModel.customViewPager, 2)

    }

    override fun onFavoriteMapButtonClicked() {

        val analyser = AnalyticsHelper.getInstance(bottomBarFragment.requireActivity()).analyser()
        analyser.put("content", "FavoriteMap")
        analyser.logEvent("view_item")

        ChangePageHelper.switchTabFragment(bottomBarModel.customViewPager, 3)

    }

    /**
     * The from value is passed to UserLoginFragment unchanged.
     */
    override fun showLoginPage(from: Int) {
        val customViewPager = bottomBarModel.customViewPager
        ChangePageHelper.addFragment(
            customViewPager,
            UserLoginFragment.newInstance(customViewPager, from)
        )
    }


}
