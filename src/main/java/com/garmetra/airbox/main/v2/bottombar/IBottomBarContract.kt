/*
 * Presenter contract BottomBarFragment's four tab click listeners call, one method per tab, plus
 * showLoginPage.
 */
package com.garmetra.airbox.main.v2.bottombar

interface IBottomBarContract {
    interface IBottomBarPresenter {
        fun onWholeListButtonClicked()
        fun onWholeMapButtonClicked()
        fun onFavoriteListButtonClicked()
        fun onFavoriteMapButtonClicked()
        fun showLoginPage(from: Int)
    }
}
