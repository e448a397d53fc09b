/*
 * One flag gates both touch entry points. It starts true and setScrollEnabled can flip it at any
 * time, so the view scrolls normally until it is switched off.
 */
package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * ScrollView whose scrolling can be switched off.
 */
class CustomScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When the flag is off, the event is neither intercepted from the children nor consumed
        // here.
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }
}
