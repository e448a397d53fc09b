/*
 * Robolectric test of the first screen, laid out natively on a 360x640 dp xhdpi screen. Before
 * launching, it grants fine location, enables GPS and sets a last known fix, so the list can be
 * ordered by distance from that point. It then waits until at least three box names show in the
 * device list and checks the first three. shownTexts walks the view tree depth first and collects
 * the visible, non-empty texts.
 */
package com.garmetra.airbox

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * J1: the app starts on the all-devices tab with the stand-in cloud's boxes, nearest first. Run
 * with -Dairbox.screenshot=FILE it also writes the screen to FILE (PNG) and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    @Test
    fun startListsTheCloudBoxesNearestFirst() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permission, the enabled GPS provider and the last known fix are all set before
        // launch, so they are in place when the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the phone stands in Ximending, beside Zhongshan Hall
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.043; longitude = 121.507; time = System.currentTimeMillis()
        })

        val activity = AppStart.launch().get()
        val pager = activity.findViewById<CustomViewPager>(R.id.pm_main_view_pager)
        val list = pager.findViewById<RecyclerView>(R.id.pm_device_recycle_list)
        val names = { shownTexts(list, R.id.pm_device_location_txt) }
        // Polls with the looper running because the boxes arrive asynchronously; AppStart's
        // 10-second default limit applies.
        AppStart.waitFor("the boxes") { names().size >= 3 }
        assertEquals(0, pager.currentItem)
        // Only the first three names are checked, in the order shown, so further boxes lower in
        // the list do not affect the result.
        assertEquals(listOf("Zhongshan Hall", "Wanhua Station", "Riverside Park"), names().take(3))

        // When the property is unset or empty, no screenshot is taken.
        System.getProperty("airbox.screenshot")?.takeIf { it.isNotEmpty() }?.let { path ->
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // Creates the file's parent directories if needed; PNG ignores the quality argument of
            // 100.
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot (${screen.width}x${screen.height}): $path")
            println("Texts shown:")
            shownTexts(screen).forEach { println("  $it") }
        }
    }

    /** The non-empty texts of the shown TextViews under [view] (with the id [id], if given), in order. */
    private fun shownTexts(view: View, id: Int = View.NO_ID): List<String> = when {
        // A hidden view is skipped together with its whole subtree.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it), id) }
        // With View.NO_ID as the filter, the text of every shown TextView is collected.
        view is TextView && (id == View.NO_ID || view.id == id) && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
