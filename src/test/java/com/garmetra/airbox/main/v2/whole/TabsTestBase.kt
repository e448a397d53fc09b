package com.garmetra.airbox.main.v2.whole

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.garmetra.airbox.AppStart
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.widget.viewPager.CustomFragmentAdapter
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.StandInCloud

/**
 * The app started as a user would, with the stand-in cloud serving its air boxes and the phone
 * (a tall one, which shows every row) near Da'an Park (25.04, 121.53) with the location
 * permission granted.
 */
@Config(qualifiers = "w360dp-h1600dp")
abstract class TabsTestBase {
    protected val cloud: StandInCloud = StandInCloud.shared
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val pager: CustomViewPager get() = activity.findViewById(R.id.pm_main_view_pager)

    @Before
    fun placePhone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.04; longitude = 121.53; time = System.currentTimeMillis()
        })
    }

    @After
    fun closeApp() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        GreenHook.release()
        KeyStoreUtils.getInstance(app).deleteUserData() // the key store outlives the test's app
    }

    protected fun launch() {
        controller = AppStart.launch()
    }

    /** Runs the main looper, with the cloud and the worker threads, until done() holds (10 s at most). */
    protected fun waitFor(what: String, done: () -> Boolean) = AppStart.waitFor(what, done = done)

    protected fun page(index: Int): Fragment? = (pager.adapter as CustomFragmentAdapter).getFragment(index)

    protected val currentPage: Fragment? get() = page(pager.currentItem)

    protected fun title(): String = activity.findViewById<android.widget.TextView>(R.id.pm_top_bar_title).text.toString()

    protected fun click(id: Int, root: View = activity.window.decorView) {
        root.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the rows the list shows, in order. */
    protected fun rowTexts(list: RecyclerView, id: Int = R.id.pm_device_location_txt): List<String> =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<android.widget.TextView>(id) }
            .filter { it.isShown }.map { it.text.toString() }
}
