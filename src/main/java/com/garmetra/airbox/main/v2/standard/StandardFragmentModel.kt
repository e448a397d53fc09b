package com.garmetra.airbox.main.v2.standard

import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

/**
 * Reads the standard through PM25Helper but writes it through SPMaker.
 */
class StandardFragmentModel(val viewPager: CustomViewPager) {
    /**
     * @param dataSet Callback method from View(CheckBox Selected)
     * 0 - Default
     * 1 - AQI
     */
    @Throws(ClassCastException::class)
    fun updateDataSet(dataSet: Int?) {
        // A null standard throws NullPointerException before anything is saved.
        SPMaker.getInstance().setStandard(dataSet!!)
    }

    /**
     * @return Current standard
     */
    val dataSets: Int?
        get() = PM25Helper.getCurrentStandard()
}
