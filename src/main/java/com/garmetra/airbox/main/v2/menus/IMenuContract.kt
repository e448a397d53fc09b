/*
 * Declares the menu presenter. It covers the item list and taps, the filter list, login and logout
 * outcomes, the return to the whole map, and device query and favourite refreshes.
 */
package com.garmetra.airbox.main.v2.menus

import com.garmetra.airbox.main.v2.FilterDataSet

interface IMenuContract {
    interface IMenuFragmentPresenter {
        fun getMenuItemList()
        fun onLeftButtonClicked()
        fun onMenuItemClicked(position: Int)
        fun getFilterList(): List<FilterDataSet>?
        fun setFilterList(filterList: List<FilterDataSet>?)
        fun showLogoutFailDialog()
        fun loginSuccessShowAddPage()
        fun back2WholeMapPage()
        fun queryDeviceImmediately()
        fun updateFravorite()
    }
}
