/*
 * Sorts an HCHO reading into levels 0 to 3 by comparing it as a double with upper bounds stored as
 * strings, and formats the reading as display text.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2.data

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.tools.Arith

class HCHOQualityData(value: Float) : BaseQualityData<Float>(value) {

    companion object {
        val LEVEL_ONE_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "0"
                else -> "0.08"
            }
        })

        val LEVEL_TWO_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "0.09"
                else -> "0.5"
            }
        })

        val LEVEL_THREE_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "0.6"
                else -> "15"
            }
        })

        val LEVEL_FOUR_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "16"
                else -> "20"
            }
        })
    }


    override fun setQualityLevelImp() {
        // The value is compared as a fraction, not truncated: 0.085 is above 0.08 and lands at
        // level 1 even though level two's lower bound is 0.09. NaN fails every test and ends at
        // level 3.
        val _doubleValue = value.toDouble()

        qualityLevel = when {
            _doubleValue <= LEVEL_ONE_RANGE[1].toDouble() -> 0
            _doubleValue <= LEVEL_TWO_RANGE[1].toDouble() -> 1
            _doubleValue <= LEVEL_THREE_RANGE[1].toDouble() -> 2
            else -> 3
        }
    }

    val qualityTitleImp get() = AirBoxApplication.Companion.airBoxApplicationContext.getString(R.string
            .pm_history_v2_hcho_title)

    /**
     * The value goes through Arith.decimalFormat with 2 and true instead of plain string
     * templating.
     */
    val displayValueImp get() = "${Arith.decimalFormat(2, value.toDouble(), true)}"
}
