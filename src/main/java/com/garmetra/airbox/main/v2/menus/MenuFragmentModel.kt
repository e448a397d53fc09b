/*
 * Keeps the menu rows and their page ids as two lists in the same order, rebuilt from the V2
 * AirBox lookup and the stored login and role each time labels or an id are read, so a position
 * and its id come from the same build. The presenter registers through setPresenter, reads labels
 * with getDataSets and turns a clicked position into a page with getMenuId. Filter settings are
 * read from and written to the SPMaker store. logout calls the user API and, on success, clears
 * stored user data and favourites, then has the presenter rebuild the menu, reload favourites and
 * switch tabs.
 */
package com.garmetra.airbox.main.v2.menus

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.preference.FilterData
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.userlogin.UserUtility
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

/**
 * Builds the menu labels from device, login and role state, with the page id of each row; the
 * presenter maps a click position to its page through getMenuId.
 */
class MenuFragmentModel
    (val lifeAPI: LifeService, val viewPager: CustomViewPager) {

    // Null until setPresenter is called; the logout callback uses it, so the presenter must be
    // registered before logout runs.
    private var presenter: IMenuContract.IMenuFragmentPresenter? = null
    // Row labels, index-aligned with menuIds; only createMenuList adds to either list.
    private val dataSet: MutableList<String> = ArrayList()
    // The page each row opens, in row order (MenuFragmentPresenter.onMenuItemClicked).
    private val menuIds: MutableList<Int> = ArrayList()

    init {
        // Builds the first lists on construction; each later read rebuilds them, so they follow
        // login changes.
        createMenuList()
    }

    // Order is my device (only when a V2 AirBox is found), filter, AQI index, unit, push, add
    // device (when logged out or an operator), info, then logout (only when logged in).
    private fun createMenuList() {

        // -1 means no V2 AirBox was found, so the my device row is left out and every later row
        // moves up one position.
        if (DataMakeHelper.getV2AirBoxIndex(lifeAPI) != -1) {
            dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_my_device))
            menuIds.add(0)
        }

        dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_title))
        menuIds.add(1)
        dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_index))
        menuIds.add(2)
        dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_unit_title))
        menuIds.add(MenuFragmentPresenter.UNIT_FILTER)
        dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_push_title))
        menuIds.add(MenuFragmentPresenter.PUSH_NOTIFICATION)

        // Example: logged in as a non-operator with a V2 AirBox gives seven rows with ids 0, 1, 2,
        // 100, 101, 4, 5; logged out with no AirBox gives six rows with ids 1, 2, 100, 101, 3, 4.
        if(KeyStoreUtils.getInstance(viewPager.context).isLogin) {
            if(KeyStoreUtils.getInstance(viewPager.context).userRole == "operator") {
                dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.m_add_device))
                menuIds.add(3)
            }
        } else{
            dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.m_add_device))
            menuIds.add(3)
        }

        dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.m_info))
        menuIds.add(4)
        if(KeyStoreUtils.getInstance(viewPager.context).isLogin){
            dataSet.add(AirBoxApplication.airBoxApplicationContext.getString(R.string.user_logout))
            menuIds.add(5)
        }
    }

    fun getDataSets(): List<String>? {
        // Both lists are cleared first so rows are not added twice; the returned list is the
        // model's own list, which the next call clears and refills.
        dataSet.clear()
        menuIds.clear()
        createMenuList()
        return dataSet
    }

    // The page of the row at position, from the login state at call time; -1 for no row.
    fun getMenuId(position: Int): Int {
        // Rebuilds first so position indexes the same rows a fresh getDataSets would show.
        getDataSets()
        return menuIds.getOrElse(position) { -1 }
    }

    fun setPresenter(presenter: IMenuContract.IMenuFragmentPresenter?) {
        this.presenter = presenter
    }

    fun getFilterList(): List<FilterDataSet> {
        // Throws if the stored filter data holds a null list.
        return SPMaker.getInstance().getFilterData().getList()!!
    }

    fun setFilterList(all: List<FilterDataSet>) {
        // Stores the given filters as a new list wrapped in FilterData, replacing what was stored.
        SPMaker.getInstance().setFilterData(FilterData(all.toMutableList()))
    }

    fun logout() {
        Safety.Plugin_2.userApi().logout(object : ResponseListener<ResponseData> {
            override fun onNotify(
                responseData: ResponseData?, requestStatus: RequestStatus, e: Exception?
            ) {
                // Success needs both no exception and a status value of "ok".
                if (e == null && requestStatus.value == "ok") {
                    UserUtility.cleanUserData()
                    val instance = KeyStoreUtils.getInstance(viewPager.context)
                    instance.deleteUserData()
                    instance.unRemeberPass()

                    // Rebuilding now drops the logout row and brings back add device; an exception
                    // here is printed and does not stop the steps below.
                    try {
                        presenter!!.getMenuItemList()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                    //clearFavoriteDeviceList
                    lifeAPI.clearFavoriteDeviceList()
                    MainActivity.EntossMsgCallback("Logout OK-------------------------------------->")
                    // Reloads favourites through the fragment's view model, then switches the
                    // pager to tab 1.
                    presenter!!.updateFravorite()
                    presenter!!.back2WholeMapPage()

                } else {
                    // Any exception or other status shows the failure dialog and leaves the stored
                    // user data in place.
                    presenter!!.showLogoutFailDialog()
                }
            }
        })
    }

}
