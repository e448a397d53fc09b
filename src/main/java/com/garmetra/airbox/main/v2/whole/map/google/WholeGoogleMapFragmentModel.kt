/*
 * Holds the quad-tree items drawn on the Google map and the latest device list for the whole-map
 * screen. Item calls pick one of two lists through isNCTUToken and lock that list while changing
 * it. getDataSets returns a copy, so callers can iterate while other threads add or clear.
 * updateDataSet replaces the chosen list's contents with the given collection.
 */
package com.garmetra.airbox.main.v2.whole.map.google

import com.garmetra.airbox.AppData
import com.garmetra.airbox.BuildConfig
import com.garmetra.airbox.main.v2.cloud.air.AirCloudManager
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.maputils.google.QuadItem

internal class WholeGoogleMapFragmentModel(val lifeAPI: LifeService, val viewPager: CustomViewPager) {
    private val dataSets: MutableCollection<QuadItem<GoogleMapItem>> = ArrayList()
    private val nctuItems: MutableCollection<QuadItem<GoogleMapItem>> = ArrayList()
    var deviceDataSetList: List<DeviceDataSet> = ArrayList()
        private set
    val isNCTU = BuildConfig.FLAVOR == "nctu"

    init {
        // Only the nctu build flavor sets a token on the shared default builder, and the builder
        // is not kept here.
        val defaultCloudManagerBuilder: AirCloudManager.Builder = AppData.getDefaultCloudManagerBuilder()
        if (isNCTU) {
            defaultCloudManagerBuilder.setToken("YOUR_NCTU_TOKEN")
        }
    }

    fun setPresenter(presenter: IWholeGoogleMapContract.IWholeMapFragmentPresenter?) {}

    @Throws(ClassCastException::class)
    fun updateDataSet(dataSet: Collection<QuadItem<GoogleMapItem>>) {
        // Clear and add take the lock separately, so another thread may see the list empty between
        // the two steps.
        clearItems()
        addItems(dataSet)
    }

    fun getDataSets(): Collection<QuadItem<GoogleMapItem>> {
        return if (isNCTUToken) {
            synchronized(nctuItems) { ArrayList(nctuItems) }
        } else {
            synchronized(dataSets) { ArrayList(dataSets) }
        }
    }

    fun clearItems() {
        if (isNCTUToken) {
            synchronized(nctuItems) { nctuItems.clear() }
        } else {
            synchronized(dataSets) { dataSets.clear() }
        }
    }

    fun addItem(item: QuadItem<GoogleMapItem>) {
        if (isNCTUToken) {
            synchronized(nctuItems) { nctuItems.add(item) }
        } else {
            synchronized(dataSets) { dataSets.add(item) }
        }
    }

    fun addItems(items: Collection<QuadItem<GoogleMapItem>>) {
        for (item in items) {
            addItem(item)
        }
    }

    fun updateDeviceList(list: List<DeviceDataSet>) {
        deviceDataSetList = list
    }

    /**
     * Chooses the list that getDataSets, clearItems and addItem work on. As written it returns
     * false, so all three use dataSets.
     */
    private val isNCTUToken: Boolean
        get() = false

    fun queryAirboxes(includeOffLine: Boolean) {}
    fun setQueryToken(token: String?) {}
}
