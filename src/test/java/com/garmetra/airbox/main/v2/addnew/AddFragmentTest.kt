/*
 * Drives the add-device pages end to end. An account logs in from the menu, then the tests add
 * devices found by LAN search, typed in by MAC, read from a QR code, or set up over Wi-Fi AP mode,
 * against StandInAirBox, ApModeAirBox and ProvisioningDevice. The private helpers act on the step
 * the AddFragment flipper currently shows, falling back to the activity for views outside it.
 * Results are read back from toasts, dialogs, the favourites list and the devices' own state.
 * Every test that starts a device stops it in a finally block, so a failed assertion does not
 * leave it running.
 */
package com.garmetra.airbox.main.v2.addnew

import android.app.AlertDialog
import android.hardware.Camera
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.AppStart
import com.garmetra.airbox.R
import com.garmetra.airbox.main.apmode.page.APMode_ChangeDefaultPage
import com.garmetra.airbox.main.apmode.page.APMode_ResultPage
import com.garmetra.airbox.main.apmode.page.ChangeDefaultPage
import com.garmetra.airbox.main.apmode.page.InputMacLastDigitPage
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.favorite.list.FavoriteListFragment
import com.garmetra.airbox.main.v2.menus.AppPagesTest
import com.garmetra.airbox.main.v2.userlogin.UserLoginFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewAdapter
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.normerel.cloud.tsc.user.data.UserGetData
import com.normerel.etx.handle.api.Safety
import com.ns.greg.library.qr_codec.camera.CameraManager
import com.ns.greg.library.qr_codec.camera.open.OpenCamera
import com.ns.greg.library.qr_codec.capture.CaptureFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import standin.ApModeAirBox
import standin.Network
import standin.ProvisioningDevice
import standin.StandInAirBox
import java.net.ServerSocket

/** J27-J33: the add-device pages, from the menu's "Add device" row, against the stand-in devices. */
@RunWith(RobolectricTestRunner::class)
class AddFragmentTest : AppPagesTest() {
    /**
     * Valid only once the add page is open; the cast throws on any other page.
     */
    private val add get() = currentPage as AddFragment
    /**
     * The flipper's current child, which is the step the user now sees.
     */
    private val shownPage: View get() = add.flipper!!.currentView

    /**
     * Searches the shown step first, then the whole activity for views outside it, such as the top
     * bar.
     */
    private fun tap(id: Int) = click(shownPage.findViewById<View>(id) ?: activity.findViewById(id))

    private fun type(id: Int, text: String) = shownPage.findViewById<EditText>(id).setText(text)

    /**
     * The top bar's right button moves each step forward.
     */
    private fun next() = click(R.id.pm_top_bar_right_button)

    /** Waits longer than waitFor: AP-mode set-ups wait on the device for seconds. */
    private fun waitForDevice(what: String, done: () -> Boolean) = AppStart.waitFor(what, 40_000, done)

    /** An operator logs in from the menu's "Add device" row and goes on to the add page. */
    private fun openAddPage(user: String, profile: String = "", beforeMenu: () -> Unit = {}) {
        // The account exists before launch so the login below can succeed. beforeMenu runs after
        // launch, with the activity up.
        account(user, "password-1", profile)
        launch()
        beforeMenu()
        openMenu()
        openRow(R.string.m_add_device)
        // The menu row opens the login page first, and the add page follows a successful login.
        val login = (currentPage as UserLoginFragment).flipper!!.currentView
        login.findViewById<EditText>(R.id.user_name_edit).setText(user)
        login.findViewById<EditText>(R.id.user_password_edit).setText("password-1")
        click(login.findViewById<View>(R.id.user_login_button))
        waitFor("the add page") { currentPage is AddFragment }
    }

    /** The phone is on the device's hotspot, whose gateway is the device. */
    private fun joinHotspot(ssid: String) {
        val wifi = app.getSystemService(WifiManager::class.java)
        wifi.isWifiEnabled = true
        // The SSID carries the device's MAC; the test later types its last two digits.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })
    }

    /**
     * Rows of the LAN search list on the flipper's first child, whichever step currently shows.
     */
    private fun lanRows(): List<View> = add.flipper!!.getChildAt(0).findViewById<LinearLayout>(R.id.m_add_dev_lay_search_item)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun name(row: View) = row.findViewById<TextView>(R.id.m_add_dev_search_txt_name).text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Sets a new name and password on the change-default page and waits for the favourites tab. */
    private fun changeDefaults(name: String, password: String) {
        assertTrue(shownPage is ChangeDefaultPage)
        type(R.id.m_change_default_edt_name, name)
        type(R.id.m_change_default_edt_new_password, password)
        type(R.id.m_change_default_edt_confirm_password, password)
        next()
        waitFor("the favourites") { currentPage is FavoriteListFragment }
    }

    private fun favourites(): List<String?> {
        val list = currentPage.requireView().findViewById<RecyclerView>(R.id.pm_device_recycle_list)
        // Device IDs from the favourites adapter; a null entry maps to null.
        return (list.adapter as BaseRecyclerViewAdapter).collection.map { (it as DeviceDataSet?)?.deviceID }
    }

    /** The result page's message; null while another page shows. */
    private fun resultMessage() = (shownPage as? APMode_ResultPage)?.findViewById<TextView>(R.id.m_ap_mode_result_txt_message)?.text?.toString()

    private fun chooseNetwork(item: Int) {
        // The network list opens as an AlertDialog. Clicking an item and idling lets the next step
        // show.
        val networks = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(networks).clickOnItem(item)
        AppStart.idle()
    }

    @Test
    fun lanBoxesLogInAndGoToTheCloudProfile() {
        val kitchen = StandInAirBox("74DA38A10002", "Kitchen", model = "EW-7611PM")
        val garage = StandInAirBox("74DA38A10003", "Garage", model = "AirBox")
        val hall = StandInAirBox("74DA38A10004", "Hall", model = "EW-7611PM")
        kitchen.useForSearch(garage, hall)
        try {
            // The profile lists Hall as an own device, so Hall counts as already added.
            openAddPage("ops-lan@example.com", """{"Edigreen":[{"id":"74DA38A10004","own_device":1,"type":1}],"Sync_Edigreen":1}""") {
                // A device in the DB does not hide the boxes of a logged-in user (gaps §10 #18).
                activity.getLifeService()!!.insert(DatabaseData().apply { strDUID = "74DA38A1FFFF"; mac = "74DA38A1FFFF"; strUsername = "admin" })
            }
            // Only supported models are listed; the favourite Hall is already added.
            waitFor("the LAN boxes") { lanRows().map { name(it) } == listOf("Kitchen") }
            // Adds Hall by hand: the MAC is typed in lower case and is still recognised as already
            // added.
            tap(R.id.m_add_dev_lay_manually)
            type(R.id.m_manually_macaddr, "74da38a10004")
            type(R.id.m_manually_username, "admin")
            type(R.id.m_manually_password, "admin")
            next()
            assertEquals(activity.getString(R.string.m_already_add), toast())
            click(R.id.pm_top_bar_left_button)

            click(lanRows().single())
            // A wrong password first, which shows the incorrect-login toast and keeps the user on
            // the login step.
            type(R.id.m_login_password, "wrong")
            next()
            waitFor("the wrong password") { toast() == activity.getString(R.string.m_incorrect_login) }
            type(R.id.m_login_password, "admin")
            next()
            waitFor("the change-default page") { shownPage is ChangeDefaultPage }
            // The change-default page starts from the device's current name.
            assertEquals("Kitchen", shownPage.findViewById<EditText>(R.id.m_change_default_edt_name).text.toString())
            changeDefaults("Kitchen2", "n3w-pass")

            // J30: the device has its new name and password; J28: the device is a favourite in the profile.
            assertEquals("n3w-pass", kitchen.password)
            assertEquals("Kitchen2", kitchen.value("basic", "name")!!.asString)
            waitFor("the favourite") { favourites().contains("74DA38A10002") }
            var profile: UserGetData? = null
            // Reads the profile back through the user API. The callback comes later, so the wait
            // below polls profile.
            Safety.Plugin_2.userApi().getProperty { data, _, _ -> profile = data }
            waitFor("the profile") { profile != null }
            assertTrue(profile!!.userData!!.profile!!.contains("74DA38A10002"))
        } finally {
            listOf(kitchen, garage, hall).forEach { it.stop() }
        }
    }

    /** J28 with a device stored before and the query server out of reach: each row keeps its own device. */
    @Test
    fun manualAddWhileLoggedOutGoesToTheDatabase() {
        // The box's password is box-pw, so only that password logs in.
        val study = StandInAirBox("74DA38A10005", "AirBox", password = "box-pw", model = "EW-7611PM").useForSearch()
        try {
            cloud.queryDown = true
            // The service is set up and given a stored device before launch, so the app starts
            // with Hall already in its DB.
            val service = Robolectric.setupService(LifeService::class.java)
            service.insert(DatabaseData().apply { strDUID = "74DA38A10006"; mac = "74DA38A10006"; strUsername = "admin"; strName = "Hall" })
            controller = AppStart.launch(service)
            // Logged out, the menu asks for a login first; the add page itself stores to the DB.
            ChangePageHelper.addFragment(pager, AddFragment.newInstance(pager))
            AppStart.idle()
            tap(R.id.m_add_dev_lay_manually)
            // Eight hex digits are too short for a MAC of twelve, so next() is refused with the
            // length toast.
            type(R.id.m_manually_macaddr, "74da38a1")
            type(R.id.m_manually_username, "admin")
            type(R.id.m_manually_password, "box-pw")
            next()
            assertEquals(activity.getString(R.string.m_input_mac_len), toast())
            type(R.id.m_manually_macaddr, "74da38a10005")
            next()
            waitFor("the change-default page") { shownPage is ChangeDefaultPage }
            changeDefaults("Study", "study-pw")

            val stored = { activity.getLifeService()!!.database.filter { it.mac == "74DA38A10005" } }
            waitFor("the stored device") { stored().isNotEmpty() }
            val row = stored().single()
            // The stored row takes the new name and password, and a firmware version of 2.1.30.
            assertEquals(listOf("Study", "admin", "study-pw", "2.1.30"), listOf(row.strName, row.strUsername, row.strPassword, row.fWVersion))
            assertEquals("study-pw", study.password)
            waitFor("the favourite") { favourites().contains("74DA38A10005") }
            // Both rows keep a DUID that begins with their MAC, and adding Study leaves Hall's row
            // in place.
            assertEquals(setOf(listOf(true, "74DA38A10006", "Hall", "admin"), listOf(true, "74DA38A10005", "Study", "admin")),
                service.database.map { listOf(it.strDUID!!.startsWith(it.mac!!), it.mac, it.strName, it.strUsername) }.toSet())
        } finally {
            cloud.queryDown = false
            study.stop()
        }
    }

    @Test
    fun qrCodeOfAModelStartsItsSetUp() {
        // Registers a back-facing camera so the capture fragment has one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        openAddPage("ops-qr@example.com")
        // Kept in a local so the check below compares against the same fragment after the scan.
        val add = add
        tap(R.id.m_add_dev_qr_code)
        val capture = (currentPage as QRCodeFragment).childFragmentManager.fragments.single() as CaptureFragment
        // The camera is reached by reflection through the private fields cameraManager and
        // openCamera, so a frame can be fed to it.
        val manager = CaptureFragment::class.java.getDeclaredField("cameraManager").apply { isAccessible = true }.get(capture)
        val camera = (CameraManager::class.java.getDeclaredField("openCamera").apply { isAccessible = true }.get(manager) as OpenCamera).camera
        // A preview frame (NV21: the luminance plane first) showing a QR code made with zxing
        val size = camera.parameters.previewSize
        // The code is square, with the preview height as its side, so it fits in a frame whose
        // width is at least its height.
        val code = QRCodeWriter().encode("AI-1001W_V5", BarcodeFormat.QR_CODE, size.height, size.height)
        // NV21 takes width*height luminance bytes plus half as many again for chroma: a 640 by 480
        // preview gives 307200 + 153600 = 460800 bytes. A value of -1 is the brightest luminance.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        // Dark modules are written as 0 into the luminance plane, with row y starting at offset
        // y*width.
        for (y in 0 until size.height) for (x in 0 until size.height) if (code[x, y]) frame[y * size.width + x] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        // The scanned model returns to the add page, which opens the step that asks for the MAC's
        // last digits.
        click(R.id.qr_add_device)

        assertEquals(add, currentPage)
        assertEquals("AI-1001W_V5", (shownPage as InputMacLastDigitPage).provModel)
    }

    @Test
    fun apModeThroughTheDeviceWrongPasswordThenHiddenNetwork() {
        // Home needs a password. Lab has an empty password and is hidden.
        val device = ApModeAirBox("A1B2C3D4E5A7", listOf(Network("Home", "secret123"), Network("Lab", "", security = 0, hidden = true)))
        device.useForSearch()
        try {
            joinHotspot("PM2.5_A1B2C3D4E5A7")
            openAddPage("ops-ap@example.com")
            tap(R.id.m_add_dev_wifi)
            // Picks the model, then types the last two MAC digits of the hotspot's device.
            tap(R.id.item_model1001v5_lay)
            type(R.id.device_mac_digit, "a7")
            tap(R.id.confirm_mac_txt)
            assertTrue(shownPage.findViewById<View>(R.id.m_login_password).hasFocus()) // the keyboard opens on the password
            type(R.id.m_login_password, "admin")
            next()
            waitFor("the AP change-default page") { shownPage is APMode_ChangeDefaultPage }
            type(R.id.m_ap_mode_change_default_edt_name, "Balcony")
            type(R.id.m_ap_mode_change_default_edt_new_password, "balcony-1")
            type(R.id.m_ap_mode_change_default_edt_confirm_password, "balcony-1")
            next()
            waitFor("the networks") { ShadowAlertDialog.getLatestAlertDialog() != null }
            chooseNetwork(0)
            type(R.id.m_ap_mode_password_edt_password, "wrong-password")
            next()
            waitFor("the result") { shownPage is APMode_ResultPage }
            // A wrong Wi-Fi password ends on the result page with the password error, and the
            // device stays in AP mode.
            assertEquals(activity.getString(R.string.m_ap_mode_password_error), resultMessage())
            assertTrue(device.apMode)

            // Again, with the hidden network and a static address.
            next()
            chooseNetwork(1)
            // Choosing the hidden entry asks for its SSID, then for a static address.
            type(R.id.m_ap_mode_hidden_edt_ssid, "Lab")
            next()
            type(R.id.m_ap_mode_ip_edt_ipaddr, "192.168.8.20")
            type(R.id.m_ap_mode_ip_edt_mask, "255.255.255.0")
            type(R.id.m_ap_mode_ip_edt_gateway, "192.168.8.1")
            type(R.id.m_ap_mode_ip_edt_dns, "192.168.8.1")
            next()
            waitFor("the success") { resultMessage() == activity.getString(R.string.m_ap_mode_success) }
            // Leaving AP mode is awaited separately, because it can come after the success
            // message.
            waitFor("AP mode closed") { !device.apMode }
            assertEquals("Lab", device.joined!!.ssid)
            // The static IP typed above reaches the device's Wi-Fi settings under ip.static.ip.
            assertEquals("192.168.8.20", device.wifiSettings!!.get("ip.static.ip").asString)
            assertEquals(listOf("Balcony", "balcony-1"), listOf(device.value("basic", "name")!!.asString, device.password))
        } finally {
            device.stop()
        }
    }

    /** J33: no device answers on the socket at first; then one slow to answer, tried again; a wrong Wi-Fi password, then the right one. */
    @Test
    fun apModeOverTheProvisioningSocket() {
        val device = ProvisioningDevice("dev-v4", "A1B2C3D4E5F6", listOf(Network("Home", "secret123")))
        try {
            // Port 0 lets the OS pick a free port. The socket closes at once, and its number is
            // handed over through the system property, so nothing listens there yet.
            System.setProperty("airbox.provisioning.port", "${ServerSocket(0).use { it.localPort }}")
            joinHotspot("PM2.5_A1B2C3D4E5F6")
            openAddPage("ops-socket@example.com")
            tap(R.id.m_add_dev_wifi)
            tap(R.id.item_model1001v4_lay)
            type(R.id.device_mac_digit, "f6")
            tap(R.id.confirm_mac_txt)
            // Nothing answers, so the app reports that it cannot connect; waitForDevice allows 40
            // s for this.
            waitForDevice("the can't-connect message") { toast() == activity.getString(R.string.m_unable_connect) }

            // the device is slow to answer: the user goes back and tries again meanwhile
            device.useForProvisioning().answerMillis = 1000
            tap(R.id.confirm_mac_txt)
            // The user leaves after 500 ms, before the answer, so the first client is still
            // waiting when the retry starts.
            Thread.sleep(500)
            click(R.id.pm_top_bar_left_button)
            tap(R.id.item_model1001v4_lay)
            type(R.id.device_mac_digit, "f6")
            // Counts the toasts before the retry so the check below can tell whether the abandoned
            // client showed one.
            val toasts = ShadowToast.shownToastCount()
            tap(R.id.confirm_mac_txt)
            waitForDevice("the networks") { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals(toasts, ShadowToast.shownToastCount()) // only the client now in use ends the wait
            // Answers come at once again for the rest of the test.
            device.answerMillis = 0
            chooseNetwork(0)
            type(R.id.m_ap_mode_password_edt_password, "wrong-password")
            next()
            waitForDevice("the result") { shownPage is APMode_ResultPage }
            assertEquals(activity.getString(R.string.m_ap_mode_password_error), resultMessage())
            // Back to the network choice, this time with the right password.
            next()
            chooseNetwork(0)
            type(R.id.m_ap_mode_password_edt_password, "secret123")
            next()
            waitForDevice("the success") { resultMessage() == activity.getString(R.string.m_ap_mode_success) }
            waitFor("AP mode closed") { !device.apMode }
            assertEquals("Home", device.joined?.ssid)
        } finally {
            device.stop()
        }
    }
}
