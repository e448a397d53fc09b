/*
 * Collects the app's air-quality display rules in one stateless object. It reads stored user
 * choices through SPMaker, turns a PM reading into a level, and turns that level into colours,
 * images and advice strings. Most methods read the stored standard again on each call: 2 picks one
 * branch, 1 picks the AQI branch, and any other value falls back to the Taiwan tables. A level
 * computed under one standard therefore only matches its images and texts while that setting stays
 * the same. Further helpers compute great-circle distance, compass direction and an offset
 * temperature.
 */
package com.garmetra.airbox.main.v2.utils

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.tools.Arith

import java.util.ArrayList

object PM25Helper {
    /**
     * Ordered clockwise from North in 45-degree steps; getCardinalDirections turns a bearing into
     * an index here, so the order and the count of eight must stay as they are.
     */
    private val DIRECTIONS = arrayOf(
        "North",
        "NorthEast",
        "East",
        "SouthEast",
        "South",
        "SouthWest",
        "West",
        "NorthWest"
    )

    /**
     * Check the user had executed the first wizard or not.
     * @return Return true if the first wizard confirm flag is 0.
     */
    fun checkFirstTimed(): Boolean {
        // The !! throws a NullPointerException when SPMaker has no record for this key. Any stored
        // value other than 0 gives false.
        val confirmContainer =
            SPMaker.getInstance().getSPConfirm("FIRST")!!
        return confirmContainer.nConfirm == 0
    }

    /**
     * Check the user accepted the privacy policy or not.
     * @return Return true if the privacy policy confirm flag is 0.
     */
    fun checkPrivacy(): Boolean {
        // Same pattern as checkFirstTimed: a missing record throws, and only 0 counts as true.
        val confirmContainer =
            SPMaker.getInstance().getSPConfirm("ID_PRIVACY")!!
        return confirmContainer.nConfirm == 0
    }

    /**
     * Check the user enable push notification function.
     *
     * @return Return true if enable push notification function and vice versa.
     */
    fun checkPushEnable(): Boolean {
        // Unlike the two checks above, this one is true only for 1, so 0, 2 or any other value
        // means disabled.
        val confirmContainer =
            SPMaker.getInstance().getSPConfirm("ID_PUSH_ENABLE")!!
        return confirmContainer.nConfirm == 1
    }

    /**
     * Check the `AirBox` state to enabled or disabled ADF and return the state.
     *
     * @return Return true if enabled and false if disabled.
     */
    @JvmStatic
    fun checkAdf(): Boolean {
        // True only when the stored flag is exactly 1; a missing record throws through the !!.
        val confirmContainer =
            SPMaker.getInstance().getSPConfirm("ID_ADF_STATE")!!
        return confirmContainer.nConfirm == 1
    }

    /**
     * Get current value of the standard.
     *
     * @return Return the value of the standard.
     */
    @JvmStatic
    fun getCurrentStandard(): Int {
        // Callers in this object treat 2 and 1 as special and every other value, including 0, as
        // the Taiwan default table.
        val standardContainer = SPMaker.getInstance().getStandardData()!!
        return standardContainer.standard
    }

    /**
     * Flattens the stored filter entries into one list of strings for web use.
     */
    fun getWebFilters(): List<String> {
        val filterContainer = SPMaker.getInstance().getFilterData()
        val filters = filterContainer.getFilter()
        val out = ArrayList<String>()
        // For each entry the status is added before the odm, nulls are skipped, and duplicates are
        // kept. For example, entries (odm "lass", status null) and (odm "garmetra", status "on")
        // give ["lass", "on", "garmetra"]. No filters gives an empty list.
        for (filter in filters) {
            val odm = filter.odm
            val stateStatus = filter.status
            if (stateStatus != null) {
                out.add(stateStatus)
            }
            if (odm != null) {
                out.add(odm)
            }
        }
        return out
    }

    // The stored unit: 0 for PM2.5, 1 for PM10.
    @JvmStatic
    fun getCurrentUnitSetting(): Int {
        // The !! throws when no unit record is stored.
        return SPMaker.getInstance().getPMUnitData()!!.currentUnit
    }

    /**
     * Picks a device list icon. Known ADF states win over the data-source icon: 1 shows detecting,
     * and 2 or 4 show detected. States 0, 3, 5 and any other value fall back to the odm icon.
     */
    fun getDeviceIconRes(listItem: DeviceDataSet): Int {
        if (listItem.adfStatus > -1) {
            when (listItem.adfStatus) {
                0, 5 -> return odmIcon(listItem)
                1 -> return R.drawable.pm_device_icon_adf_detecting
                2 -> return R.drawable.pm_device_icon_adf_detected
                4 -> {
                    return R.drawable.pm_device_icon_adf_detected
                }
                else -> return odmIcon(listItem)
            }
        } else {
            // A negative adfStatus never reaches the when and always uses the source icon.
            return odmIcon(listItem)
        }
    }

    /**
     * Maps the device's data-source string to an icon. Both a null odm and any string not listed
     * end with the main icon, so a new source only needs a line here if it should look different.
     */
    private fun odmIcon(listItem: DeviceDataSet): Int {
        val odm = listItem.odm
        if (odm != null) {
            when (odm) {
                "garmetra" -> return R.drawable.pm_device_icon_main
                "lass" -> return R.drawable.pm_device_icon_open
                "taiwan.tciot.epa" -> return R.drawable.pm_device_icon_open
                "taiwan.tciot.chinan" -> return R.drawable.pm_device_icon_open
                "taiwan.tciot.most" -> return R.drawable.pm_device_icon_open
                "taiwan.tciot.sinica" -> return R.drawable.pm_device_icon_open
                "taiwan.epa" -> return R.drawable.pm_device_icon_epa
            }
        } else {
            return R.drawable.pm_device_icon_main
        }
        return R.drawable.pm_device_icon_main
    }

    /**
     * Converts a PM2.5 value to a level by the stored standard: 2 uses the NASA thresholds, 1 the
     * Taiwan AQI thresholds, and any other value the Taiwan PM2.5 table.
     */
    @JvmStatic
    fun pm25ValueTolLevel(value: Int): Int {
        when (getCurrentStandard()) {
            2 -> return getNASALevelValue(value)
            1 -> return getTWAqiLevelValue(value)
        }
        return getTWLevelValue(value, false)
    }

    /**
     * PM10 has no AQI branch: standard 2 uses getNASALevelValue, and every other standard,
     * including 1, uses the Taiwan PM10 table.
     */
    @JvmStatic
    fun pm10ValueTolLevel(value: Int): Int {
        return if (getCurrentStandard() == 2) {
            getNASALevelValue(value)
        } else getTWLevelValue(value, true)

    }

    /**
     * Returns the 1-based position of the first threshold in array order that the value does not
     * exceed. For example, with thresholds [10, 20, 30], a value of 15 gives 2, a value of 10
     * gives 1, and 99 gives 3 because it exceeds all of them. An empty table gives 0.
     */
    private fun getTWAqiLevelValue(value: Int): Int {
        val LEVELS = CustomConstants.TW_PM25_AQI
        val len = LEVELS.size
        if (len > 0) {
            var level = 0
            do {
                if (value <= LEVELS[level]) {
                    return level + 1
                }
                level += 1
            } while (level < len)
            // A value above every threshold is capped at the highest level, len, rather than len +
            // 1.
            return len
        } else {
            return len
        }
    }

    /**
     * Same scan as getTWAqiLevelValue, with the table chosen by isPM10. Results run from 1 to the
     * table size, or 0 for an empty table.
     */
    @JvmStatic
    fun getTWLevelValue(value: Int, isPM10: Boolean): Int {
        val LEVELS = if (!isPM10) {
            CustomConstants.TW_PM25_LEVEL_VALUE
        } else {
            CustomConstants.TW_PM10_LEVEL_VALUE
        }
        var level = 0
        val len = LEVELS.size
        if (len > 0) {
            do {
                if (value <= LEVELS[level]) {
                    return level + 1
                }
                level += 1
            } while (level < len)
            return len
        } else {
            return len
        }
    }

    /**
     * Same threshold scan over the NASA PM2.5 table; values above the last threshold get the top
     * level.
     */
    private fun getNASALevelValue(value: Int): Int {
        val LEVELS = CustomConstants.NASA_PM25_LEVEL_VALUE
        val len = LEVELS.size
        var level: Int
        if (len > 0) {
            level = 0
            do {
                if (value <= LEVELS[level]) {
                    return level + 1
                }
                level += 1
            } while (level < len)
            return len
        } else {
            return len
        }
    }

    /**
     * The level passed in should come from pm25ValueTolLevel or pm10ValueTolLevel under the same
     * standard, because each standard numbers its levels differently: up to 10 for the Taiwan
     * table and up to 6 for AQI.
     */
    fun getFaceImage(level: Int): Int {
        when (getCurrentStandard()) {
            2 -> return getNASAFaceImage(level)
            1 -> return getTWAqiFaceImage(level)
        }
        return getTWFaceImage(level)
    }

    @JvmStatic
    fun getLevelImage(level: Int): Int {
        when (getCurrentStandard()) {
            2 -> return getNASALevelImage(level)
            1 -> return getTWAqiLevelImage(level)
        }
        return getTWLevelImage(level)
    }

    fun getPMTextColor(level: Int): Int {
        when (getCurrentStandard()) {
            2 -> return getNASATextColor(level)
            1 -> return getTWAqiTextColor(level)
        }
        return getTWTextColor(level)
    }

    // Taiwan Part
    @JvmStatic
    fun getTWTextColor(level: Int): Int {
        var color: Int
        when (level) {
            1 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_one)
            2 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_two)
            3 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_three)
            4 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_four)
            5 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_five)
            6 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_six)
            7 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_seven)
            8 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_eight)
            9 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_nine)
            10 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_ten)
            else -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_ten)
        }

        return color
    }

    private fun getTWAqiTextColor(level: Int): Int {
        // The -1 start value is always replaced, since the else branch covers every level outside
        // 1 to 6 with the level six colour.
        var color: Int = -1
        when (level) {
            1 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_one)
            2 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_two)
            3 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_three)
            4 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_four)
            5 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_five)
            6 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_six)
            else -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_six)
        }
        return color
    }

    @JvmStatic
    fun getSuggestPM25LevelText(level: Int): String {
        // Standard 2 returns an empty string, standard 1 one AQI text per level, and any other
        // standard one of four banded texts.
        when (getCurrentStandard()) {
            2 -> return ""
            1 -> return getTWAqiSuggestText(level)
        }
        return getTWDefaultSuggestText(level)
    }

    /**
     * Groups the ten Taiwan levels into four bands: 3 or below, 4 to 6, 7 to 9, and 10 or above.
     * For example, level 5 gives pm_mid. Zero and negative levels land in the lowest band.
     */
    private fun getTWDefaultSuggestText(level: Int): String {
        return(when {
            level <= 3 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_low)
            level <= 6 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_mid)
            level <= 9 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_high)
            else -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_very_high)
        })
    }

    /**
     * One string per AQI level 1 to 6; any other level reuses the level six text.
     */
    private fun getTWAqiSuggestText(level: Int): String {
        return (when (level) {
            1 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_one)
            2 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_two)
            3 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_three)
            4 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_four)
            5 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_five)
            6 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_six)
            else -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_six)
        })
    }

    /**
     * Takes a band index from 0 to 3, not a level; anything else gives an empty string.
     */
    @JvmStatic
    fun getStatusString(level: Int): String {
        return when (level) {
            0 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_one_string)
            1 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_two_string)
            2 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_three_string)
            3 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_four_string)
            else -> ""
        }
    }

    /**
     * Takes a Taiwan level and uses the same four bands as getTWDefaultSuggestText. For example,
     * level 8 gives the third string, and 0 or below gives the first.
     */
    @JvmStatic
    fun getStatusString_V2(level: Int): String {
        return when {
            level <= 3 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_one_string)
            level <= 6 -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_two_string)
            level <= 9 -> AirBoxApplication.airBoxApplicationContext.getString(
                R.string.pm_quality_level_three_string
            )
            else -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_quality_level_four_string)
        }
    }

    @JvmStatic
    fun getSuggestPM25LevelImage(level: Int): Int {
        // Standard 2 has no table of its own here and shares the Taiwan banded images; only
        // standard 1 uses the AQI mapping.
        when (getCurrentStandard()) {
            2 -> return getTWDefaultSuggestLevelImage(
                level
            )
            1 -> return getTWAqiSuggestLevelImage(level)
        }
        return getTWDefaultSuggestLevelImage(level)
    }

    @JvmStatic
    fun getSuggestPublicString(level: Int): String {
        // As with the images, only standard 1 uses the per-level AQI texts, and standard 2 shares
        // the banded Taiwan texts.
        when (getCurrentStandard()) {
            2 -> return getTwDefaultSuggestPublicString(
                level
            )
            1 -> return getTwAqiSuggestPublicString(level)
        }
        return getTwDefaultSuggestPublicString(level)
    }

    /**
     * Four bands of the Taiwan level: 3 or below, 4 to 6, 7 to 9, and 10 or above, with zero and
     * negatives in the first band.
     */
    private fun getTwDefaultSuggestPublicString(level: Int): String {
        when {
            level <= 3 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_one_public)
            level <= 6 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_two_public)
            level <= 9 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_three_public)
            else -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_four_public)
        }
    }

    /**
     * AQI levels 1 to 6 each have a text, and every other value gets the level six text.
     */
    private fun getTwAqiSuggestPublicString(level: Int): String {
        when (level) {
            1 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_one_public)
            2 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_two_public)
            3 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_three_public)
            4 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_four_public)
            5 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_five_public)
            6 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_six_public)
            else -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_six_public)
        }
    }

    @JvmStatic
    fun getSuggestGroupsString(level: Int): String {
        // Dispatch follows getSuggestPublicString: AQI texts for standard 1, banded Taiwan texts
        // otherwise.
        when (getCurrentStandard()) {
            2 -> return getTwDefaultSuggestGroupString(
                level
            )
            1 -> return getTwAqiSuggestGroupString(level)
        }
        return getTwDefaultSuggestGroupString(level)
    }

    /**
     * Same four-band split as the other Taiwan default helpers, so a level such as 7 gives the
     * third groups string.
     */
    private fun getTwDefaultSuggestGroupString(level: Int): String {
        when {
            level <= 3 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_one_groups)
            level <= 6 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_two_groups)
            level <= 9 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_three_groups)
            else -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_default_level_four_groups)
        }
    }

    /**
     * Levels outside 1 to 6 reuse the level six groups text.
     */
    private fun getTwAqiSuggestGroupString(level: Int): String {
        when (level) {
            1 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_one_groups)
            2 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_two_groups)
            3 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_three_groups)
            4 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_four_groups)
            5 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_five_groups)
            6 -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_six_groups)
            else -> return AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_six_groups)
        }
    }

    @JvmStatic
    fun getSuggestPM25LevelBackgroundColor(level: Int): Int {
        // Only standard 1 gets per-level AQI colours; standard 2 and all others share the four
        // banded Taiwan colours.
        when (getCurrentStandard()) {
            2 -> return getTWDefaultSuggestLevelBackgroundColor(
                level
            )
            1 -> return getTWAqiSuggestLevelBackgroundColor(level)
        }
        return getTWDefaultSuggestLevelBackgroundColor(level)
    }

    /**
     * Banded like the other Taiwan helpers. For example, level 10 or higher gives the fourth
     * image.
     */
    private fun getTWDefaultSuggestLevelImage(level: Int): Int {
        return(when {
            level <= 3 -> R.drawable.pm_air_quality_level_one_image
            level <= 6 -> R.drawable.pm_air_quality_level_two_image
            level <= 9 -> R.drawable.pm_air_quality_level_three_image
            else -> R.drawable.pm_air_quality_level_four_image
        })
    }

    /**
     * Each band takes the 60-suffixed colour of its first Taiwan level (one, four, seven and ten),
     * so the background matches the text colour at the start of each band.
     */
    private fun getTWDefaultSuggestLevelBackgroundColor(level: Int): Int {
        return(when {
            level <= 3 -> AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_one_60)
            level <= 6 -> AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_four_60)
            level <= 9 -> AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_seven_60)
            else -> AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.tw_level_ten_60)
        })
    }

    private fun getTWAqiSuggestLevelBackgroundColor(level: Int): Int {
        // AQI levels 1 to 6 each have their own 60-suffixed colour, and any other level gets the
        // level six one.
        var color: Int
        when (level) {
            1 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_one_60)
            2 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_two_60)
            3 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_three_60)
            4 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_four_60)
            5 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_five_60)
            6 -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_six_60)
            else -> color = AirBoxApplication.airBoxApplicationContext.resources
                .getColor(R.color.aqi_level_six_60)
        }
        return color
    }

    /**
     * Folds six AQI levels into four images: 1 and 2 share the first, 3 and 4 get the second and
     * third, and 5, 6 and anything else get the fourth.
     */
    private fun getTWAqiSuggestLevelImage(level: Int): Int {
        return (when (level) {
            1 -> R.drawable.pm_air_quality_level_one_image
            2 -> R.drawable.pm_air_quality_level_one_image
            3 -> R.drawable.pm_air_quality_level_two_image
            4 -> R.drawable.pm_air_quality_level_three_image
            else -> R.drawable.pm_air_quality_level_four_image
        })
    }

    /**
     * The drawable numbers do not follow the level order, so a change for one level must be made
     * on that level's own line. Level 6 and any other value share the else image.
     */
    private fun getTWAqiFaceImage(score: Int): Int {
        return (when (score) {
            1 -> R.drawable.face_tw_aqi_1
            2 -> R.drawable.face_tw_aqi_3
            3 -> R.drawable.face_tw_aqi_5
            4 -> R.drawable.face_tw_aqi_2
            5 -> R.drawable.face_tw_aqi_6
            else -> R.drawable.face_tw_aqi_4
        })
    }

    /**
     * Uses the same level-to-number pairing as getTWAqiFaceImage, so the face and level images
     * stay in step.
     */
    private fun getTWAqiLevelImage(score: Int): Int {
        return (when (score) {
            1 -> R.drawable.level_tw_aqi_1
            2 -> R.drawable.level_tw_aqi_3
            3 -> R.drawable.level_tw_aqi_5
            4 -> R.drawable.level_tw_aqi_2
            5 -> R.drawable.level_tw_aqi_6
            else -> R.drawable.level_tw_aqi_4
        })
    }

    @JvmStatic
    fun getTWFaceImage(level: Int): Int {
        return(when (level) {
            1 -> R.drawable.face_tw_common_1
            2 -> R.drawable.face_tw_common_8
            3 -> R.drawable.face_tw_common_7
            4 -> R.drawable.face_tw_common_2
            5 -> R.drawable.face_tw_common_3
            6 -> R.drawable.face_tw_common_10
            7 -> R.drawable.face_tw_common_9
            8 -> R.drawable.face_tw_common_4
            9 -> R.drawable.face_tw_common_5
            else -> R.drawable.face_tw_common_6
        })
    }

    /**
     * Levels outside 1 to 10 return -1, which is not a drawable id, so callers must not pass it
     * straight to an image view.
     */
    private fun getTWLevelImage(level: Int): Int {
        return(when (level) {
            1 -> R.drawable.level_level_one
            2 -> R.drawable.level_level_six
            3 -> R.drawable.level_level_five
            4 -> R.drawable.level_level_two
            5 -> R.drawable.level_level_three
            6 -> R.drawable.level_level_ten
            7 -> R.drawable.level_level_nine
            8 -> R.drawable.level_level_four
            9 -> R.drawable.level_level_seven
            10 -> R.drawable.level_level_eight
            else -> -1
        })
    }

    private fun getNASAFaceImage(level: Int): Int {
        return 0
    }

    private fun getNASALevelImage(level: Int): Int {
        return 0
    }

    private fun getNASATextColor(level: Int): Int {
        return 0
    }

    /**
     * Takes a band index, like getStatusString. Indexes 1 to 3 get the first three backgrounds,
     * while 0 and any other value get the fourth.
     */
    @JvmStatic
    fun getSuggestAirQualityBackground(level: Int): Int {
        return (when (level) {
            1 -> R.drawable.pm_air_quality_level_one_bg
            2 -> R.drawable.pm_air_quality_level_two_bg
            3 -> R.drawable.pm_air_quality_level_three_bg
            0 -> R.drawable.pm_air_quality_level_four_bg
            else -> R.drawable.pm_air_quality_level_four_bg
        })
    }

    /**
     * Index 0 maps to the first image here, while getSuggestAirQualityBackground maps 0 to the
     * fourth background, so the two are not shifted the same way.
     */
    @JvmStatic
    fun getSuggestAirQualityLevelImage(level: Int): Int {
        return (when (level) {
            1 -> R.drawable.pm_air_quality_level_two_image
            2 -> R.drawable.pm_air_quality_level_three_image
            3 -> R.drawable.pm_air_quality_level_four_image
            0 -> R.drawable.pm_air_quality_level_one_image
            else -> R.drawable.pm_air_quality_level_one_image
        })
    }

    // Subtracts a fixed offset of 4 degrees and rounds to one decimal place.
    fun temperatureAdjusted(temperature: String): String {
        // An unparseable reading returns "0.0" at once, and a failure in formatting also returns
        // "0.0". For example, "25.3" gives a value of about 21.3 before formatting.
        var temp_out = "0.0"
        var value = 0.0
        try {
            value = java.lang.Double.parseDouble(temperature)
        } catch (e: Exception) {
            return temp_out
        }
        value -= 4.0

        try {
            temp_out =
                java.lang.Double.toString(Arith.decimalFormat(1, value, true))
        } catch (e: Exception) {
            return temp_out
        }

        return temp_out

    }

    /**
     * Get the distance of two locations by lat, lon (haversine formula).
     *
     * @param lat1 Source latitude
     * @param lon1 Source longitude
     * @param lat2 Destination latitude
     * @param lon2 Destination longitude
     * @return Return the distance in metres
     */
    @JvmStatic
    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // This local R shadows the generated resource class R for the rest of the method, so no
        // R.drawable or R.color reference can be added below this line.
        val R = 6371e3  // metres
        val φ1 = Math.toRadians(lat1)
        val φ2 = Math.toRadians(lat2)
        val Δφ = Math.toRadians(lat2 - lat1)
        val Δλ = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the points. For two points one degree of latitude
        // apart on the same meridian, a is about 7.615e-5 and c is about 0.017453 radians, giving
        // roughly 111,195 metres.
        val a =
            Math.sin(Δφ / 2) * Math.sin(Δφ / 2) + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(
                Δλ / 2
            )
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return R * c
    }

    /**
     * Get the cardinal directions of two location on earth which is the base on the `lat` and `lon`
     * attribute.
     *
     * @param lat1 Source latitude
     * @param lon1 Source longitude
     * @param lat2 Destination location latitude
     * @param lon2 Destination location longitude
     * @return Return the eight cardinal directions
     */
    @JvmStatic
    fun getCardinalDirections(lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
        val φ1 = Math.toRadians(lat1)
        val φ2 = Math.toRadians(lat2)
        val λ1 = Math.toRadians(lon1)
        val λ2 = Math.toRadians(lon2)
        // Initial great-circle bearing from the first point to the second. For example, from (0,
        // 0) to (0, 1) gives y = sin(1°) and x = 0, so the bearing is 90 degrees, which is East.
        val Δλ = λ2 - λ1

        val y_ = Math.sin(Δλ) * Math.cos(φ2)
        val x_ = Math.cos(φ1) * Math.sin(φ2) - Math.sin(φ1) * Math.cos(φ2) * Math.cos(Δλ)
        // atan2 gives -180 to 180 degrees, so negatives are shifted into 0 to 360. Two identical
        // points give atan2(0, 0) = 0 and so North.
        var θ = Math.atan2(y_, x_)
        var bearingInDegrees = Math.toDegrees(θ)
        if (bearingInDegrees < 0) {
            bearingInDegrees += 360.0
        }
        // Each direction covers the 45 degrees centred on its own heading, e.g. 22.4 gives North,
        // 22.5 gives NorthEast, and 350 gives North; the % 8 folds 337.5..360 back to North.
        return DIRECTIONS[((bearingInDegrees + 22.5) / 45).toInt() % 8]
    }
}
