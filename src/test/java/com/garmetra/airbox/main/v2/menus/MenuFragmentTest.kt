/*
 * Robolectric tests that open the menu in a launched app and check which rows it lists, which page
 * or dialog each row opens, and what each page stores. open pairs a row tap with the top bar's
 * back tap, so several pages can be checked one after another from the same menu. Results are read
 * back from SPMaker, PM25Helper, KeyStoreUtils or the life service's data. Requests recorded by
 * the cloud are counted to tell a new query apart from a cached list.
 */
package com.garmetra.airbox.main.v2.menus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.R
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.addnew.AddFragment
import com.garmetra.airbox.main.v2.device.hitsory_v2.HistoryV2Fragment
import com.garmetra.airbox.main.v2.info.InfoFragment
import com.garmetra.airbox.main.v2.push.PushFragment
import com.garmetra.airbox.main.v2.standard.StandardFragment
import com.garmetra.airbox.main.v2.unit.UnitFragment
import com.garmetra.airbox.main.v2.userlogin.UserLoginFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.whole.list.WholeListFragment
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInAirCloud
import kotlin.math.abs

/** J5 the menu (opened from a tab's top bar) and the pages it opens: J34-J38. */
@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest : AppPagesTest() {

    /** Taps the row and gives the page it opened, then goes back to the menu. */
    private fun open(label: Int): Fragment {
        // The page is taken before the back tap, because afterwards currentPage is the menu again.
        // The assertion then checks that back returns to the menu and not elsewhere.
        openRow(label)
        val page = currentPage
        click(R.id.pm_top_bar_left_button)
        assertTrue(currentPage is MenuFragment)
        return page
    }

    /**
     * Turns string resource ids into the texts the rows show, in the order given, for comparison
     * with menuLabels.
     */
    private fun labels(vararg ids: Int) = ids.map { activity.getString(it) }

    private fun layOut(view: View) {
        // Exact specs of 1080 by 20000 pixels give the list enough height to lay out every row as
        // a child, so none is left out.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 20000)
    }

    /**
     * Gives the resource id the drawable was created from, so a check mark is compared by id
     * rather than by pixels.
     */
    private fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * instantiateItem for index 0 gives the all-devices list fragment, and a null wholeList counts
     * as no devices.
     */
    private val shownDevices get() = (pager.adapter!!.instantiateItem(pager, 0) as WholeListFragment).presenter!!.wholeList.orEmpty()

    @Test
    fun loggedOutMenuOpensEachPage() {
        launch()
        openMenu()
        // Logged out, the menu has six rows, with neither My device nor logout among them.
        assertEquals(labels(R.string.pm_filter_title, R.string.pm_aqi_index, R.string.pm_unit_title, R.string.pm_push_title,
            R.string.m_add_device, R.string.m_info), menuLabels())
        assertTrue(open(R.string.pm_aqi_index) is StandardFragment)
        assertTrue(open(R.string.pm_unit_title) is UnitFragment)
        assertTrue(open(R.string.pm_push_title) is PushFragment)
        assertTrue(open(R.string.m_add_device) is UserLoginFragment)
        assertTrue(open(R.string.m_info) is InfoFragment)
        openRow(R.string.pm_filter_title)
        // The filter row opens a dialog tagged filter instead of pushing a page.
        assertTrue(dialog("filter") != null)
    }

    /** The menu and the pages it opens show a back button that stands out from the top bar. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pushedPagesShowABackButton() {
        launch()
        // The top bar's background colour, painted behind the back button's picture before its
        // pixels are compared.
        val bar = ContextCompat.getColor(activity, R.color.top_bar_bg)
        fun assertBackShows() {
            val back = activity.findViewById<ImageView>(R.id.pm_top_bar_left_button)
            assertEquals(View.VISIBLE, back.visibility)
            // drawn on the bar, a quarter of the button's picture at least differs from it clearly
            val drawable = back.drawable
            val picture = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            // Filling the canvas with the bar colour first means transparent parts of the icon
            // count as matching the bar.
            Canvas(picture).apply { drawColor(bar); drawable.setBounds(0, 0, width, height); drawable.draw(this) }
            val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
            // A pixel differs when any channel, shifted out of bits 16, 8 or 0, is more than 64
            // from the bar's channel. For example, 255 against a bar value of 100 is 155 apart and
            // counts.
            val differing = pixels.count { pixel -> listOf(16, 8, 0).any { abs((pixel shr it and 255) - (bar shr it and 255)) > 64 } } // red, green, blue
            // Strictly more than a quarter must differ: with 100 pixels, at least 26.
            assertTrue(differing * 4 > pixels.size)
        }
        openMenu()
        assertBackShows()
        // Each page is checked and then left with back, so the next row is tapped in the menu
        // again.
        for (page in intArrayOf(R.string.pm_aqi_index, R.string.pm_unit_title, R.string.pm_push_title)) {
            openRow(page)
            assertBackShows()
            click(R.id.pm_top_bar_left_button)
        }
    }

    @Test
    fun operatorWithAV2BoxGetsMyDeviceAndLogout() {
        account("olga.operator@example.com", "password-5")
        // The account is saved as logged in with the operator role before launch, so the app
        // starts with that user.
        KeyStoreUtils.getInstance(app).apply { saveAccount("olga.operator@example.com", "password-5"); setLogin(true); userRole = "operator" }
        launch()
        // A device row is inserted after launch. The expected labels then begin with My device and
        // end with logout.
        activity.getLifeService()!!.insert(DatabaseData().apply { mac = "74DA38000001"; strDUID = "v2box"; strModelName = "AI-2002W" })
        openMenu()
        assertEquals(labels(R.string.pm_my_device, R.string.pm_filter_title, R.string.pm_aqi_index, R.string.pm_unit_title,
            R.string.pm_push_title, R.string.m_add_device, R.string.m_info, R.string.user_logout), menuLabels())
        // Each row opens its own page (they were shifted by one with a V2 box, gaps §10 #12).
        assertTrue(open(R.string.pm_my_device) is HistoryV2Fragment)
        assertTrue(open(R.string.pm_aqi_index) is StandardFragment)
        assertTrue(open(R.string.m_add_device) is AddFragment)
        assertTrue(open(R.string.m_info) is InfoFragment)
    }

    @Test
    fun filterDialogNarrowsTheListAndQueriesAgainForOffline() {
        launch()
        // Waits for the cloud's first answer to fill the list, and checks LASS devices are there
        // before any filter is applied.
        waitFor("the devices") { shownDevices.isNotEmpty() }
        assertTrue(shownDevices.any { it.odm == "lass" })
        fun filterRows(): List<View> {
            openMenu()
            openRow(R.string.pm_filter_title)
            val list = dialog("filter")!!.findViewById<RecyclerView>(R.id.pm_filter_recycle_list)
            layOut(list)
            // Each row's check layout is the tap target. layOut runs first so all six rows exist
            // as children.
            return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.pm_filter_check_layout) }
        }
        // rows: select all, garmetra, lass, taiwan.epa, adf, offline
        click(filterRows()[2])
        // After tapping the lass row and confirming, the stored flags follow the row order, with
        // only garmetra and taiwan.epa left on.
        clickOk("filter")
        assertEquals(listOf(false, true, false, true, false, false), SPMaker.getInstance().getFilterData().getList()!!.map { it.isFilterEnable })
        // Kept as a reference so a replaced answer can be told apart by identity.
        val cached = activity.getLifeService()!!.airBoxData
        click(R.id.pm_top_bar_left_button)
        // the tab, shown again, queries the cloud: no other query is sent until that one is answered
        waitFor("the list without LASS") { activity.getLifeService()!!.airBoxData !== cached && shownDevices.isNotEmpty() && shownDevices.none { it.odm == "lass" } }

        // Counted before the change, so the next wait only sees requests made after select all.
        val queries = cloud.requests.count { it == "/query/outdoor" }
        // Row 0 is select all, which turns every flag on, including adf and offline.
        click(filterRows()[0])
        clickOk("filter")
        assertTrue(SPMaker.getInstance().getFilterData().getList()!!.all { it.isFilterEnable })
        assertTrue(PM25Helper.checkAdf())
        click(R.id.pm_top_bar_left_button)
        waitFor("a new query") { cloud.requests.count { it == "/query/outdoor" } > queries }
        // The box 74DA38A10003 is expected in the list only after the new query has been answered.
        waitFor("the offline box") { shownDevices.any { it.deviceID == "74DA38A10003" } }
    }

    /** The all-devices tab's level table, AQI then the default levels; at 360 dp each cell's text shows whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1600dp")
    fun standardSwitchesTheLevelTable() {
        launch()
        fun levelTable(): String {
            // The back button on the all-devices tab opens the level table dialog. Cancel closes
            // it, so the next call can open it again.
            click(R.id.pm_top_bar_left_button)
            val table = dialog("all.info")!!
            assertTextsWhole(table.findViewById(R.id.pm_level_info_recycle_list))
            val title = table.findViewById<TextView>(R.id.pm_all_info_title_tv).text.toString()
            click(table.findViewById<View>(R.id.pm_dialog_cancel_button))
            return title
        }
        // The AQI table is the one shown before any change of standard.
        assertEquals(activity.getString(R.string.pm_aqi), levelTable())
        openMenu()
        openRow(R.string.pm_aqi_index)
        click(R.id.pm25_default_rt)
        // Tapping the default row stores standard 0 and marks its check box as on.
        assertEquals(0, PM25Helper.getCurrentStandard())
        assertEquals(R.drawable.check_on, drawableId(activity.findViewById(R.id.pm25_default_check_box_iv)))
        // Two back taps: the first goes from the standard page to the menu, the second from the
        // menu to the tab.
        click(R.id.pm_top_bar_left_button)
        click(R.id.pm_top_bar_left_button)
        assertEquals(activity.getString(R.string.pm_aqi_default), levelTable())
    }

    @Test
    fun unitIsStoredAndReadBack() {
        launch()
        openMenu()
        openRow(R.string.pm_unit_title)
        click(R.id.pm_10_check_box_root)
        click(R.id.pm_10_check_box_root) // the selected box stays selected (it used to toggle, gaps §10 #47)
        // Unit 1 follows the PM10 box, and the second tap on it keeps the value at 1.
        assertEquals(1, PM25Helper.getCurrentUnitSetting())
        click(R.id.pm_top_bar_left_button)
        openRow(R.string.pm_unit_title)
        // Raw drawable resource ids, compared with what each check box was created from after the
        // page is reopened.
        assertEquals(2131231061, drawableId(activity.findViewById(R.id.pm_10_check_box)))
        assertEquals(2131231060, drawableId(activity.findViewById(R.id.pm_25_check_box)))
    }

    @Test
    fun pushSwitchIsStoredAndThresholdsReachTheAirCloud() {
        // The shared air cloud keeps push settings by MAC, and they are read back below.
        val airCloud = StandInAirCloud.shared
        launch()
        // Kitchen starts unregistered (nPushRegister 0), while Bedroom already carries thresholds
        // of 10 and 20.
        activity.getLifeService()!!.insert(DatabaseData().apply { mac = "74DA38C30001"; strDUID = "kitchen"; strName = "Kitchen"; nPushRegister = 0 })
        activity.getLifeService()!!.insert(DatabaseData().apply { mac = "74DA38C30002"; strDUID = "bedroom"; strName = "Bedroom"; temperatureMin = "10"; temperatureMax = "20" })
        openMenu()
        openRow(R.string.pm_push_title)
        // Push starts enabled, and the switch turns the stored flag off.
        assertTrue(PM25Helper.checkPushEnable())
        click(R.id.pm_push_switch)
        assertFalse(PM25Helper.checkPushEnable())

        // findViewById returns the first match under the list container, which is the Kitchen row,
        // as the next line asserts.
        val row = activity.findViewById<View>(R.id.pm_push_device_list)
        assertEquals("Kitchen", row.findViewById<TextView>(R.id.pm_push_device_name).text.toString())
        row.findViewById<EditText>(R.id.pm_push_t_down).setText("18")
        row.findViewById<EditText>(R.id.pm_push_t_up).setText("30")
        click(row.findViewById(R.id.pm_push_device_switch))
        // The device switch sends the thresholds typed into its row. The wait lasts until the
        // cloud holds a setting for that MAC.
        waitFor("the push setting") { airCloud.pushSettingOf("74DA38C30001") != null }
        val setting = airCloud.pushSettingOf("74DA38C30001")!!
        assertEquals("18", setting["t_down"].asString)
        assertEquals("30", setting["t_up"].asString)
        // The database row is updated as well: registered as 1, with the new lower threshold.
        val stored = activity.getLifeService()!!.database.first { it.strDUID == "kitchen" }
        assertEquals(1, stored.nPushRegister)
        assertEquals("18", stored.temperatureMin)

        // Left and opened again, each row shows its own device's thresholds.
        click(R.id.pm_top_bar_left_button)
        openRow(R.string.pm_push_title)
        val rows = activity.findViewById<LinearLayout>(R.id.pm_push_device_list)
        // Each row joins its name, lower and upper threshold with spaces, so a threshold shown on
        // the wrong device would fail the comparison.
        assertEquals(listOf("Kitchen 18 30", "Bedroom 10 20"), (0 until rows.childCount).map { rows.getChildAt(it) }.map { row ->
            listOf(R.id.pm_push_device_name, R.id.pm_push_t_down, R.id.pm_push_t_up).joinToString(" ") { row.findViewById<TextView>(it).text }
        })
    }

    @Test
    fun infoShowsVersionPrivacyAndStatement() {
        launch()
        openMenu()
        openRow(R.string.m_info)
        assertEquals("2.1.30", activity.findViewById<TextView>(R.id.pm_info_page_txt_app_version).text.toString())
        click(R.id.pm_info_page_lay_privacy)
        // Privacy and statement each open a dialog with the same onlyMessage tag, told apart by
        // its title.
        assertEquals(activity.getString(R.string.privacy_title), dialog("onlyMessage")!!.findViewById<TextView>(R.id.pm_dialog_title).text.toString())
        clickOk("onlyMessage")
        // After OK the dialog no longer shows, so the tag is free when the statement opens.
        assertTrue(dialog("onlyMessage") == null)
        click(R.id.pm_info_page_lay_statement)
        assertEquals(activity.getString(R.string.statement_txt), dialog("onlyMessage")!!.findViewById<TextView>(R.id.pm_dialog_title).text.toString())
    }
}
