/*
 * Handles menu fragment events: it registers itself with the model on creation, pushes rebuilt
 * labels to the fragment, and turns a clicked row into a page added to the shared CustomViewPager
 * through ChangePageHelper. The model resolves positions to ids, so the when branches match ids,
 * not positions. Filter reads and writes and logout pass through to the model, and the model calls
 * back into getMenuItemList, updateFravorite, back2WholeMapPage and showLogoutFailDialog when
 * logout finishes.
 */
package com.garmetra.airbox.main.v2.menus

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.addnew.AddFragment
import com.garmetra.airbox.main.v2.device.hitsory_v2.HistoryV2Fragment
import com.garmetra.airbox.main.v2.info.InfoFragment
import com.garmetra.airbox.main.v2.push.PushFragment
import com.garmetra.airbox.main.v2.standard.StandardFragment
import com.garmetra.airbox.main.v2.unit.UnitFragment
import com.garmetra.airbox.main.v2.userlogin.UserLoginFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class MenuFragmentPresenter
    (
    private val menuFragment: MenuFragment,
    private val menuFragmentModel: MenuFragmentModel) : IMenuContract.IMenuFragmentPresenter {

    // The same pager the model holds; every page this presenter opens is added to it.
    private val customViewPager: CustomViewPager = menuFragmentModel.viewPager

    init {
        start()
    }

    fun start() {
        // Registering in init lets the model call back, as after logout, as soon as the presenter
        // exists.
        menuFragmentModel.setPresenter(this)
    }

    override fun getMenuItemList() {
        // Each call rebuilds the rows, so calling it after a login change updates the labels
        // shown.
        menuFragment.updateItemListView(
            menuFragmentModel.getDataSets()!!
        )
    }

    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(menuFragmentModel.viewPager)
    }

    // Each row opens the page of its id in the model, read with the login state at click time.
    override fun onMenuItemClicked(position: Int) {
        // Example: logged out with a V2 AirBox, position 5 is add device with id 3, which opens
        // the login page; -1 matches no branch, so nothing happens.
        val item = menuFragmentModel.getMenuId(position)
        val context = menuFragmentModel.viewPager

        when (item) {
            0 -> {

                val lifeAPI = menuFragmentModel.lifeAPI
                val deviceDatabaseData = DataMakeHelper.getV2AirBoxData(lifeAPI)
                // When no V2 AirBox data is returned, the click does nothing.
                if(deviceDatabaseData != null){
                    val deviceDataSet = DataMakeHelper.makeDeviceDataSetFormDataBaseData(deviceDatabaseData)
                    ChangePageHelper.addFragment(
                        context,
                        HistoryV2Fragment.newInstance(deviceDataSet, lifeAPI, context)
                    )
                }
            }
            // Filter opens a dialog in the fragment instead of adding a page.
            1 -> menuFragment.showFilterDialog()
            2 -> ChangePageHelper.addFragment(
                context,
                StandardFragment.newInstance(context)
            )
            UNIT_FILTER -> ChangePageHelper.addFragment(
                context,
                UnitFragment.newInstance(context)
            )
            PUSH_NOTIFICATION -> ChangePageHelper.addFragment(
                context,
                PushFragment.newInstance(menuFragmentModel.lifeAPI, context)
            )
            // Entry 3 is add device for an operator and the login page when logged out.
            3 -> {
                // Login and role are read again at click time, not taken from when the list was
                // built.
                if (KeyStoreUtils.getInstance(context.context).isLogin) {
                    if (KeyStoreUtils.getInstance(context.context).userRole == "operator") {
                        showAddPage()
                    } else {
                        ChangePageHelper.addFragment(context, InfoFragment.newInstance(context))
                    }
                } else {
                    showLoginPage()
                }
            }
            4 -> ChangePageHelper.addFragment(context, InfoFragment.newInstance(context))
            // Logout is asynchronous; its outcome is handled in the model's listener.
            5 -> menuFragmentModel.logout()


        }
    }

    override fun getFilterList(): List<FilterDataSet> {
        return menuFragmentModel.getFilterList()
    }

    override fun setFilterList(filterList: List<FilterDataSet>?) {
        // Throws on a null list before anything is stored.
        menuFragmentModel.setFilterList(filterList!!)
    }

    override fun showLogoutFailDialog() {
        // The dialog is shown through the fragment's parent fragment manager.
        DialogCreator.MessageType(
            this, R.string.user_logout, R.string.user_logout_fail,
            R.string.m_ok, menuFragment.parentFragmentManager
        )
    }

    override fun loginSuccessShowAddPage() {
        // Goes back one page before adding the add-device page, so the add page takes the place of
        // the current top page.
        ChangePageHelper.showPreviousFragment(customViewPager)
        ChangePageHelper.addFragment(customViewPager, AddFragment.newInstance(customViewPager))
    }

    override fun back2WholeMapPage() {
        ChangePageHelper.switchTabFragment(customViewPager, 1)
    }

    fun showLoginPage() {
        ChangePageHelper.addFragment(
            customViewPager,
            UserLoginFragment.newInstance(customViewPager, UserLoginFragment.FROM_MENU)
        )
    }

    override fun queryDeviceImmediately() {
        // Does nothing when the fragment has no mainViewModel.
        menuFragment.mainViewModel?.queryDeviceImmediately()
    }

    override fun updateFravorite() {
        // Called by the model after logout; does nothing without a mainViewModel.
        menuFragment.mainViewModel?.initFavoriteData()
    }

    private fun showAddPage() {
        ChangePageHelper.addFragment(
            customViewPager, AddFragment.newInstance(
                customViewPager
            )
        )
    }

    companion object {
        /**
         * Ids of the unit and push rows, set outside the 0 to 5 range of the other menu entries.
         */
        const val UNIT_FILTER = 100
        const val PUSH_NOTIFICATION = 101
    }

}
