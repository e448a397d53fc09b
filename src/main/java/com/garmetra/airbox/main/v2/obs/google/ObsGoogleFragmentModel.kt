package com.garmetra.airbox.main.v2.obs.google

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

/**
 * Holds the pager and the device that the observation map shows.
 */
class ObsGoogleFragmentModel(val viewPager: CustomViewPager, val dataSets: DeviceDataSet?)
