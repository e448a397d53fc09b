/*
 * Gathers numeric level thresholds, color resource ids and device model checks in one object.
 */
package com.garmetra.airbox.main.v2.dataset

import com.garmetra.airbox.R
import kotlin.jvm.JvmField

object CustomConstants {

    /**
     * Both TW tables rise strictly and hold ten entries, the same count as TW_LEVEL_COLOR_60.
     */
    @JvmField
    val TW_PM25_LEVEL_VALUE = intArrayOf(11, 23, 35, 41, 47, 53, 58, 64, 70, 71)
    @JvmField
    val TW_PM10_LEVEL_VALUE = intArrayOf(16, 33, 50, 58, 66, 75, 83, 91, 100, 101)

    @JvmField
    val TW_LEVEL_COLOR_60 = intArrayOf(R.color.tw_level_one_60,
        R.color.tw_level_two_60,
        R.color.tw_level_three_60,
        R.color.tw_level_four_60,
        R.color.tw_level_five_60,
        R.color.tw_level_six_60,
        R.color.tw_level_seven_60,
        R.color.tw_level_eight_60,
        R.color.tw_level_nine_60,
        R.color.tw_level_ten_60)

    /**
     * Thirteen strictly rising entries.
     */
    @JvmField
    val NASA_PM25_LEVEL_VALUE = intArrayOf(0, 3, 5, 8, 10, 13, 15, 18, 20, 35, 50, 65, 80)

    /**
     * Six thresholds, the same count as TW_PM25_AQI_COLOR_60.
     */
    @JvmField
    val TW_PM25_AQI = intArrayOf(15, 35, 54, 150, 250, 251)

    @JvmField
    val TW_PM25_AQI_COLOR_60 = intArrayOf(R.color.aqi_level_one_60,
        R.color.aqi_level_two_60,
        R.color.aqi_level_three_60,
        R.color.aqi_level_four_60,
        R.color.aqi_level_five_60,
        R.color.aqi_level_six_60)

    /**
     * A null model never matches, and the name must equal EW-7611PM ignoring case.
     */
    fun isAirBox(model: String?): Boolean {
        return model != null && model.equals("EW-7611PM", ignoreCase = true)
    }

    fun isV2Box(model: String?): Boolean {
        return model != null && (model.equals("AI-2002W", ignoreCase = true) || model.equals("EW-7612AQ", ignoreCase = true))
    }

    fun isSupportFavorite(model: String?): Boolean {
        // Unlike the checks above, this matches case-sensitive substrings. So AI-1003W2 passes
        // because it contains AI-1003W, but ai-1003w does not.
        return model!=null && (model.contains("AI-3001") || model.contains("AI-1003W") || model.contains("AI-1004WN"))
    }

}
