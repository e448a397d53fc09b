/*
 * Declares the favourites list presenter, which also takes LifeService results. The fragment
 * drives list building, refreshes, removal, LAN polling and taps through it. Its other methods
 * hand back the list, the map data, query requests and delete outcomes.
 */
package com.garmetra.airbox.main.v2.favorite.list

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.service.LifeService

interface IFavoriteListContract {

    interface IFavoriteListFragmentPresenter : LifeService.LifeCallback {
        fun removeDeviceFromFav(deviceID: String)

        fun updateSpecificDevice(deviceID: String)

        fun setRecommendationDevice(dataSet: DeviceDataSet)

        fun updateRecommendationDevice()

        fun queryDataEmpty()

        fun updateNewDevice(dataSet: DeviceDataSet)

        fun updateDataFromCloud()

        fun updateDataByQueryAll()

        fun initDeviceList()

        fun onRightButtonClick()

        /**
         * Starts LAN polling of favourites; shutDownAirBoxRemoter stops it.
         */
        fun connect2Devices()

        fun shutDownAirBoxRemoter()

        fun onItemClick(dataSet: DeviceDataSet)

        fun updateFavoriteListView(list: List<DeviceDataSet>)

        fun queryDeviceImmediately()

        fun showDeleteFail(msg: String)

        fun showFailDialog()

        fun showDeleteSuccess()

        fun updateFavoriteMap(list: List<DeviceDataSet>)
    }
}
