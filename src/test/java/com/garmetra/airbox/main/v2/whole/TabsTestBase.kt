/*
 * Base for tab tests. Before each test it grants both location permissions and gives an enabled
 * GPS provider a last known fix stamped with the current time. The helpers read pages from the
 * pager by index and tap views, draining the main looper after each tap. They also list the shown
 * texts of a RecyclerView's rows and return a SwipeRefreshLayout's private listener, so a refresh
 * can be started without a swipe.
 */
package com.garmetra.airbox.main.v2.whole

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmetra.airbox.AppTestBase
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.widget.viewPager.CustomFragmentAdapter
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app started as a user would, with the stand-in cloud serving its air boxes and the phone
 * (a tall one, which shows every row) near Da'an Park (25.04, 121.53) with the location
 * permission granted.
 */
@Config(qualifiers = "w360dp-h1600dp")
abstract class TabsTestBase : AppTestBase() {
    @Before
    fun placePhone() {
        // Both fine and coarse permissions are granted, so the app can reach the location without
        // a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.04; longitude = 121.53; time = System.currentTimeMillis()
        })
    }

    /**
     * Null when the adapter has not created a fragment for that index.
     */
    protected fun page(index: Int): Fragment? = (pager.adapter as CustomFragmentAdapter).getFragment(index)

    protected val currentPage: Fragment? get() = page(pager.currentItem)

    protected fun title(): String = activity.findViewById<android.widget.TextView>(R.id.pm_top_bar_title).text.toString()

    protected fun click(id: Int, root: View = activity.window.decorView) {
        root.findViewById<View>(id).performClick()
        // Draining the main looper after the click lets the work the click posted run before the
        // test checks its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the rows the list shows, in order. */
    protected fun rowTexts(list: RecyclerView, id: Int = R.id.pm_device_location_txt): List<String> =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<android.widget.TextView>(id) }
            .filter { it.isShown }.map { it.text.toString() }

    /**
     * mListener is private, so reflection reads it, and the cast fails if no listener has been
     * set. The returned listener's onRefresh can be called directly.
     */
    protected fun refreshListener(refresh: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
}
