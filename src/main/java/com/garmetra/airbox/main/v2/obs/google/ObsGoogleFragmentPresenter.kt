/*
 * Presenter for the station map page. It reads the model's view pager and data set on demand,
 * moves the pager back a page on the left button, and builds a map item from the data set.
 */
package com.garmetra.airbox.main.v2.obs.google

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper

class ObsGoogleFragmentPresenter(obsGoogleFragment: ObsGoogleFragment, private val obsGoogleFragmentModel: ObsGoogleFragmentModel) : IObsGoogleContract.IObsFragmentPresenter {

    init {
        start()
    }


    fun start() {

    }

    override fun onLeftButtonClicked() {

        val viewPager = obsGoogleFragmentModel.viewPager
        ChangePageHelper.showPreviousFragment(viewPager)
    }

    override val currentMapItem: GoogleMapItem?
        get() {
            val dataSets: DeviceDataSet? = obsGoogleFragmentModel.dataSets
            // Rebuilds the item on each read, and returns null when no data set exists.
            return if (dataSets != null) DataMakeHelper.makeGoogleMapItemFromDeviceDataSet(dataSets) else null
        }
}
