/*
 * Makes RecyclerView smooth scrolls run at a fixed speed per pixel scaled by screen density. The
 * context comes from the RecyclerView because the manager is built without one.
 */
package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

open class CustomLinearLayoutManager protected constructor() : LinearLayoutManager(null) {
    private lateinit var context: Context
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        context = recyclerView.context
        val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return this@CustomLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            // Returns milliseconds per pixel: at 480 dpi, 50/480 is about 0.104 ms, so a 1000 px
            // scroll takes roughly 104 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return 50f / displayMetrics.densityDpi
            }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
