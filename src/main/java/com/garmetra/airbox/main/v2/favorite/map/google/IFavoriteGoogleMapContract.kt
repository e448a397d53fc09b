/*
 * Declares the favourites map presenter. It covers the recommended device, markers built from
 * cloud lists, marker refreshes and taps, top-bar clicks and the current marker list.
 */
package com.garmetra.airbox.main.v2.favorite.map.google

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem

interface IFavoriteGoogleMapContract {

    interface IFavoriteMapFragmentPresenter {
        fun updateRecommendationDevice(dataSet: DeviceDataSet?)

        fun updateDeviceFromCloud(list: List<DeviceDataSet>)

        fun refreshMapItems()

        /**
         * Receives the tapped marker and the mac that the presenter uses to look up its stored
         * row.
         */
        fun onMapItemClicked(item: GoogleMapItem, mac: String)

        fun onRightButtonClicked()

        fun onLeftButtonClicked()

        val mapItems: List<GoogleMapItem?>?
    }
}
