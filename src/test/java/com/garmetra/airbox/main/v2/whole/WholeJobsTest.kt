package com.garmetra.airbox.main.v2.whole

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.whole.map.google.WholeGoogleMapFragment
import com.garmetra.airbox.main.v2.whole.map.web.WholeWebMapFragment
import com.garmetra.airbox.main.v2.widget.map.google.GoogleMapRenderingView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WholeJobsTest : TabsTestBase() {

    private val list: RecyclerView get() = page(0)!!.requireView().findViewById(R.id.pm_device_recycle_list)

    private fun queries() = cloud.requests.count { it == "/query/outdoor" }

    /** J12: the online boxes nearest first, pull to refresh, the level tables, a row opens the device. */
    @Test
    fun allDevicesList() {
        val before = queries()
        launch()
        waitFor("the list") { rowTexts(list).size == 11 }
        val rows = rowTexts(list)
        assertEquals(listOf("Da'an Park", "Zhongshan Hall", "Guting Station"), rows.take(3))
        assertEquals(11, rows.size) // Beitou Library is offline
        assertEquals("m", list.getChildAt(0).findViewById<TextView>(R.id.pm_device_distance_unit).text.toString())

        val refresh = page(0)!!.requireView().findViewById<SwipeRefreshLayout>(R.id.pm_device_refresh_layout)
        refreshListener(refresh).onRefresh()
        waitFor("the second query") { queries() == before + 2 }
        // the spinner stays up 3 s at least
        waitFor("the refreshed list") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); !refresh.isRefreshing }

        click(R.id.pm_top_bar_left_button)
        assertEquals(activity.getString(R.string.pm_aqi), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.pm_all_info_title_tv).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        click(R.id.pm_device_level_face_image, list.getChildAt(1))
        assertEquals("Zhongshan Hall", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.pm_single_info_index_title).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        click(R.id.pm_device_item_lay_background, list.getChildAt(1))
        assertTrue(currentPage is HistoryFragment)
        assertEquals("Zhongshan Hall", title())
    }

    /** J1, J12: Back on the tab closes the app while a query is out (a pull to refresh); its reply then finds the tab gone. */
    @Test
    fun backWhileTheListLoads() {
        launch()
        val service = activity.getLifeService()!!
        val first = service.airBoxData
        refreshListener(page(0)!!.requireView().findViewById(R.id.pm_device_refresh_layout)).onRefresh()
        activity.onBackPressed()
        controller.pause().stop().destroy()
        waitFor("the query's reply") { service.airBoxData !== first }
    }

    /**
     * J12 after a pushed page: the menu opened while the list is still being shown (Cancel on a
     * search shows the whole list again) leaves the tab; Back shows the rows, and a refresh too.
     */
    @Test
    fun listAfterAPushedPage() {
        launch()
        waitFor("the list") { rowTexts(list).size == 11 }
        page(0)!!.requireView().findViewById<EditText>(R.id.pm_search_edit).run { performClick(); setText("PARK") }
        waitFor("the search result") { rowTexts(list).size == 2 }
        click(R.id.pm_search_bar_cancel)
        click(R.id.pm_top_bar_right_button)
        assertTrue(currentPage is MenuFragment)
        Thread.sleep(500) // a look at the menu: the list's update ends meanwhile
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressed()
        waitFor("the rows again") { rowTexts(list).size == 11 }
        val refresh = page(0)!!.requireView().findViewById<SwipeRefreshLayout>(R.id.pm_device_refresh_layout)
        refreshListener(refresh).onRefresh()
        waitFor("the refreshed rows") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); !refresh.isRefreshing && rowTexts(list).size == 11 }
    }

    /**
     * J13: search by name narrows the list; Cancel restores it. A search that comes while the list
     * of the one before is still being shown is shown after it, and so is one that finds nothing.
     */
    @Test
    fun searchByName() {
        launch()
        waitFor("the list") { rowTexts(list).size > 1 }
        val search = page(0)!!.requireView().findViewById<EditText>(R.id.pm_search_edit)
        search.performClick()
        fun type(vararg texts: String) = texts.forEach { search.setText(it); shadowOf(Looper.getMainLooper()).idle() }
        type("P", "PARK")
        waitFor("the search result") { rowTexts(list) == listOf("Da'an Park", "Riverside Park") }
        type("P", "PARK", "PARKS")
        Thread.sleep(500) // the lists typed before have had their turn
        waitFor("no match") { rowTexts(list, R.id.pm_device_list_error_msg) == listOf(activity.getString(R.string.pm_get_device_list_empty)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(R.id.pm_search_bar_cancel)
        waitFor("the whole list") { rowTexts(list).size == 11 }
    }

    /** J13: search closed with the keyboard's Back while its bar still slides in leaves the list free, with no dark overlay. */
    @Test
    fun searchClosedWhileItOpens() {
        launch()
        waitFor("the list") { rowTexts(list).size > 1 }
        val search = page(0)!!.requireView().findViewById<EditText>(R.id.pm_search_edit)
        search.performClick()
        search.dispatchKeyEventPreIme(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, page(0)!!.requireView().findViewById<View>(R.id.pm_search_bar_cancel).visibility)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** J14: the map draws the boxes and a tap on one opens it; the legend; my location. */
    @Test
    fun allDevicesMap() {
        launch()
        waitFor("the list") { rowTexts(list).size > 1 }
        // a look at the list first: the map, off screen, moves to the phone meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        click(R.id.pm_bottom_bar_whole_map)
        val fragment = page(1) as WholeGoogleMapFragment
        val overlay = findOverlay(fragment.requireView())
        waitFor("the drawn boxes") { overlay.drawable != null && overlay.visibility == View.VISIBLE }

        click(R.id.pm_map_info_button)
        assertEquals(activity.getString(R.string.pm_windy_tips), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.map_info_1_tv).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        val map = fragment.googleMap!!
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.0, 120.0), 8f))
        click(R.id.pm_map_my_location_button, fragment.requireView())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(25.04, map.cameraPosition.target.latitude, 0.001)

        waitFor("the boxes drawn again") { overlay.visibility == View.VISIBLE }
        val mapView = fragment.requireView().findViewById<View>(1)
        val at = IntArray(2).also { mapView.getLocationInWindow(it) }
        val point = map.projection.toScreenLocation(LatLng(25.033, 121.535))
        touch(MotionEvent.ACTION_DOWN, at[0] + point.x.toFloat(), at[1] + point.y.toFloat())
        Thread.sleep(300)
        touch(MotionEvent.ACTION_UP, at[0] + point.x.toFloat(), at[1] + point.y.toFloat())
        assertTrue(currentPage is HistoryFragment)
        assertEquals("Da'an Park", title())
    }

    private fun findOverlay(root: View): GoogleMapRenderingView {
        if (root is GoogleMapRenderingView) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) {
            try { return findOverlay(root.getChildAt(i)) } catch (e: NoSuchElementException) {}
        }
        throw NoSuchElementException()
    }

    /** J15: the Windy button opens the web map with its URL, which takes the boxes again on resume; the page's bridge call opens a device. */
    @Test
    fun webMap() {
        System.setProperty("airbox.web.url", "https://webmap.example/airbox")
        launch()
        waitFor("the list") { rowTexts(list).size > 1 }
        click(R.id.pm_bottom_bar_whole_map)
        click(R.id.pm_map_windy_button, page(1)!!.requireView())
        waitFor("the web map") { (page(4) as? WholeWebMapFragment)?.view != null }
        val webView = page(4)!!.requireView().findViewById<WebView>(R.id.pm_map_wv)
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://webmap.example/airbox?favorite=n&aqi=y&lat=25.04&lng=121.53&appver=android_"))
        assertTrue(url, url.endsWith("&windver=2"))

        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page(1) is WholeWebMapFragment)
        // coming back to the app sends the boxes to the page again
        webView.evaluateJavascript("", null)
        controller.pause().resume()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("app_update_map"))

        val bridge = shadowOf(webView).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("onDeviceClick", String::class.java).invoke(bridge,
            """{"id":"74DA38A10002","device_id":"74DA38A10002","name":"Songshan School","gps_lat":25.05,"gps_lon":121.56,"pm25":20,"status":"online","odm":"garmetra"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(currentPage is HistoryFragment)
        assertEquals("Songshan School", title())
    }
}
