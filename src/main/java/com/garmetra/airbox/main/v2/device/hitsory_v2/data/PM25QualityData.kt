/*
 * Sorts an integer reading into levels 0 to 3 and gives its title and plain-number display text.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2.data

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R

class PM25QualityData(value: Int) : BaseQualityData<Int>(value) {

    override fun setQualityLevelImp() {
        // The cutoffs are inclusive: 35 is level 0, 36 is level 1, and 71 and above are level 3.
        qualityLevel = when {
            value <= 35 -> 0
            value <= 53 -> 1
            value <= 70 -> 2
            else -> 3
        }
    }

    val qualityTitleImp get() = AirBoxApplication.Companion.airBoxApplicationContext.getString(R.string
            .pm_pm25_title)

    val displayValueImp get() = value.toString()
}
