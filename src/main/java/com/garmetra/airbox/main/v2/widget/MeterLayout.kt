package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class MeterLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private var mMeterAnimationView: MeterAnimation? = null

    private fun init() {
        viewTreeObserver.addOnGlobalLayoutListener {
            if (width != 0) {
                height
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    @Throws(NullPointerException::class)
    override fun onDetachedFromWindow() {
        // Stops the animation loop so its handler stops reposting after detach.
        mMeterAnimationView?.stop()
        super.onDetachedFromWindow()
    }

    init {
        init()
    }

    fun setValue(value: Float) {
        // Does nothing while no animation view is set.
        mMeterAnimationView?.setValue(value)
    }


}
