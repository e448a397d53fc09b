/*
 * Robolectric tests of PM25Helper's lookups for levels, colours, faces, advice texts, the unit and
 * compass directions. These lookups read their settings from SPMaker preferences. Each test stores
 * a standard or unit through SPMaker first and then checks what PM25Helper returns. The same PM2.5
 * value therefore maps to different levels under different standards.
 */
package com.garmetra.airbox.main.v2.utils

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.main.preference.PMUnitData
import com.garmetra.airbox.main.preference.SPMaker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The level rules every list, map and chart colours its values with (J12, J35, J36). */
@RunWith(RobolectricTestRunner::class)
class PM25HelperTest {
    private val sp get() = SPMaker.getInstance()
    private fun color(id: Int) = AirBoxApplication.airBoxApplicationContext.resources.getColor(id)

    @Test
    fun levelTablesAreInclusiveAndClampToTheTopLevel() {
        // AQI is the stored default: 0-15 is level 1, above 251 stays level 6
        assertEquals(listOf(1, 2, 6, 6), listOf(15, 16, 251, 900).map { PM25Helper.pm25ValueTolLevel(it) })
        // Standard 0 uses a ten-level table: 11 is level 1, 12 is level 2, and every value from 71
        // up is level 10.
        sp.setStandard(0)
        assertEquals(listOf(1, 2, 10, 10), listOf(11, 12, 71, 900).map { PM25Helper.pm25ValueTolLevel(it) })
        // PM10 has its own table, with the first step between 16 and 17.
        assertEquals(listOf(1, 2, 10), listOf(16, 17, 200).map { PM25Helper.pm10ValueTolLevel(it) })
    }

    @Test
    fun standardSwitchesColoursFacesAndTexts() {
        sp.setStandard(0)
        // Under standard 0, 40 is level 4, while under standard 1 the same 40 is level 3. Colour,
        // face and text follow the level for the stored standard.
        var level = PM25Helper.pm25ValueTolLevel(40)
        assertEquals(4, level)
        assertEquals(color(R.color.tw_level_four), PM25Helper.getPMTextColor(level))
        assertEquals(R.drawable.face_tw_common_2, PM25Helper.getFaceImage(level))

        sp.setStandard(1)
        level = PM25Helper.pm25ValueTolLevel(40)
        assertEquals(3, level)
        assertEquals(color(R.color.aqi_level_three), PM25Helper.getPMTextColor(level))
        assertEquals(R.drawable.face_tw_aqi_5, PM25Helper.getFaceImage(level))
        assertEquals(AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_aqi_level_three),
            PM25Helper.getSuggestPM25LevelText(level))
    }

    @Test
    fun storedUnitIsReadBack() {
        assertEquals(0, PM25Helper.getCurrentUnitSetting())
        // The unit is stored as the JSON of a PMUnitData and read back as its number.
        sp.setCurrentUnit(GsonHelper.create(PMUnitData(1)))
        assertEquals(1, PM25Helper.getCurrentUnitSetting())
    }

    @Test
    fun directionIsTheNearestOfEight() {
        // bearings of about 350, 35 and 90 degrees
        assertEquals("North", PM25Helper.getCardinalDirections(0.0, 0.0, 1.0, -0.18))
        assertEquals("NorthEast", PM25Helper.getCardinalDirections(0.0, 0.0, 1.0, 0.7))
        assertEquals("East", PM25Helper.getCardinalDirections(0.0, 0.0, 0.0, 1.0))
    }
}
