/*
 * Stores and reads the selected PM unit. updateDataSet wraps it in PMUnitData, passes it through
 * GsonHelper.create and saves it via SPMaker, while getDataSets reads it back through PM25Helper.
 */
package com.garmetra.airbox.main.v2.unit

import com.garmetra.airbox.main.preference.PMUnitData
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

class UnitFragmentModel(val viewPager: CustomViewPager) {

    fun updateDataSet(dataSets: Int?) {
        // A null argument throws at !! before anything is stored.
        SPMaker.getInstance().setCurrentUnit(GsonHelper.create(PMUnitData(dataSets!!)))
    }

    fun getDataSets(): Int {
        return PM25Helper.getCurrentUnitSetting()!!
    }

}
