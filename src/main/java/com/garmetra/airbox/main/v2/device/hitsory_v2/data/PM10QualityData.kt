/*
 * Sorts an integer PM10 reading into levels 0 to 3 at the inclusive cutoffs 50, 75 and 100.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2.data

class PM10QualityData(value: Int) : BaseQualityData<Int>(value) {

    override fun setQualityLevelImp() {
        qualityLevel = when {
            value <= 50 -> 0
            value <= 75 -> 1
            value <= 100 -> 2
            else -> 3
        }
    }

    val displayValueImp get() = value.toString()
}
