/*
 * Builds the web map's AirWebSettings once, at construction, from the app URL, the PM2.5 standard,
 * a filter-based map type, the location and the app version. It also keeps a list of DeviceBeans
 * made from the latest device data sets. updateFilter only changes webFilterData, so settings
 * built earlier keep their old map type.
 */
package com.garmetra.airbox.main.v2.whole.map.web

import com.garmetra.airbox.AppData
import com.garmetra.airbox.BuildConfig
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.cloud.air.web.AdfUtils
import com.garmetra.airbox.main.v2.cloud.air.web.AirWebSettings
import com.garmetra.airbox.main.v2.cloud.air.web.data.WebFilterData
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.location.LocationHandler

internal class WholeWebMapFragmentModel(val lifeService: LifeService, val viewPager: CustomViewPager) {
    val webFilterData = WebFilterData(PM25Helper.getWebFilters())
    private val filterList: MutableList<DeviceBean> = ArrayList()
    private val airWebSettings: AirWebSettings
    val dataSets: AirWebSettings
        get() = airWebSettings

    fun updateFilter(filters: List<String>) {
        webFilterData.filters = filters
    }

    /**
     * Rebuilds filterList under this object's lock, and a null or empty list leaves it empty.
     */
    fun updateDeviceList(list: List<DeviceDataSet>?) {
        synchronized(this) {
            if (list != null && !list.isEmpty()) {
                filterList.clear()
                for (deviceDataSet in list) {
                    val data = DataMakeHelper.makeDevicesBeanFromDeviceDataSet(deviceDataSet)
                    filterList.add(data)
                }
            } else {
                filterList.clear()
            }
        }
    }

    /**
     * Returns the backing list itself, not a copy, so it reflects later updateDeviceList calls.
     */
    val deviceList: List<DeviceBean>
        get() = filterList

    /**
     * This block runs after the property initializers above, so webFilterData already exists when
     * the ADF map type is computed. With ADF off the map type is 0, and a null LocationHandler
     * instance throws.
     */
    init {
        val builder = AirWebSettings.Builder()
        builder.setUrl(AppData.getWebViewUrl())
        builder.setStandardType(PM25Helper.getCurrentStandard())
        builder.setMapType(if (SPMaker.getInstance().isAdf()) AdfUtils.getAdfType(webFilterData.filters) else 0)
        builder.setLocation(LocationHandler.getInstance()!!.location)
        builder.setVersion("android_" + BuildConfig.VERSION_NAME)
        airWebSettings = builder.build()
    }
}
