/*
 * Sorts a TVOC reading into levels 0 to 3 by comparing it with upper bounds stored as string
 * pairs, and supplies its title and raw display text.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2.data

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R

class TVOCQualityData(value: Float) : BaseQualityData<Float>(value) {

    companion object {
        val LEVEL_ONE_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "0"
                else -> "200"
            }
        })

        val LEVEL_TWO_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "201"
                else -> "400"
            }
        })

        val LEVEL_THREE_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> "401"
                else -> "700"
            }
        })

        val LEVEL_FOUR_RANGE: Array<String> = Array(2, { i ->
            when (i) {
                0 -> ""
                else -> "701"
            }
        })
    }


    override fun setQualityLevelImp() {
        // Truncation turns 200.9 into 200, which stays at level 0; NaN becomes 0 and is also level
        // 0.
        val _intValue = value.toInt()

        // Only index 1 of the first three ranges is parsed: 400 gives 1, 700 gives 2, and 701 and
        // above give 3.
        qualityLevel = when {
            _intValue <= LEVEL_ONE_RANGE[1].toInt() -> 0
            _intValue <= LEVEL_TWO_RANGE[1].toInt() -> 1
            _intValue <= LEVEL_THREE_RANGE[1].toInt() -> 2
            else -> 3
        }
    }

    val qualityTitleImp get() = AirBoxApplication.Companion.airBoxApplicationContext.getString(R.string
            .pm_history_v2_tvoc_title)

    /**
     * Float text always keeps a decimal part, so a reading of 450 shows as 450.0.
     */
    val displayValueImp get() = "${value}"
}
