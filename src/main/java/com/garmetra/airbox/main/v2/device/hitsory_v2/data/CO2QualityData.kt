/*
 * Sorts a CO2 reading into levels 0 to 3 by comparing it with upper bounds stored as string pairs,
 * and supplies its title and display text.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2.data

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R

class CO2QualityData(value: Float) : BaseQualityData<Float>(value) {

    companion object {
        /**
         * Each range holds its lower bound at index 0 and its upper bound at index 1; the level
         * check parses only the upper bounds.
         */
        val LEVEL_ONE_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "0"
                else -> "700"
            }
        })

        val LEVEL_TWO_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "701"
                else -> "1000"
            }
        })

        val LEVEL_THREE_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "1001"
                else -> "2500"
            }
        })

        val LEVEL_FOUR_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "2501"
                else -> "5000"
            }
        })
    }


    override fun setQualityLevelImp() {
        // toInt truncates, so 700.9 becomes 700 and stays at level 0, and NaN becomes 0.
        val _intValue = value.toInt()

        // The first matching upper bound wins: 700 gives 0, 1000 gives 1 and 2500 gives 2, while
        // anything higher, even 6000, gives 3.
        qualityLevel = when {
            _intValue <= LEVEL_ONE_RANGE[1].toInt() -> 0
            _intValue <= LEVEL_TWO_RANGE[1].toInt() -> 1
            _intValue <= LEVEL_THREE_RANGE[1].toInt() -> 2
            else -> 3
        }
    }

    val qualityTitleImp get() = AirBoxApplication.Companion.airBoxApplicationContext.getString(R.string
            .pm_history_v2_co2_title)

    val displayValueImp get() = "${value}"
}
