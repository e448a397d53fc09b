/*
 * Presenter of the whole device list, sitting between WholeListFragment and
 * WholeListFragmentModel. As soon as it is built, it sets itself as the model's presenter. Search,
 * filter and query requests go down to the model. Outcomes reach the fragment through the
 * callbacks here: the visible list, the map list (passed on through MainViewModel), an empty or
 * failed query, and hiding the waiting page. Clicks add MenuFragment or HistoryFragment to the
 * model's view pager through ChangePageHelper.
 */
package com.garmetra.airbox.main.v2.whole.list

import android.app.Activity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

class WholeListFragmentPresenter(
    private val wholeListFragment: WholeListFragment,
    private val wholeListFragmentModel: WholeListFragmentModel
) : IWholeListContract.IWholeListFragmentPresenter {

    /**
     * The model gets this presenter before any request below can reach it.
     */
    init {
        wholeListFragmentModel.presenter = this
    }

    override fun generateRecommendationDevice() {
        wholeListFragmentModel.generateRecommendationDevice()
    }

    override fun setSearchCondition(condition: String?) {
        wholeListFragmentModel.setSearchCondition(condition)
    }

    override fun setFilterConditions(filterList: List<FilterDataSet>) {
        wholeListFragmentModel.setFilterList(filterList)
    }

    /**
     * Read from the model's filtered list on each access.
     */
    override val wholeList: List<DeviceDataSet>?
        get() = wholeListFragmentModel.allFilterDeviceList

    /**
     * A forced query shows the waiting page unless the pull-to-refresh spinner already shows; the
     * model hides it on every path.
     */
    override fun queryDataFromCloud(immediately: Boolean) {
        if (immediately && !wholeListFragment.isRefreshing()) {
            // The loading text is read through the context of the model's view pager.
            wholeListFragment.showWaitingPage(viewPager.context.getString(R.string.pm_loading_data))
        }
        wholeListFragmentModel.queryDataFromCloud(immediately)
    }

    /**
     * The list shows the "empty" row, and the other pages hear of it through the view model.
     */
    override fun queryDataEmpty() {
        // An empty result and a failure differ in the second argument, "empty" here and null in
        // queryDataFailed; both stop the refresh spinner.
        wholeListFragment.showErrorView(true, "empty")
        wholeListFragment.setRefreshView(false)
        wholeListFragment.mainViewModel.queryDataEmpty()
    }

    override fun onRightButtonClick() {
        // The menu page is added to the same view pager and gets the model's lifeAPI.
        ChangePageHelper.addFragment(viewPager, MenuFragment.newInstance(wholeListFragmentModel.lifeAPI, viewPager))
    }

    override fun onItemClick(dataSet: DeviceDataSet) {
        // Opens the clicked device's history as FROM_WHOLE_LIST in NORMAL_MODE, on the same pager.
        ChangePageHelper.addFragment(
            viewPager, HistoryFragment.newInstance(
                HistoryFragment.FROM_WHOLE_LIST, HistoryFragment.NORMAL_MODE, dataSet,
                wholeListFragmentModel.lifeAPI, viewPager
            )
        )
    }

    override val viewPager: CustomViewPager
        get() = wholeListFragmentModel.viewPager

    override fun updateCurrentVisibleList(list: List<DeviceDataSet>?) {
        wholeListFragment.updateDeviceListView(list)
    }

    override fun updateWholoMapList(list: List<DeviceDataSet>) {
        // The map list goes only to MainViewModel; the map pages take their devices from there
        // (see WholeGoogleMapFragmentPresenter.queryAirBoxes).
        wholeListFragment.mainViewModel.updateWholeMapUpdateListlistenr(list)
    }

    /**
     * Unlike queryDataEmpty, a failure is not passed to MainViewModel.
     */
    override fun queryDataFailed() {
        wholeListFragment.showErrorView(true, null)
        wholeListFragment.setRefreshView(false)
    }

    override fun hideWaiting() {
        wholeListFragment.hideWaitingPage()
    }

    /**
     * Null while the fragment is not attached to an activity.
     */
    override val activity: Activity?
        get() = wholeListFragment.activity
}
