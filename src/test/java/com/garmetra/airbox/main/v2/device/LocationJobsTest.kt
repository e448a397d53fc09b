package com.garmetra.airbox.main.v2.device

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.location.google.LocationGoogleFragment
import com.garmetra.airbox.main.v2.device.setting.SettingFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationJobsTest : DeviceTestBase() {
    override val readingMillis = 60_000L

    private fun latitudes() = Pair(box.value("feature", "gps.latitude")!!.asString, service.database.single().strLatitude)

    /** J25: drag the marker inside the circle, save it accurate (both choices show their labels), then inaccurate (fuzzed). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun setLocation() {
        launchWithDevice()
        openFromFavourites()
        click(R.id.pm_top_bar_right_button)
        click(R.id.pm_setting_location_lay)
        val page = currentPage as LocationGoogleFragment
        var map: GoogleMap? = null
        page.requireView().findViewById<MapView>(R.id.google_mapview).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the camera lands, the circle is drawn

        // drag the pin from the device's place 0.001° north-east, inside the 500 m circle
        val mapView = page.requireView().findViewById<View>(1)
        val at = IntArray(2).also { mapView.getLocationInWindow(it) }
        val from = map!!.projection.toScreenLocation(LatLng(25.033, 121.535))
        val to = map!!.projection.toScreenLocation(LatLng(25.034, 121.536))
        val now = SystemClock.uptimeMillis()
        for ((action, point) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + point.x.toFloat(), at[1] + point.y - 5f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()

        click(R.id.pm_top_bar_right_button)
        assertTextsWhole(dialog("accuracy2.yesno").findViewById<View>(R.id.positive_btn).parent as View)
        confirm("accuracy2.yesno") // accurate
        waitFor("the device's new place") { dialogShown("onlyMessage") }
        val (device, stored) = latitudes()
        assertEquals(device.toDouble(), stored.toDouble(), 1e-9)
        assertEquals(25.034, device.toDouble(), 0.0002)
        assertEquals(0, box.value("feature", "gps.fuzzy")!!.asInt)

        confirm("onlyMessage") // OK leaves the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(currentPage is SettingFragment)
        click(R.id.pm_setting_location_lay)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(R.id.pm_top_bar_right_button)
        val accurate = device
        dialog("accuracy2.yesno").findViewById<View>(R.id.negative_btn).performClick() // inaccurate
        // the DB is read when the page says done: a later refresh of the lists copies the cloud's place into it
        waitFor("the fuzzed place") { box.value("feature", "gps.fuzzy")!!.asInt == 1 && dialogShown("onlyMessage") }
        val (fuzzed, fuzzedStored) = latitudes()
        assertEquals(fuzzed.toDouble(), fuzzedStored.toDouble(), 1e-9)
        assertNotEquals(accurate, fuzzed)
        assertTrue(fuzzed.startsWith(accurate.substring(0, 6))) // 25.033...: the first 3 decimals stay

        // J16 after the pushed pages: OK, Back twice; the favourite shows, and again after a pull to refresh
        confirm("onlyMessage")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(R.id.pm_top_bar_left_button)
        click(R.id.pm_top_bar_left_button)
        val list = page(2)!!.requireView().findViewById<RecyclerView>(R.id.pm_device_recycle_list)
        waitFor("the favourite") { rowTexts(list) == listOf("Da'an Park") }
        val refresh = page(2)!!.requireView().findViewById<SwipeRefreshLayout>(R.id.pm_device_refresh_layout)
        refreshListener(refresh).onRefresh()
        waitFor("the refreshed favourite") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); !refresh.isRefreshing && rowTexts(list) == listOf("Da'an Park") }
    }

    /** J25: the device refuses the location page's login (its password was changed); the page tries again until it takes it. */
    @Test
    fun setLocationAfterARefusedLogin() {
        openSettingsOfOwnDevice()
        click(R.id.pm_setting_location_lay)
        box.password = "changed"
        click(R.id.pm_top_bar_right_button)
        confirm("accuracy2.yesno")
        waitFor("the refused login") { box.refused > 0 }
        box.password = "secret"
        waitLong("the device's place") { dialogShown("onlyMessage") }
        val (device, stored) = latitudes()
        assertEquals(device.toDouble(), stored.toDouble(), 1e-9)
    }

    private fun dialogShown(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) != null
}
