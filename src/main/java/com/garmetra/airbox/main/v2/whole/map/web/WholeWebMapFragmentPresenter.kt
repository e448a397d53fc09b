/*
 * Presenter of the web map tab. setWebManager has to run first: it creates the AirWebManager that
 * every page call goes through, and it loads the page URL from the model's settings together with
 * the current location. Before that, the calls that use airWebManager do nothing, while
 * switchWindy and switchIdw still flip the settings and update the buttons. Device lists and
 * filters are kept in WholeWebMapFragmentModel. Clicks open MenuFragment or HistoryFragment on the
 * model's view pager, and replaceMap moves the pager to the attached web map.
 */
package com.garmetra.airbox.main.v2.whole.map.web

import com.garmetra.airbox.main.v2.cloud.air.data.AirCloudInformationData
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.cloud.air.web.AirWebManager
import com.garmetra.airbox.main.v2.cloud.air.web.module.AirWebView
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.tools.location.LocationHandler

/**
 * Drives the web map page through AirWebManager (the page functions app_*). Windy and the IDW
 * layer are 1 (on) or 0 (off), kept in the model's AirWebSettings.
 */
internal class WholeWebMapFragmentPresenter(
    private val wholeWebMapFragment: WholeWebMapFragment,
    private val wholeWebMapFragmentModel: WholeWebMapFragmentModel
) : IWholeWebMapContract.IWholeWebMapFragmentPresenter {

    /**
     * Null until setWebManager runs, and each call to it replaces the manager.
     */
    private var airWebManager: AirWebManager? = null

    override fun updateDeviceList(list: List<DeviceDataSet>?) {
        wholeWebMapFragmentModel.updateDeviceList(list)
    }

    override fun updateMap() {
        // Sends the full device list, while updateFilter sends the model's filtered data instead.
        airWebManager?.updateMap(AirCloudInformationData(wholeWebMapFragmentModel.deviceList))
    }

    override fun onStandardTypeChange() {
        // A current standard of 1 is sent as "y", and any other value as "n".
        airWebManager?.setStandard(if (PM25Helper.getCurrentStandard() == 1) "y" else "n")
    }

    override fun updateFilter(filters: List<String>) {
        // The filters are stored first, so webFilterData already reflects them when it is sent.
        wholeWebMapFragmentModel.updateFilter(filters)
        airWebManager?.updateMap(wholeWebMapFragmentModel.webFilterData)
    }

    override fun setWebManager(webView: AirWebView) {
        airWebManager = AirWebManager(webView)
        val settings = wholeWebMapFragmentModel.dataSets
        // LocationHandler must exist here; the location is stored in the settings before the URL
        // is built from them.
        settings.setLocation(LocationHandler.getInstance()!!.location)
        webView.loadUrl(settings.getTheUrl())
    }

    override fun onRightButtonClicked() {
        val viewPager = wholeWebMapFragmentModel.viewPager
        ChangePageHelper.addFragment(viewPager, MenuFragment.newInstance(wholeWebMapFragmentModel.lifeService, viewPager))
    }

    override fun checkWindy() {
        wholeWebMapFragment.updateWindyButtonView(wholeWebMapFragmentModel.dataSets.windyEnable)
    }

    override fun setLocation() {
        // Without a known location nothing is sent to the page.
        val location = LocationHandler.getInstance()!!.location ?: return
        airWebManager?.setLocation(location.latitude, location.longitude)
    }

    override fun switchWindy() {
        val settings = wholeWebMapFragmentModel.dataSets
        // Any value other than 1 turns Windy on: 1 becomes 0, and 0 or 2 become 1.
        settings.windyEnable = if (settings.windyEnable == 1) 0 else 1
        // Sent to the page as the text "1" or "0".
        airWebManager?.setWindy(settings.windyEnable.toString())
        wholeWebMapFragment.updateWindyButtonView(settings.windyEnable)
    }

    override fun switchIdw() {
        val settings = wholeWebMapFragmentModel.dataSets
        // Toggled the same way as Windy, but sent to the page as a number.
        settings.mapType = if (settings.mapType == 1) 0 else 1
        airWebManager?.setMapType(settings.mapType)
        wholeWebMapFragment.updateIdwButtonView(settings.mapType)
    }

    override fun onMapItemClick(devicesBean: DeviceBean?) {
        // A click without a device is ignored.
        if (devicesBean == null) return
        val viewPager = wholeWebMapFragmentModel.viewPager
        ChangePageHelper.addFragment(
            viewPager, HistoryFragment.newInstance(
                HistoryFragment.FROM_WHOLE_LIST, HistoryFragment.NORMAL_MODE,
                DataMakeHelper.makeDeviceDataSetFormDevicesBean(devicesBean),
                wholeWebMapFragmentModel.lifeService, viewPager
            )
        )
    }

    override fun checkMapType() {
        // Resends the stored map type to the page without changing it.
        airWebManager?.setMapType(wholeWebMapFragmentModel.dataSets.mapType)
    }

    /**
     * The loaded web map takes the place of the Google map tab it was opened from.
     */
    override fun replaceMap() {
        val viewPager = wholeWebMapFragmentModel.viewPager
        // An index of -1 or below means there is no page to move to, and the pager stays where it
        // is.
        val index = ChangePageHelper.webFragmentAttached(viewPager)
        if (index > -1) {
            viewPager.setCurrentItem(index)
        }
    }
}
