package com.garmetra.airbox.main.v2.device.meter

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService

/**
 * Holds the device the meter shows, the service that reaches it and the pager.
 */
class MeterFragmentModel(dataSet: DeviceDataSet, lifeService: LifeService, customViewPager: CustomViewPager) {
    val dataSets: DeviceDataSet = dataSet
    val lifeAPI: LifeService? = lifeService
    val viewPager: CustomViewPager? = customViewPager
}
