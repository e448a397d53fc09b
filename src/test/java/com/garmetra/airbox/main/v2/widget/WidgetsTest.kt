/*
 * Drives three ripple widgets and a numeric wheel adapter inside a bare Robolectric activity. The
 * ripple test sends a down and an up touch to each view, checks that no click fires at once, then
 * advances the main looper one second and expects exactly one click. The adapter test builds the
 * range 5 to 9 with a two-digit format and reads the item count, item views by index and the
 * highlighted current view.
 */
package com.garmetra.airbox.main.v2.widget

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garmetra.airbox.main.v2.widget.ripple.RippleButton
import com.garmetra.airbox.main.v2.widget.ripple.RippleImgButton
import com.garmetra.airbox.main.v2.widget.ripple.RippleLinLayout
import com.garmetra.airbox.main.v2.widget.wheelview.adapter.NumericalWheelAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The widgets nothing in the tree uses yet (issue 8): ripple views and wheel adapters. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * Robolectric runs the activity through its setup lifecycle, so views built on it get a
     * Context and a window to dispatch touches through.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Both events use time 0 and the point (50, 30), which lies inside the 200 by 80 bounds each
     * view is laid out to, so the release lands within the view.
     */
    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, 30f, 0))

    @Test
    fun rippleViewsClickWhenPressedAndReleased() {
        val parent = FrameLayout(activity)
        activity.setContentView(parent)
        for (view in listOf(RippleButton(activity), RippleImgButton(activity), RippleLinLayout(activity))) {
            var clicks = 0
            view.isFocusableInTouchMode = true
            view.setOnClickListener { clicks++ }
            parent.addView(view)
            view.layout(0, 0, 200, 80)
            touch(view, MotionEvent.ACTION_DOWN)
            touch(view, MotionEvent.ACTION_UP)
            // A count of zero right after ACTION_UP shows that the listener is not called during
            // the touch itself.
            assertEquals(0, clicks)
            // the click comes when the ripple has spread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(view.javaClass.simpleName, 1, clicks)
        }
    }

    @Test
    fun wheelAdapterGivesItsItemsAndTheirViews() {
        val parent = FrameLayout(activity)
        // The range 5 to 9 gives five items; index 2 maps to 5 + 2 = 7, which %02d formats as 07,
        // and index 5 is past the end, so getItemView returns null.
        val adapter = NumericalWheelAdapter(activity, 5, 9, "%02d")
        assertEquals(5, adapter.itemsCount)
        assertEquals("07", (adapter.getItemView(2, null, parent) as TextView).text)
        assertNull(adapter.getItemView(5, null, parent))
        val current = adapter.getCurrentItemView(0, null, parent) as TextView
        assertEquals("05", current.text)
        assertEquals(Color.RED, current.currentTextColor)
    }
}
