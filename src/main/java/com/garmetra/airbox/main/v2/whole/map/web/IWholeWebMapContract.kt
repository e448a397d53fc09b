/*
 * Contract of the web map presenter: the device list and filters, map and standard updates,
 * binding the web view, the right button, the Windy and IDW switches, the location, item clicks,
 * the map type, and replacing the Google map tab.
 */
package com.garmetra.airbox.main.v2.whole.map.web

import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.cloud.air.web.module.AirWebView
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet

interface IWholeWebMapContract {

    interface IWholeWebMapFragmentPresenter {
        fun updateDeviceList(list: List<DeviceDataSet>?)

        fun updateMap()

        fun onStandardTypeChange()

        fun updateFilter(filters: List<String>)

        fun setWebManager(webView: AirWebView)

        fun onRightButtonClicked()

        fun checkWindy()

        fun setLocation()

        fun switchWindy()

        fun switchIdw()

        fun onMapItemClick(devicesBean: DeviceBean?)

        fun checkMapType()

        fun replaceMap()
    }
}
