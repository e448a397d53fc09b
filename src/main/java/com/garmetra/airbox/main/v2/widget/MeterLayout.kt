/*
 * Hosts a MeterAnimation that it creates itself once layout gives it a nonzero width. The child is
 * sized to this layout, with no bottom offset and a pivot circle of 10. setValue forwards values
 * to the child.
 */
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
            // Once the layout has its size, the pointer view is added over it, sized from it, and
            // its animation loop started.
            if (width != 0 && mMeterAnimationView == null) {
                val meterAnimation = MeterAnimation(context)
                meterAnimation.setMAXWidth(width.toFloat(), height.toFloat(), 0f, 10f)
                addView(meterAnimation, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                meterAnimation.post(meterAnimation.mRun)
                mMeterAnimationView = meterAnimation
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    @Throws(NullPointerException::class)
    override fun onDetachedFromWindow() {
        // Stops the child's self-reposting loop so it no longer invalidates a detached view.
        mMeterAnimationView?.stop()
        super.onDetachedFromWindow()
    }

    init {
        init()
    }

    fun setValue(value: Float) {
        // Values set before the first layout creates the child are dropped.
        mMeterAnimationView?.setValue(value)
    }


}
