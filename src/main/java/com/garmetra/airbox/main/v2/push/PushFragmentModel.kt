/*
 * Builds the push screen's device list once, at construction, by turning each database record from
 * the life service into a device data set. It also holds the push settings that the presenter
 * reads and changes, which stay null until setPushData runs.
 */
package com.garmetra.airbox.main.v2.push

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData

class PushFragmentModel(val lifeAPI: LifeService, val viewPager: CustomViewPager) {
    val dataSets: MutableList<DeviceDataSet> = ArrayList()
    fun addItem(item: DeviceDataSet?) {
        // A null item throws here through the non-null assertion instead of entering the list.
        synchronized(dataSets) { dataSets.add(item!!) }
    }

    private fun getDeviceListFromDB() {
        if (lifeAPI != null) {
            val list = lifeAPI.database
            for (data in list) {
                addItem(makeDeviceDataSet(data))
            }
        }
    }

    private fun makeDeviceDataSet(data: DatabaseData): DeviceDataSet {
        val deviceDataSet = DeviceDataSet()
        deviceDataSet.setDataBaseData(data)
        deviceDataSet.setDeviceID(data.mac)
        deviceDataSet.setDeviceName(data.strName)
        return deviceDataSet
    }

    var pushData: PushData? = null
        private set

    fun setPushData(enable: Boolean) {
        val pushData = PushData()
        pushData.setPushEnable(enable)
        // Every call replaces the settings with fixed values; only the push flag comes from the
        // caller.
        pushData.setPushTime("15:00 A.M.")
        pushData.setPollutionEnable(true)
        pushData.setPollutionLevel(5)
        this.pushData = pushData
    }

    init {
        getDeviceListFromDB()
    }
}
