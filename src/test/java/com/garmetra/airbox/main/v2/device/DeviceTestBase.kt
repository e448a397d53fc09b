package com.garmetra.airbox.main.v2.device

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.AppStart
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.whole.TabsTestBase
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import standin.StandInAirBox

/**
 * The app started with the stand-in clouds, and Da'an Park (74DA38A10001) played by a stand-in
 * AirBox on the LAN, which the user added before (a DB row with its address and password).
 */
abstract class DeviceTestBase : TabsTestBase() {
    /** How often the device takes a new reading. */
    protected open val readingMillis = 1000L
    protected val box by lazy { StandInAirBox(MAC, "Da'an Park", password = "secret", readingMillis = readingMillis).useForSearch() }
    protected val service: LifeService get() = activity.getLifeService()!!

    @Before
    fun startBox() {
        box.webPort
    }

    @After
    fun stopBox() = box.stop()

    /** Launches the app with the device already in its DB (own device, logged out; added while it uploaded, or not). */
    protected fun launchWithDevice(model: String = "AirBox", password: String = "secret", user: String = "admin", uploads: Boolean = true): DatabaseData {
        val row = DatabaseData().apply {
            strDUID = MAC; mac = MAC; strUsername = user; strPassword = password; strName = "Da'an Park"
            strModelName = model; strIPAddr = "127.0.0.1"; nWebPort = box.webPort
            strLatitude = "25.033"; strLongitude = "121.535"; odm = "garmetra"; status = "online"
            if (!uploads) upgradeEnable = 0
        }
        box.state.getAsJsonObject("basic").addProperty("uploaddata.enable", if (uploads) 1 else 0)
        val service = Robolectric.setupService(LifeService::class.java)
        service.insert(row)
        controller = AppStart.launch(service)
        return row
    }

    /** Opens the device's page (its history, unless it uploads nothing) from the favourites tab, as a user taps it. */
    protected fun openFromFavourites(page: Class<out Fragment> = HistoryFragment::class.java) {
        click(R.id.pm_bottom_bar_favorite_list)
        val list = { page(2)!!.requireView().findViewById<RecyclerView>(R.id.pm_device_recycle_list) }
        // the row shows the cloud's readings once they are merged into it; tap until the page opens
        waitFor("the device page") {
            val row = rowTexts(list()).indexOf("Da'an Park")
            if (row >= 0 && text(R.id.pm_device_pm_value_txt, list().getChildAt(row)) != "0") {
                click(R.id.pm_device_item_lay_background, list().getChildAt(row))
            }
            page.isInstance(currentPage)
        }
    }

    /** Launches with the device, opens its settings page and waits for the page's own login (the device's firmware version shows). */
    protected fun openSettingsOfOwnDevice() {
        box.state.getAsJsonObject("basic").addProperty("fwversion", "2.1.31") // newer than the cloud knows
        launchWithDevice()
        openFromFavourites()
        click(R.id.pm_top_bar_right_button)
        waitFor("the firmware version") { text(R.id.pm_setting_fw_txt) == "2.1.31" }
    }

    /** Like waitFor, for jobs that wait on the device's 5-s status poll. */
    protected fun waitLong(what: String, done: () -> Boolean) = AppStart.waitFor(what, 20_000, done)

    /** The dialog shown under this tag. */
    protected fun dialog(tag: String): Dialog {
        waitFor("the dialog $tag") { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as CustomDialogFragment).dialog!!
    }

    /** Types into the dialog's field, if any, and taps its positive button. */
    protected fun confirm(tag: String, field: Int = 0, input: String = "") {
        val dialog = dialog(tag)
        if (field != 0) dialog.findViewById<EditText>(field).setText(input)
        dialog.findViewById<View>(R.id.positive_btn).performClick()
        AppStart.idle()
    }

    protected fun text(id: Int, root: View = activity.window.decorView) =
        root.findViewById<TextView>(id).text.toString()

    /** The envelopes the device got with this "cmd" id whose payload has this section. */
    protected fun sent(cmdId: String, section: String) = box.commands.filter { envelope ->
        val cmd = envelope.getAsJsonArray("cmd")
        cmd.any { it.asJsonObject.get("id")?.asString == cmdId } && cmd.any { it.asJsonObject.has(section) }
    }

    companion object {
        const val MAC = "74DA38A10001"
    }
}
