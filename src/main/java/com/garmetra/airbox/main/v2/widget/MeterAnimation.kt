/*
 * Draws a gauge needle that swings over a half circle around a pivot near the bottom of the view,
 * and animates it toward a target value. setMAXWidth fixes the drawing size and needle lengths,
 * and setValue sets the target. Once something posts mRun, it runs every tick: it nudges
 * mDrawValue toward the target, invalidates the view and posts itself again. onDraw turns
 * mDrawValue into an angle and paints the needle, its shadow and the pivot into an offscreen
 * bitmap, then copies that bitmap to the screen. The loop only ends when stop() removes it.
 */
package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.os.Handler
import android.util.AttributeSet
import android.view.View

import com.garmetra.airbox.tools.DisplayUtils

class MeterAnimation : View {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Set once the offscreen bitmap exists; reset to false if allocation throws OutOfMemoryError,
     * so the next draw tries again.
     */
    private var init = false //初始化完成区域

    /**
     * Shown value; onDraw turns each unit into 18 degrees, so 0 points the needle left, 5 straight
     * up and 10 right.
     */
    private var mDrawValue = 0f //绘制值
    private var mValue = 0f // 已设置值
    /**
     * Steps taken toward the current target; setValue resets it to zero and mRun picks its step
     * size from it.
     */
    private var mDrawCount = 0 // 绘制次数
    /**
     * Keeps onDraw from re-entering while a frame is being rendered.
     */
    private var onDraw = false

    /**
     * Distances from the pivot to the needle tip and to the short tail on the opposite side;
     * setMAXWidth resets them from the width.
     */
    private var PointerBigCircle = 45.0f
    private var PointerSmallCircle = 17.0f
    private var PointerLength = 60.0f

    private var mCircleSize = 0f
    private var mBottomHeight = 0f

    private val mPaint = Paint()
    private val mCirclePaint = Paint()
    private val mShadowPaint = Paint()
    private var mDrawBitmap: Bitmap? = null
    private var mDrawCanvas: Canvas? = null

    /**
     * Pixel offset down and to the right for the shadow copies of needle and pivot, which are
     * drawn first, underneath.
     */
    private val mShadowSize = 2

    init {
        initView()
    }

    private fun initView() {
        mPaint.strokeWidth = 4.0f
        mPaint.color = Color.parseColor("#EC1C24")
        mPaint.isAntiAlias = true

        mCirclePaint.strokeWidth = 4.0f
        val mGradient =
            LinearGradient(0.0f, 0.0f, 100.0f, 100.0f, intArrayOf(Color.WHITE, Color.parseColor("#404042")), null, Shader.TileMode.REPEAT)
        mCirclePaint.shader = mGradient
        mCirclePaint.isAntiAlias = true
        mShadowPaint.strokeWidth = 4.0f
        mShadowPaint.color = Color.parseColor("#55555555")
        mShadowPaint.isAntiAlias = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (onDraw) {
            return
        }

        onDraw = true

        if (!init) {
            try {
                init = true
                // The bitmap takes mWidth and mHeight at the first draw and is never resized, so
                // setMAXWidth must run before the view first draws.
                mDrawBitmap = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
                mDrawCanvas = Canvas(mDrawBitmap!!)
            } catch (e: OutOfMemoryError) {
                init = false
                onDraw = false

                return
            }

        }

        // For example, mDrawValue 2.5 gives 45 degrees.
        var deg = 1.8f.toDouble() * (mDrawValue * 10).toDouble()
        var defStartX = 0.0f
        var defStartY = 0.0f
        var defEndX = 0.0f
        var defEndY = 0.0f

        // At 0, 90 and 180 degrees the axis whose sine or cosine is zero stays exactly 0, instead
        // of the tiny nonzero value Math returns at PI/2 or PI.
        if (deg == 0.0 || deg == 180.0) {
            defStartX = Math.cos(Math.PI * deg / 180).toFloat() * PointerSmallCircle
            defEndX = Math.cos(Math.PI * deg / 180).toFloat() * PointerBigCircle
        } else if (deg == 90.0) {
            defStartY = Math.sin(Math.PI * deg / 180).toFloat() * PointerSmallCircle
            defEndY = Math.sin(Math.PI * deg / 180).toFloat() * PointerBigCircle
        } else {
            defStartX = Math.cos(Math.PI * deg / 180).toFloat() * PointerSmallCircle
            defStartY = Math.sin(Math.PI * deg / 180).toFloat() * PointerSmallCircle
            defEndX = Math.cos(Math.PI * deg / 180).toFloat() * PointerBigCircle
            defEndY = Math.sin(Math.PI * deg / 180).toFloat() * PointerBigCircle
        }

        // The tip (x1, y1) lies PointerBigCircle from the pivot and sits 2 extra pixels higher;
        // the tail (x2, y2) lies PointerSmallCircle away on the opposite side. The pivot is
        // centred horizontally, mBottomHeight above the bitmap's bottom.
        var x1 = mWidth / 2 - defEndX
        var x2 = mWidth / 2 + defStartX
        var y1 = mHeight - defEndY - mBottomHeight - 2
        var y2 = mHeight - mBottomHeight + defStartY
        // The bitmap is reused across frames, so it is cleared first; otherwise earlier needles
        // would remain.
        mDrawCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Shadows go first so the red needle and the gradient pivot paint over them.
        mDrawCanvas!!.drawLine(x1 + mShadowSize, y1 + mShadowSize, x2 + mShadowSize, y2 + mShadowSize, mShadowPaint)
        mDrawCanvas!!.drawLine(x1, y1, x2, y2, mPaint)
        mDrawCanvas!!.drawCircle(mWidth / 2 + mShadowSize, mHeight - mBottomHeight + mShadowSize, mCircleSize, mShadowPaint)
        mDrawCanvas!!.drawCircle(mWidth / 2, mHeight - mBottomHeight, mCircleSize, mCirclePaint)
        canvas.drawBitmap(mDrawBitmap!!, 0f, 0f, null)

        onDraw = false
    }

    /**
     * Milliseconds until the next mRun tick: 40 while moving, 30 to 100 while settled.
     */
    private var mDelayTimer = 50
    /**
     * Handler() binds to the looper of the thread that constructs the view.
     */
    private val mHandler = Handler()

    /**
     * 设置需要达到的值
     * @param value
     */
    fun setValue(value: Float) {
        // Only stores the target; the needle moves there once mRun is running.
        mValue = value
        mDrawCount = 0
    }

    fun stop() {
        mHandler.removeCallbacks(mRun)
    }

    private var mWidth = 500.0f
    private var mHeight = 500.0f
    fun setMAXWidth(width: Float, height: Float, bottomH: Float, circlesize: Float) {
        mWidth = DisplayUtils.convertPixelToDp(width, context)
        // Three quarters of the given height, so the pivot sits at that depth minus mBottomHeight.
        mHeight = DisplayUtils.convertPixelToDp(height, context) * 3 / 4.0f
        mBottomHeight = bottomH
        mCircleSize = circlesize
        PointerLength = mWidth / 4
        PointerSmallCircle = 17.0f
        // With width W the tip reaches W/4 - 17 and the tail 17, so the needle is W/4 long in
        // total.
        PointerBigCircle = mWidth / 4 - 17.0f
    }

    var mRun: Runnable = object : Runnable {
        override fun run() {
            // Outside a 0.1 band around mValue the needle steps toward it; inside the band it
            // settles and jitters.
            if (mDrawValue < mValue - 0.1f) {
                if (mDrawValue > 8) {
                    // mDrawCount / 80 is integer division. Above 8 the step is 0.1 +
                    // mDrawCount/100 for the first 80 steps (0.4 at count 30), then 0.2 from count
                    // 80 on.
                    mDrawValue += if (mDrawCount / 80 > 0.1) {
                        0.1f + 0.1f
                    } else {
                        0.1f + mDrawCount / 100.0f
                    }
                } else {
                    // At or below 8 the step falls from 0.1 to 0.06 for counts 0 to 4, then stays
                    // at 0.05 once the count passes 4.
                    mDrawValue += if (mDrawCount / 80.0f > 0.05f) 0.1f - 0.05f else 0.1f - mDrawCount / 100.0f
                }

                mDelayTimer = 40
                mDrawCount++
            } else if (mDrawValue > mValue + 0.1f) {
                if (mDrawValue > 8) {
                    mDrawValue -= if (mDrawCount / 80 > 0.1) {
                        0.1f + 0.1f
                    } else {
                        0.1f + mDrawCount / 100.0f
                    }
                } else {
                    mDrawValue -= if (mDrawCount / 80.0f > 0.05f) 0.1f - 0.05f else 0.1f - mDrawCount / 100.0f
                }

                mDelayTimer = 40
                mDrawCount++
            } else {
                // small random jitter around the target value
                var jitter = (Math.random() * (12) + 1).toInt()
                // Larger shown values settle with faster jitter: 30 ms above 12, 60 above 10,
                // otherwise 100.
                mDelayTimer = if (mDrawValue > 12) 30 else if (mDrawValue > 10) 60 else 100
                // jitter is 1 to 12, so the value lands between mValue - 0.03 and mValue + 0.08;
                // mDrawCount is left unchanged.
                mDrawValue = mValue - 0.04f + jitter * 0.01f
            }

            invalidate()
            // Reposting here keeps the loop alive until stop() removes it from mHandler.
            mHandler.postDelayed(this, mDelayTimer.toLong())
        }
    }

}
