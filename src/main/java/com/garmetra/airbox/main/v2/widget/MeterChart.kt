/*
 * Draws a pointer drawable that pivots at the bottom centre of the view, and moves it in 0.5 steps
 * toward an integer target of at most 100. setValue clamps the target and (re)starts the mRun loop
 * on mHandler. Each tick changes mCurrentValue and invalidates, and onDraw rotates the drawable by
 * that value. Detaching cancels the loop, and reattaching restarts it only if setValue has been
 * called.
 */
package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View

import com.garmetra.airbox.R
import com.garmetra.airbox.tools.DisplayUtils

class MeterChart(context: Context?) : View(context) {

    //data
    private var mCurrentValue = 0f

    private var mTargetValue = 0

    private val mHandler: Handler = Handler()
    private var mDelayTimer = 50
    /**
     * Set by the first setValue, so onAttachedToWindow only restarts a loop that had been started.
     */
    private var mStarted = false

    private var pointer: Drawable? = null
    private var mWidth = 0f
    private var mHeight = 0f
    private var mRadius = 0f
    private var mStartX = 0f
    private var mStartY = 0f
    private var paintWidth = 0f

    private fun init() {

        resources.getColor(R.color.top_bar_bg)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        initResource()
        drawDrawablePointer(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The layout's right and bottom edges are passed as the size.
        initParameters(right.toFloat(), bottom.toFloat())
    }

    fun initParameters(width: Float, height: Float) {
        mWidth = DisplayUtils.convertPixelToDp(width, context)
        mHeight = DisplayUtils.convertPixelToDp(height, context)
        // min(width, height)/2.25 is taken through dp and back to pixels; the pointer is drawn
        // half this long.
        mRadius = DisplayUtils.convertDpToPixel(DisplayUtils.convertPixelToDp(Math.min(width, height) / 2.25f, context), context).toFloat()
        mStartX = DisplayUtils.convertDpToPixel(mWidth / 2, context).toFloat()
        // The pivot sits at the horizontal middle of the bottom edge.
        mStartY = DisplayUtils.convertDpToPixel(mHeight, context).toFloat()
        paintWidth = DisplayUtils.convertDpToPixel(15F, context).toFloat()
        DisplayUtils.convertDpToPixel(6F, context)

        invalidate()
    }

    private fun initResource() {
        if (pointer == null) {
            pointer = context.resources.getDrawable(R.drawable.ic_circle_pointer)
        }
    }

    private fun drawDrawablePointer(canvas: Canvas) {

        canvas.save()
        // Bounds run upward from the pivot by half the radius and paintWidth to the right, so
        // before rotation the pointer points up.
        pointer!!.setBounds(0, (-mRadius * 0.5f).toInt(), paintWidth.toInt(), 0)

        canvas.translate(mStartX, mStartY)
        // -90 turns it left, then each unit adds 1.8 degrees clockwise: value 1 points left, 51 up
        // and 101 right.
        canvas.rotate(-90f)
        canvas.rotate(1.8f * (mCurrentValue - 1))
        pointer!!.draw(canvas)
        canvas.restore()
    }

    private val mRun: Runnable = object : Runnable {
        override fun run() {
            // Targets are integers and every step is 0.5 from 0, so mCurrentValue lands exactly on
            // the target rather than passing it.
            if (mCurrentValue != mTargetValue.toFloat()) {
                mDelayTimer = 75
                if (mCurrentValue < mTargetValue) {
                    mCurrentValue += 0.5f
                    invalidate()
                    mHandler.postDelayed(this, mDelayTimer.toLong())
                } else if (mCurrentValue > mTargetValue) {
                    mCurrentValue -= 0.5f
                    invalidate()
                    mHandler.postDelayed(this, mDelayTimer.toLong())
                }
            } else {
                mDelayTimer = 300
                // random*2+1 truncates to 1 or 2, giving direction 1 or 0. Target 40 becomes 40.5
                // or 39.5, and the next tick, 300 ms later, returns it to 40.
                val direction = (Math.random() * (2) + 1).toInt() % 2
                mCurrentValue = if (direction == 0) mCurrentValue + 0.5f else mCurrentValue - 0.5f
                invalidate()
                mHandler.postDelayed(this, mDelayTimer.toLong())
            }
        }
    }

    fun setValue(value: Int) {
        // Only the upper bound is clamped; negative values pass through.
        mTargetValue = if (value > 100) {
            100
        } else {
            value
        }
        start()
    }

    private fun start() {
        mStarted = true
        // Removing first keeps a single callback chain when setValue is called repeatedly.
        mHandler.removeCallbacks(mRun)
        mHandler.postDelayed(mRun, mDelayTimer.toLong())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mStarted) start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHandler.removeCallbacks(mRun)
    }

    init {
        init()
    }
}
