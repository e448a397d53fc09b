package com.garmetra.airbox

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import standin.StandInCloud

/**
 * The app launched through MainActivity against the stand-in cloud (AppStart), and closed after the
 * test, logged out.
 */
abstract class AppTestBase {
    protected val cloud: StandInCloud = StandInCloud.shared
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val pager: CustomViewPager get() = activity.findViewById(R.id.pm_main_view_pager)

    protected fun launch() {
        controller = AppStart.launch()
    }

    /** Runs the main looper, with the cloud and the worker threads, until done() holds (10 s at most). */
    protected fun waitFor(what: String, done: () -> Boolean) = AppStart.waitFor(what, done = done)

    /**
     * Each text shown under [root] (some at least) is laid out whole: every line but the last ends at
     * a space, so no word or range is broken across lines (needs @GraphicsMode(NATIVE) to measure).
     */
    protected fun assertTextsWhole(root: View) {
        fun texts(view: View): List<TextView> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotEmpty() -> listOf(view)
            else -> emptyList()
        }
        val shown = texts(root)
        assertTrue(shown.isNotEmpty())
        for (view in shown) {
            val layout = view.layout
            val lines = (0 until layout.lineCount).map { layout.text.substring(layout.getLineStart(it), layout.getLineEnd(it)) }
            assertTrue("broken: $lines", lines.dropLast(1).all { it.last().isWhitespace() })
        }
    }

    protected fun logOut() = KeyStoreUtils.getInstance(app).run { deleteUserData(); unRemeberPass() }

    @After
    fun closeApp() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        GreenHook.release()
        logOut()
    }
}
