package com.garmetra.airbox.main.v2.device

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.hitsory_v2.HistoryV2Fragment
import com.garmetra.airbox.main.v2.device.setting.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInAirCloud

@RunWith(RobolectricTestRunner::class)
class HistoryV2JobsTest : DeviceTestBase() {

    /** J22: My device (a V2 box) from the menu: live tiles, the 7 charts from the cloud, the tiles' level tables (each cell whole); the tiles go on after the settings page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myAirBoxV2() {
        box.cloud = StandInAirCloud.shared // the device reports its readings to the air cloud
        waitFor("a few reported readings") { box.readings.size >= 3 }
        launchWithDevice(model = "AI-2002W")
        click(R.id.pm_top_bar_right_button)
        val menu = activity.findViewById<RecyclerView>(R.id.pm_menu_recycle_list)
        val myDevice = (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.pm_menu_item_txt).text == activity.getString(R.string.pm_my_device) }
        click(R.id.pm_menu_item_lay, myDevice)
        val root = (currentPage as HistoryV2Fragment).requireView()

        val charts = intArrayOf(R.id.history_v2_pm25_data_view, R.id.history_v2_pm10_data_view, R.id.history_v2_temp_data_view,
            R.id.history_v2_humidity_data_view, R.id.history_v2_co2_data_view, R.id.history_v2_hcho_data_view, R.id.history_v2_tvoc_data_view)
        waitFor("the 7 charts") { charts.all { root.findViewById<FrameLayout>(it).childCount == 1 } }
        // the tiles show a reading the device answered with
        fun answered() = box.readings.map { it.get("pm10").asString to it.get("co2").asString.toFloat().toString() }
        waitLong("the live tiles") { (text(R.id.pm_history_v2_current_pm10_txt, root) to text(R.id.pm_history_v2_current_co2_txt, root)) in answered() }

        click(R.id.pm_history_v2_pm10_lay_root, root)
        val table = dialog("PM10").findViewById<RecyclerView>(R.id.pm_air_quality_info_recycle_list)
        assertTrue(table.adapter!!.itemCount > 1)
        assertEquals(View.VISIBLE, table.visibility)
        assertTextsWhole(table)
        dialog("PM10").dismiss()
        click(R.id.pm_history_v2_co2_lay_root, root)
        assertTextsWhole(dialog("CO2").findViewById(R.id.pm_air_quality_info_recycle_list))
        dialog("CO2").dismiss()

        // back from the device's settings, the tiles go on showing its new readings
        click(R.id.pm_top_bar_right_button)
        waitFor("the settings page") { currentPage is SettingFragment }
        activity.onBackPressed()
        waitFor("the device page") { currentPage is HistoryV2Fragment }
        val before = answered().toSet()
        waitLong("new live tiles") {
            val back = (currentPage as HistoryV2Fragment).requireView()
            (text(R.id.pm_history_v2_current_pm10_txt, back) to text(R.id.pm_history_v2_current_co2_txt, back)).let { it in answered() && it !in before }
        }
    }
}
