/*
 * Presenter of the Google map tab, placed between its view and WholeGoogleMapFragmentModel. The
 * model holds the device list, the built map items, the view pager, lifeAPI and the query token.
 * Device lists go into the model, and the view rebuilds its items from the model's list; items the
 * view builds come back here to be saved. Clicks on an item or the right button add
 * HistoryFragment or MenuFragment to the model's view pager, and changeToWebView attaches the web
 * map.
 */
package com.garmetra.airbox.main.v2.whole.map.google

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.whole.map.web.WholeWebMapFragment
import com.garmetra.airbox.tools.maputils.google.QuadItem

internal class WholeGoogleMapFragmentPresenter(
    private val wholeGoogleMapFragment: IWholeGoogleMapContract.IWholeMapFragmentView,
    private val wholeGoogleMapFragmentModel: WholeGoogleMapFragmentModel
) : IWholeGoogleMapContract.IWholeMapFragmentPresenter {

    init {
        // Links the model back to this presenter as soon as the presenter is built.
        wholeGoogleMapFragmentModel.setPresenter(this)
    }

    override fun updateDeviceList(list: List<DeviceDataSet>) {
        wholeGoogleMapFragmentModel.updateDeviceList(list)
    }

    override fun updateMap() {
        // The view builds from whatever list the model holds at that moment, so new data has to go
        // through updateDeviceList first.
        wholeGoogleMapFragment.buildMapItems(wholeGoogleMapFragmentModel.deviceDataSetList)
    }

    override val isNCTU: Boolean
        get() = wholeGoogleMapFragmentModel.isNCTU

    /**
     * The devices come from the list's query (wholeMapUpdateListlistenr); the map rebuilds its
     * items from the latest of them, which also ends the map's query state.
     */
    override fun queryAirBoxes(includeOffLine: Boolean) {
        updateMap()
    }

    override fun onMapItemClicked(item: GoogleMapItem) {
        // Uses the model's own record when a device id matches; otherwise it builds a
        // DeviceDataSet from the map item alone, for example for an item whose device is not in
        // the current list.
        val dataSet = wholeGoogleMapFragmentModel.deviceDataSetList.firstOrNull { it.deviceID == item.id }
            ?: DataMakeHelper.makeDeviceDataSetFormDevicesBean(item)
        val viewPager = wholeGoogleMapFragmentModel.viewPager
        ChangePageHelper.addFragment(
            viewPager, HistoryFragment.newInstance(
                HistoryFragment.FROM_WHOLE_LIST, HistoryFragment.NORMAL_MODE, dataSet,
                wholeGoogleMapFragmentModel.lifeAPI, viewPager
            )
        )
    }

    /**
     * Reads the items held by the model (getDataSets); saveMapItems writes them through
     * updateDataSet.
     */
    override val mapItems: Collection<QuadItem<GoogleMapItem>>?
        get() = wholeGoogleMapFragmentModel.getDataSets()

    override fun saveMapItems(items: List<QuadItem<GoogleMapItem>>) {
        wholeGoogleMapFragmentModel.updateDataSet(items)
    }

    override fun onRightButtonClicked() {
        val viewPager = wholeGoogleMapFragmentModel.viewPager
        ChangePageHelper.addFragment(viewPager, MenuFragment.newInstance(wholeGoogleMapFragmentModel.lifeAPI, viewPager))
    }

    /**
     * The left button does nothing on this tab.
     */
    override fun onLeftButtonClicked() {}

    /**
     * The web map loads beside the tabs; once its page has finished it takes this tab's place
     * (WholeWebMapFragmentPresenter.replaceMap).
     */
    override fun changeToWebView(from: Int) {
        val viewPager = wholeGoogleMapFragmentModel.viewPager
        // The web map gets the same pager and lifeAPI, plus from.
        val fragment = WholeWebMapFragment.newInstance(wholeGoogleMapFragmentModel.lifeAPI, viewPager, from)
        ChangePageHelper.attachWebMapFragment(viewPager, fragment, 1)
    }

    /**
     * The token is only stored in the model.
     */
    override fun setQueryToken(token: String) {
        wholeGoogleMapFragmentModel.setQueryToken(token)
    }
}
