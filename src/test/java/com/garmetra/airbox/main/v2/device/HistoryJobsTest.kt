package com.garmetra.airbox.main.v2.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.obs.google.ObsGoogleFragment
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest : DeviceTestBase() {

    override val readingMillis = 60_000L // one reading; the test changes it
    private val zone = TimeZone.getDefault()

    /** The phone is in Taipei, east of UTC, where the app's users are. */
    @Before
    fun inTaipei() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))

    @After
    fun backHome() = TimeZone.setDefault(zone)

    /** The texts a chart draws on its bottom line (the x-axis labels), left to right. */
    private fun xLabels(chart: View): List<String> {
        val drawn = mutableListOf<Pair<String, Float>>()
        chart.draw(object : Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text to y }
        })
        return drawn.filter { it.second == drawn.maxOf { (_, y) -> y } && it.first.isNotEmpty() }.map { it.first }
    }

    /** The picture on the top bar's right button (Add, Remove or Settings on a device page). */
    private fun rightPicture() = shadowOf(activity.findViewById<ImageButton>(R.id.pm_top_bar_right_button).drawable).createdFromResId

    /** J20: the history charts (each hour's label under its point), then the meter overlay with the device's live values, every 5 s. */
    @Test
    fun historyWithLiveMeter() {
        launchWithDevice()
        openFromFavourites()
        assertEquals(R.drawable.pm_right_button_setting, rightPicture())
        val history = currentPage as HistoryFragment
        val root = history.requireView()
        waitFor("the charts") { root.findViewById<FrameLayout>(R.id.history_pm25_data_view).childCount == 1 }
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))) // the screen draws the page
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.pm_history_sensor_parent).visibility) // shown once all three charts have drawn
        assertEquals(1, root.findViewById<FrameLayout>(R.id.history_humidity_data_view).childCount)
        // a label every fourth point: Da'an Park's readings are those of 03:00 to 08:00
        assertEquals(listOf("03", "07"), xLabels(root.findViewById<FrameLayout>(R.id.history_pm25_data_view).getChildAt(0)))
        assertEquals("34", text(R.id.pm_history_pm25_value_text, root)) // the cloud's last reading

        click(R.id.pm_meter_button, root)
        val first = box.value("status", "moisture")!!.asString
        waitFor("the live reading") { text(R.id.pm_weather_humid_value_txt, root) == first }
        box.state.getAsJsonObject("status").addProperty("moisture", 99) // the air gets wetter
        waitLong("the next poll") { text(R.id.pm_weather_humid_value_txt, root) == "99" }
        assertEquals(2, sent("get", "status").size)
    }

    /** J23: the DB holds an old password; the page asks for the new one, saves it and logs in. */
    @Test
    fun wrongPasswordAsksForTheNewOne() {
        launchWithDevice(password = "old")
        openFromFavourites()
        click(R.id.pm_meter_button, currentPage!!.requireView())
        confirm("changePass", R.id.dialog_change_password_text, "secret")
        assertEquals("secret", service.database.single().strPassword)
        val humidity = box.value("status", "moisture")!!.asString
        waitFor("the live reading") { text(R.id.pm_weather_humid_value_txt) == humidity }
    }

    /** J26: the device's own marker on the observation map; the my-location button centres it. */
    @Test
    fun deviceOnTheMap() {
        launchWithDevice()
        openFromFavourites()
        click(R.id.pm_current_location_button, currentPage!!.requireView())
        val page = currentPage as ObsGoogleFragment
        var map: GoogleMap? = null
        page.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        @Suppress("UNCHECKED_CAST")
        val markers = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<Marker>
        assertEquals(listOf("Da'an Park"), markers.map { it.title })
        assertEquals(25.033, markers[0].position.latitude, 1e-6)

        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(25.1, 121.6), 12f)) // the user looks elsewhere
        click(R.id.pm_map_my_location_button, page.requireView())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(markers[0].position, map!!.cameraPosition.target)
        assertEquals(17f, map!!.cameraPosition.zoom)
    }

    /** J20: add a listed device to the favourites, then remove it again (logged out: the DB). */
    @Test
    fun addAndRemoveFavourite() {
        launch()
        val list = page(0)!!.requireView().findViewById<RecyclerView>(R.id.pm_device_recycle_list)
        waitFor("the list") { rowTexts(list).contains("Zhongshan Hall") }
        click(R.id.pm_device_item_lay_background, list.getChildAt(rowTexts(list).indexOf("Zhongshan Hall")))
        assertTrue(currentPage is HistoryFragment)
        assertFalse(DataMakeHelper.contains(service, "74DA38B20001"))
        assertEquals(R.drawable.pm_right_button_add, rightPicture())

        click(R.id.pm_top_bar_right_button)
        waitFor("the device in the DB") { service.database.any { it.strName == "Zhongshan Hall" } }
        waitFor("the Remove button") { rightPicture() == R.drawable.pm_right_button_remove }

        click(R.id.pm_top_bar_right_button)
        confirm("yesno")
        waitFor("the device gone") { service.database.none { it.strName == "Zhongshan Hall" } }
        assertEquals(R.drawable.pm_right_button_add, rightPicture())
    }
}
