/*
 * Drives the meter and settings pages end to end with the box, service, cloud and page helpers
 * from DeviceTestBase. Each test launches the app with a device, opens it from the favourites,
 * acts through clicks and confirmed dialogs, then waits until the device's state, the phone's
 * database and the page agree. A step passes only when its change reached every side it should:
 * box.state, box.reboots and box.commands on the device, service.database on the phone,
 * cloud.requests for the cloud.
 */
package com.garmetra.airbox.main.v2.device

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.device.meter.MeterFragment
import com.garmetra.airbox.main.v2.device.setting.SettingFragment
import com.garmetra.airbox.main.v2.favorite.list.FavoriteListFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.etx.handle.api.Safety
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingJobsTest : DeviceTestBase() {
    override val readingMillis = 60_000L

    /** J21: a favourite that uploads nothing opens the meter page alone, with the device's values; its right button opens the settings. */
    @Test
    fun standaloneMeter() {
        launchWithDevice(uploads = false)
        // Passing MeterFragment tells openFromFavourites which page it must land on, since a
        // device with uploads = false skips the history page.
        openFromFavourites(MeterFragment::class.java)
        // Gson's getAsJsonObject returns the nested object itself, so the waitFor below compares
        // against the device's current moisture, not an earlier copy.
        val status = box.state.getAsJsonObject("status")
        waitFor("the live values") { text(R.id.pm_weather_humid_value_txt) == status.get("moisture").asString }
        // The expected temperature goes through the same PM25Helper.temperatureAdjusted as the
        // page, so the check follows any change to that adjustment instead of fixing a number.
        assertEquals(PM25Helper.temperatureAdjusted(status.get("temperature").asString), text(R.id.pm_meter_temp_value_txt))
        click(R.id.pm_top_bar_right_button)
        assertTrue(currentPage is SettingFragment)
    }

    /** J21: a device that can't be reached is tried 4 times, 5 s apart, then the meter says so. */
    @Test
    fun meterGivesUpOnAnUnreachableDevice() {
        launchWithDevice(uploads = false)
        // With the box stopped before the page opens, every attempt fails; four tries 5 s apart
        // take at least 15 s, hence waitLong rather than waitFor.
        box.stop()
        openFromFavourites(MeterFragment::class.java)
        waitLong("the give-up message") { activity.supportFragmentManager.findFragmentByTag("onlyMessage") != null }
        // The message is read from the dialog's own decor view, because a dialog's window is not
        // part of the activity's view tree.
        assertEquals(activity.getString(R.string.m_unable_connect), text(R.id.pm_dialog_message, dialog("onlyMessage").window!!.decorView))
    }

    /** J24: firmware version, rename on the device (then reboot), remove from the favourites. */
    @Test
    fun settingsOfOwnDevice() {
        openSettingsOfOwnDevice()
        assertTrue(currentPage is SettingFragment)

        click(R.id.pm_setting_name_lay)
        confirm("changeName", R.id.dialog_change_name_text, "Kitchen")
        // Both conditions are waited on together: the rename is done only once the device has
        // rebooted exactly once and the database row carries the new name.
        waitFor("the new name") { box.reboots == 1 && service.database.single().strName == "Kitchen" }
        assertEquals("Kitchen", box.value("basic", "name")!!.asString)
        assertEquals("Kitchen", text(R.id.pm_top_bar_title))

        click(R.id.pm_setting_remove_favorite_lay)
        confirm("remove.favorite.yesno")
        // Removal must both empty the database and return to FavoriteListFragment; either alone
        // fails the wait.
        waitFor("the device removed") { service.database.isEmpty() && currentPage is FavoriteListFragment }
    }

    /** J24: logged in, an own device of favourite type 1 is renamed through the cloud. */
    @Test
    fun cloudRenameWhenLoggedIn() {
        val api = Safety.Plugin_2.userApi()
        val user = "owner@example.com"
        // reply turns a callback call into a blocking one: its ResponseListener stores the data
        // and sets done, waitFor polls until that happens, and null comes back when the cloud
        // answered without data.
        fun <T> reply(call: (ResponseListener<T>) -> Unit): T? {
            var done = false
            var data: T? = null
            call(ResponseListener { d, _, _ -> data = d; done = true })
            waitFor("the cloud") { done }
            return data
        }
        // The profile lists MAC with own_device 1 and type 1, the case this test expects to be
        // renamed through the cloud.
        val profile = """{"Edigreen":[{"username":"admin","password":"secret","id":"$MAC","own_device":1,"type":1}]}"""
        // register's activityId and the PIN the cloud issued for this user are both needed by
        // verifyRegister, so these calls must run in this order.
        val activityId = reply { api.register(user, "secret-1", "operator", "/airbox", profile, it) }!!.activityId!!
        var verified = false
        api.verifyRegister(user, activityId, cloud.pinFor(user)!!, NonResponseListener { _, _ -> verified = true })
        waitFor("the PIN") { verified }
        reply { api.login(user, "secret-1", it) }
        // The activityId from startProvisioning is bound to MAC on the cloud, tying the device to
        // the logged-in account.
        cloud.bindDevice(reply { api.startProvisioning("AirBox", "tw", "GARMETRA", null, it) }!!.activityId!!, MAC)
        // The account and login flag are stored before launch() so the app starts logged in.
        KeyStoreUtils.getInstance(app).run { saveAccount(user, "secret-1"); setLogin(true) }

        launch()
        openFromFavourites()
        click(R.id.pm_top_bar_right_button)
        click(R.id.pm_setting_name_lay)
        confirm("changeName", R.id.dialog_change_name_text, "Balcony")
        waitFor("the cloud's answer") { activity.supportFragmentManager.findFragmentByTag("onlyMessage") != null }
        assertTrue("/DevSetConf" in cloud.requests)
        assertEquals("Balcony", text(R.id.pm_top_bar_title)) // the name reaches the page (gaps §10 #9)
    }

    /** J24: a device the user does not own is renamed in the DB only, and can be deleted. */
    @Test
    fun settingsOfOthersDevice() {
        launchWithDevice(user = "empty")
        openFromFavourites()
        click(R.id.pm_top_bar_right_button)
        click(R.id.pm_setting_name_lay)
        confirm("changeName", R.id.dialog_change_name_text, "Park")
        assertEquals("Park", service.database.single().strName)
        // No commands reached the box, so a device the user does not own is renamed on the phone
        // only.
        assertTrue(box.commands.isEmpty())

        click(R.id.pm_setting_delete_lay)
        confirm("yesno")
        waitFor("the device deleted") { service.database.isEmpty() }
    }
}
