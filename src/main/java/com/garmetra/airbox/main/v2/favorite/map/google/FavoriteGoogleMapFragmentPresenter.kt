/*
 * Connects the favourites map fragment to its model. It registers with the model on creation and
 * hands the recommended device and cloud lists to the model to build markers. It opens a device's
 * history page or the menu on the pager. mapItems gives the fragment a copy of the model's
 * markers.
 */
package com.garmetra.airbox.main.v2.favorite.map.google

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper

class FavoriteGoogleMapFragmentPresenter(
    private val favoriteGoogleMapFragment: FavoriteGoogleMapFragment,
    private val favoriteGoogleMapFragmentModel: FavoriteGoogleMapFragmentModel
) : IFavoriteGoogleMapContract.IFavoriteMapFragmentPresenter {

    init {
        favoriteGoogleMapFragmentModel.setPresenter(this)
    }

    override fun updateRecommendationDevice(dataSet: DeviceDataSet?) {
        favoriteGoogleMapFragmentModel.recommendationDevice = dataSet
    }

    override fun updateDeviceFromCloud(list: List<DeviceDataSet>) {
        favoriteGoogleMapFragmentModel.buildMapItems(list)
    }

    override fun refreshMapItems() {
        favoriteGoogleMapFragmentModel.refreshDataSet()
    }

    /**
     * Opens the device page of the tapped marker, from its database row when the device has one.
     */
    override fun onMapItemClicked(item: GoogleMapItem, mac: String) {
        val lifeAPI = favoriteGoogleMapFragmentModel.lifeAPI
        // The tapped marker's mac string is the database key.
        val databaseData = DataMakeHelper.getDatabaseData(lifeAPI, mac)
        val dataSet = if (databaseData != null) DataMakeHelper.makeDeviceDataSetFormDataBaseData(databaseData)
        else DataMakeHelper.makeDeviceDataSetFormDevicesBean(item)
        val viewPager = favoriteGoogleMapFragmentModel.viewPager
        ChangePageHelper.addFragment(
            viewPager, HistoryFragment.newInstance(
                HistoryFragment.FROM_FAV_LIST, HistoryFragment.EDIT_MODE, dataSet, lifeAPI, viewPager
            )
        )
    }

    override fun onRightButtonClicked() {
        val viewPager = favoriteGoogleMapFragmentModel.viewPager
        ChangePageHelper.addFragment(viewPager, MenuFragment.newInstance(favoriteGoogleMapFragmentModel.lifeAPI, viewPager))
    }

    /**
     * The left button has no action on this page.
     */
    override fun onLeftButtonClicked() {}

    override val mapItems: List<GoogleMapItem?>?
        get() = synchronized(favoriteGoogleMapFragmentModel.dataSets) { ArrayList(favoriteGoogleMapFragmentModel.dataSets) }
}
