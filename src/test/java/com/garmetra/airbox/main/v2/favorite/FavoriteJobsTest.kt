/*
 * Checks the favourites tab and map: where the rows come from (the phone's database when logged
 * out, the cloud profile when logged in, the device itself over the LAN), their order, and adding
 * or removing a favourite from a device page. Favourites are written into the LifeService database
 * by a short-lived service before launch(), so the app finds them already stored. list(0) is the
 * list device pages are opened from, list(2) the favourites list shown after the favourite-list
 * bottom button. Rows are matched by their location text, and each check polls until the list
 * settles.
 */
package com.garmetra.airbox.main.v2.favorite

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.whole.TabsTestBase
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.etx.handle.api.Safety
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInAirBox

@RunWith(RobolectricTestRunner::class)
class FavoriteJobsTest : TabsTestBase() {
    /**
     * storeFavourites looks names up here with getValue, so a name missing from this map throws
     * NoSuchElementException.
     */
    private val boxes = mapOf(
        "Da'an Park" to DeviceDataSet().setDeviceID("74DA38A10001").setLatitude(25.033).setLongitude(121.535),
        "Songshan School" to DeviceDataSet().setDeviceID("74DA38A10002").setLatitude(25.05).setLongitude(121.56))

    private fun list(index: Int): RecyclerView = page(index)!!.requireView().findViewById(R.id.pm_device_recycle_list)

    /** Favourites kept on the phone (logged out), as the device page's "add" stores them. */
    private fun storeFavourites(vararg names: String) {
        // The service only writes the rows; it is destroyed before launch() starts the app's own.
        val service = Robolectric.setupService(LifeService::class.java)
        for (name in names) {
            val box = boxes.getValue(name)
            // Each DeviceDataSet's setters return it, so MAC (the device ID), name, odm and status
            // are chained onto the entry before DataMakeHelper turns it into a database row.
            service.insert(DataMakeHelper.makeDatabaseData(box.setDeviceMAC(box.deviceID).setDeviceName(name).setOdm("garmetra").setStatus("online")))
        }
        service.onDestroy()
    }

    private fun storedNames() = activity.getLifeService()!!.database.map { it.strName }

    private fun row(list: RecyclerView, name: String): View {
        rowTexts(list)
        // The row is the first child whose location text equals name; children without that text
        // view give null and are passed over, and first throws when no child matches.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.pm_device_location_txt)?.text?.toString() == name }
    }

    private fun openDevice(name: String) {
        // The click waits until the row is in the list, and the title check confirms the page that
        // opened is that device's.
        waitFor("the list") { name in rowTexts(list(0)) }
        click(R.id.pm_device_item_lay_background, row(list(0), name))
        assertEquals(name, title())
    }

    /** J16: logged out, the favourites come from the phone's database, with the cloud's readings. */
    @Test
    fun favouritesFromTheDatabase() {
        storeFavourites("Songshan School")
        launch()
        click(R.id.pm_bottom_bar_favorite_list)
        // Only Songshan School is stored, yet the list is expected to start with Da'an Park.
        waitFor("the favourites") { rowTexts(list(2)) == listOf("Da'an Park", "Songshan School") }
        assertEquals("20", row(list(2), "Songshan School").findViewById<TextView>(R.id.pm_device_pm_value_txt).text.toString())
    }

    /** J16: logged out, a stored favourite that is the recommended device comes first, whichever row it was stored in. */
    @Test
    fun storedRecommendationComesFirst() {
        // Da'an Park is stored second here, and the expected order still puts it first.
        storeFavourites("Songshan School", "Da'an Park")
        launch()
        click(R.id.pm_bottom_bar_favorite_list)
        waitFor("the favourites") { rowTexts(list(2)) == listOf("Da'an Park", "Songshan School") }
    }

    /** J16: a favourite whose readings reach no cloud shows its live values, asked over the LAN. */
    @Test
    fun lanFavouriteShowsItsOwnReadings() {
        // try/finally stops the box even when a wait or assertion fails.
        val box = StandInAirBox("74DA38A1FFFF", "Home", password = "secret", model = "AI-2002W", readingMillis = 60_000)
        try {
            val service = Robolectric.setupService(LifeService::class.java)
            service.insert(DatabaseData().apply {
                strDUID = box.mac; mac = box.mac; strUsername = "admin"; strPassword = "secret"; strName = "Home"
                strModelName = box.model; strIPAddr = "127.0.0.1"; nWebPort = box.webPort; setPM25(-1)
                strLatitude = "25.1"; strLongitude = "121.4"; odm = "garmetra"; status = "online"
            })
            service.onDestroy()
            launch()
            click(R.id.pm_bottom_bar_favorite_list)
            // The expected text is the box's own pm2.5 status as a whole number.
            val reading = box.value("status", "pm2.5")!!.asInt.toString()
            waitFor("the device's reading") {
                "Home" in rowTexts(list(2)) && row(list(2), "Home").findViewById<TextView>(R.id.pm_device_pm_value_txt).text.toString() == reading
            }
            assertEquals(reading.toInt(), storedPm25())
        } finally {
            box.stop()
        }
    }

    /**
     * single() throws unless the database holds exactly one row.
     */
    private fun storedPm25() = activity.getLifeService()!!.database.single().pm25

    /**
     * Same blocking helper as in SettingJobsTest: the listener stores the data and sets done, and
     * waitFor polls until it has.
     */
    private fun <T> reply(call: (ResponseListener<T>) -> Unit): T? {
        var done = false
        var data: T? = null
        call(ResponseListener { d, _, _ -> data = d; done = true })
        waitFor("the cloud") { done }
        return data
    }

    /** J16: logged in, the favourites come from the cloud profile. */
    @Test
    fun favouritesFromTheCloudProfile() {
        val api = Safety.Plugin_2.userApi()
        val user = "fay@example.com"
        // The profile lists only 74DA38A10002, Songshan School's ID in boxes, with own_device 0;
        // the expected list still begins with Da'an Park.
        val profile = """{"Edigreen":[{"username":"admin","password":"","id":"74DA38A10002","own_device":0,"type":1}]}"""
        val activityId = reply { api.register(user, "secret-1", "user", "/airbox/tw", profile, it) }!!.activityId!!
        var verified = false
        // The PIN comes from cloud.pinFor for this user, and verification must finish before the
        // login flag is stored.
        api.verifyRegister(user, activityId, cloud.pinFor(user)!!, NonResponseListener { _, _ -> verified = true })
        waitFor("the PIN") { verified }
        KeyStoreUtils.getInstance(app).run { saveAccount(user, "secret-1"); setLogin(true) } // the app logs in at the start

        launch()
        click(R.id.pm_bottom_bar_favorite_list)
        waitFor("the favourites") { rowTexts(list(2)) == listOf("Da'an Park", "Songshan School") }
    }

    /** J17: the device page's add button puts the device in the favourites. */
    @Test
    fun addAFavourite() {
        launch()
        openDevice("Songshan School")
        click(R.id.pm_top_bar_right_button)
        // The stored names must be exactly this one, so a second insert of the same device fails
        // the wait.
        waitFor("the stored favourite") { storedNames() == listOf("Songshan School") }
        // Back leaves the device page so the bottom bar's favourites button can be pressed.
        activity.onBackPressed()
        click(R.id.pm_bottom_bar_favorite_list)
        waitFor("the new row") { "Songshan School" in rowTexts(list(2)) }
    }

    /** J18: the device page's remove button, confirmed, takes the device out of the favourites. */
    @Test
    fun removeAFavourite() {
        storeFavourites("Songshan School")
        launch()
        openDevice("Songshan School")
        click(R.id.pm_top_bar_right_button)
        // The remove button opens a confirmation; its positive button is clicked inside the latest
        // dialog's decor view.
        click(R.id.positive_btn, ShadowDialog.getLatestDialog().window!!.decorView)
        waitFor("the removal") { storedNames().isEmpty() }
        activity.onBackPressed()
        click(R.id.pm_bottom_bar_favorite_list)
        waitFor("the list without it") { "Songshan School" !in rowTexts(list(2)) }
    }

    /** J19: one marker per favourite; a tap on one opens its device page. */
    @Test
    fun favouritesMap() {
        storeFavourites("Da'an Park", "Songshan School")
        launch()
        click(R.id.pm_bottom_bar_favorite_map)
        var map: GoogleMap? = null
        (page(3) as SupportMapFragment).getMapAsync { map = it }
        @Suppress("UNCHECKED_CAST")
        val markers = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }
        waitFor("the markers") { map != null && (markers.get(map) as List<Marker>).map { it.title }.sorted() == listOf("Da'an Park", "Songshan School") }

        // The view with id 1 inside the map page gives the window offset that is added to the
        // projected point.
        val mapView = page(3)!!.requireView().findViewById<View>(1)
        val at = IntArray(2).also { mapView.getLocationInWindow(it) }
        // Songshan School's coordinates (25.05, 121.56) are turned into screen pixels by the map's
        // projection, then shifted by the view's window position and 5 px up.
        val point = map!!.projection.toScreenLocation(LatLng(25.05, 121.56))
        val now = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same time and place make a tap; idle() then runs the queued work
        // that opens the device page.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + point.x.toFloat(), at[1] + point.y - 5f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(currentPage is HistoryFragment)
        assertEquals("Songshan School", title())
    }
}
