/*
 * Holds one air-quality reading, sorts it into a level once during construction, and maps that
 * level to a status string and a text color; subclasses supply only the sorting rule.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2.data

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.utils.PM25Helper

abstract class BaseQualityData<T>(val value: T) {

    var qualityLevel = 0
        protected set

    /**
     * The override runs before any subclass field is initialized, so it may read only value and
     * companion constants.
     */
    init {
        setQualityLevelImp()
    }

    val qualityStatus: String get() {
        return PM25Helper.getStatusString(qualityLevel)
    }

    val qualityTextColor: Int get() {
        // Levels 0 to 3 each pick a color; any other level falls back to black100.
        return when (qualityLevel) {
            0 -> AirBoxApplication.Companion.airBoxApplicationContext.resources.getColor(R.color
                    .tw_level_one_60)
            1 -> AirBoxApplication.Companion.airBoxApplicationContext.resources.getColor(R.color.tw_level_four_60)
            2 -> AirBoxApplication.Companion.airBoxApplicationContext.resources.getColor(R.color.tw_level_seven_60)
            3 -> AirBoxApplication.Companion.airBoxApplicationContext.resources.getColor(R.color.tw_level_ten_60)
            else -> AirBoxApplication.Companion.airBoxApplicationContext.resources.getColor(R.color.black100)
        }
    }

    protected abstract fun setQualityLevelImp()
}
