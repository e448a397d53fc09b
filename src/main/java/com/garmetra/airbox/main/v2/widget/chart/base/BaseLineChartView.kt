/*
 * Abstract Android view that draws a line chart: right-aligned Y labels with horizontal grid
 * lines, sparse X labels under one vertical grid line per point, a filled area under the data, and
 * the data line with circles. A caller passes a BaseLineChartDataSet to setParameters. Both
 * setParameters and onLayout run initParameters, which derives every padding, font size and scale
 * from the smaller of the view's width and height. draw then rebuilds all paints and paints the
 * layers from back to front. Subclasses supply the Y scale rate, the level of a value, and the
 * colors and stop positions of the fill gradient.
 */
package com.garmetra.airbox.main.v2.widget.chart.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.garmetra.airbox.R
import java.util.ArrayList

/**
 * 圖表畫面
 *
 */
abstract class BaseLineChartView : View {

    /**
     * Get data background color
     *
     * @param max max level of data in the chart during the time range
     * @param min min level of data in the chart during the time range
     * @return array of color
     */
    protected abstract fun getDataBackgroundColors(max: Int, min: Int): IntArray

    /**
     * Get shader position rate
     *
     * @return array of rate
     */
    protected abstract fun getShaderPosition(mMaxValueOfY: Float, max: Int, min: Int): FloatArray

    /**
     * Get level of value
     * @return level of value
     */
    protected abstract fun getLevelOfValue(value: Int): Int

    /**
     * Get the Y scale rate for the given chart height and axis range
     */
    protected abstract fun getValueRate(v: Float, min: Float?, max: Float?): Float

    /**
     * Paints are rebuilt from the color and size fields by initDrawCanvas on every draw, so they
     * stay null until the first draw.
     */
    private var mTitleTextPaint: Paint? = null
    private var mYAxisTextPaint: Paint? = null
    private var mXAxisTextPaint: Paint? = null
    private var mBackGroundLinePaint: Paint? = null
    private var mDateTextPaint: Paint? = null
    private var mCirclePaint: Paint? = null
    private var mLinePaint: Paint? = null
    private var mPM25ColorPaint: Paint? = null

    private var mWidth: Float = 0.toFloat()
    private var mHeight: Float = 0.toFloat()
    /**
     * Pixels per Y unit from getValueRate; a data value v is drawn at y = mChartHeight - mRateY *
     * (v - mDelta).
     */
    private var mRateY: Float = 0.toFloat()
    /**
     * Value of the bottom Y label, mYAxis[5]. It is subtracted from each data value so that this
     * value sits exactly on mChartHeight.
     */
    private var mDelta: Float = 0.toFloat()
    private var mChartWidth: Float = 0.toFloat()
    private var mChartHeight: Float = 0.toFloat()
    private var mBottomPadding: Float = 0.toFloat()
    private var mXAxisPadding: Float = 0.toFloat()
    private var mLeftPadding: Float = 0.toFloat()
    /**
     * Horizontal gap between consecutive points: the width left after mXAxisPadding, shared over
     * the number of data values.
     */
    private var mPointWidth: Float = 0.toFloat()
    private var mYAxisWidth: Float = 0.toFloat()
    private var mYAxisHeight: Float = 0.toFloat()

    private var mXAxisFontSize: Float = 0.toFloat()
    private var mYAxisFontSize: Float = 0.toFloat()
    private var mTitleFontSize: Float = 0.toFloat()
    /**
     * First and last data index drawn. initParameters resets them to 0 and size - 1, so endPoint
     * is -1 for an empty list and the range loops run zero times.
     */
    private var startPoint: Int = 0
    private var endPoint: Int = 0
    /**
     * Lowest and highest values of the data set, used to pick the background levels and the top of
     * the gradient.
     */
    private var min: Float = 0.toFloat()
    private var max: Float = 0.toFloat()
    private var mBackgroundColor: Int = 0
    private var mBackgroundLineColor: Int = 0
    private var mAxisFontColor: Int = 0
    private var mTitleFontColor: Int = 0
    private var mPointColor: Int = 0
    private var mLineColor: Int = 0

    /**
     * Labels run from top to bottom. initParameters reads index 0 as the top value and index 5 as
     * the bottom value, so any list set here needs at least six entries.
     */
    private var mYAxis: Array<String>? = arrayOf("5", "4", "3", "2", "1", "0")
    private var mTitleText: String? = ""
    private var mDataList: List<Float>? = ArrayList()
    private var mXAxis: List<String>? = null

    /**
     * Fill outline that setPath builds for one chunk at a time; it is reset after each drawPath.
     */
    private var mPM25LayPath: Path? = null

    /**
     * Set once the listener has fired for the current data. initParameters clears it, so a new
     * data set or a new layout fires the listener again.
     */
    private var mIsOnDraw: Boolean = false
    private var mOnDrawListener: IonDrawListener? = null

    /**
     * 設定data draw 完成後的listener
     */
    fun setOnDrawListener(listener: IonDrawListener?) {
        mOnDrawListener = listener
    }

    interface IonDrawListener {
        fun onDraw(tag: String)
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * 初始化設定
     */
    private fun init() {
        // Only colors are set here; every size stays zero until onLayout supplies dimensions.
        mBackgroundColor = Color.WHITE
        mBackgroundLineColor = resources.getColor(R.color.page_bg)
        mAxisFontColor = Color.parseColor("#6D6E70")
        mTitleFontColor = resources.getColor(R.color.color_black)
        mPointColor = resources.getColor(R.color.m_airbox_blue)
        mLineColor = resources.getColor(R.color.top_bar_tittle)


    }

    // 把收集到的資料設定到chart中
    fun setParameters(baseLineChartDataSet: BaseLineChartDataSet) {
        mDataList = baseLineChartDataSet.dataList
        mXAxis = baseLineChartDataSet.xAxisLabels
        mXAxis!!.size
        // minMaxValues is read as [min, max]. drawPath relies on this order for the gradient
        // levels.
        min = baseLineChartDataSet.minMaxValues!![0].toFloat()
        max = baseLineChartDataSet.minMaxValues!![1].toFloat()
        mYAxis = baseLineChartDataSet.yAxisValues
        mTitleText = baseLineChartDataSet.title
        // Before the first layout mWidth and mHeight are 0, so every derived size is 0 until
        // onLayout runs this again.
        initParameters()
    }

    // 取得目前chart layout/ height等資訊
    private fun initParameters() {
        // Example: a 600 x 400 view gives a minimalLength of 400, a bottom padding of 26.7, a left
        // padding of 20 and an X-axis padding of 60. With six labels each row is (400 - 32) / 6 =
        // 61.3 high.
        val minimalLength = Math.min(mWidth, mHeight).toInt().toFloat()
        mBottomPadding = minimalLength / 15
        mLeftPadding = minimalLength / 20
        mYAxisFontSize = mBottomPadding
        mXAxisFontSize = mLeftPadding
        mTitleFontSize = mBottomPadding
        mXAxisPadding = mLeftPadding * 3
        mYAxisHeight = (mHeight - mBottomPadding * 1.2f) / mYAxis!!.size
        mYAxisWidth = mLeftPadding * 2.7f

        // On that view, 49 values place points (600 - 60) / 49 ≈ 11 apart.
        mPointWidth = (mWidth - mXAxisPadding) / mDataList!!.size
        mChartWidth = mWidth - mXAxisPadding + mLeftPadding * 0.5f
        mChartHeight = mHeight - mBottomPadding * 1.1f
        // The rate covers the height between the first row and the chart bottom, spanning from the
        // bottom label (index 5) to the top label (index 0).
        mRateY = getValueRate(mChartHeight - mYAxisHeight, mYAxis!![5].toFloat(), mYAxis!![0].toFloat())
        mDelta = mYAxis!![5].toFloat()
        startPoint = 0
        endPoint = mDataList!!.size - 1
        mIsOnDraw = false

        // A redraw is requested only when there is data.
        if (!mDataList!!.isEmpty()) {
            invalidate()
        }
    }

    private fun initDrawCanvas() {

        // New paints are created on each draw, so a shader set on mPM25ColorPaint in one frame
        // does not carry into the next.
        mTitleTextPaint = Paint()
        mTitleTextPaint!!.color = mTitleFontColor
        mTitleTextPaint!!.isAntiAlias = true
        mTitleTextPaint!!.strokeWidth = 2f
        mTitleTextPaint!!.textSize = mTitleFontSize

        mYAxisTextPaint = Paint()
        mYAxisTextPaint!!.color = mAxisFontColor
        mYAxisTextPaint!!.isAntiAlias = true
        mYAxisTextPaint!!.textSize = mYAxisFontSize

        mXAxisTextPaint = Paint()
        mXAxisTextPaint!!.color = mAxisFontColor
        mXAxisTextPaint!!.isAntiAlias = true
        mXAxisTextPaint!!.textSize = mXAxisFontSize


        mBackGroundLinePaint = Paint()
        mBackGroundLinePaint!!.color = mBackgroundLineColor
        mBackGroundLinePaint!!.isAntiAlias = true
        mBackGroundLinePaint!!.strokeWidth = 2f


        mDateTextPaint = Paint()
        mDateTextPaint?.apply {
            color = mAxisFontColor
            isAntiAlias = true
            textSize = mYAxisFontSize
        }


        mCirclePaint = Paint()
        mCirclePaint!!.color = mPointColor
        mCirclePaint!!.strokeWidth = 1f
        mCirclePaint!!.isAntiAlias = true

        mLinePaint = Paint()
        mLinePaint!!.color = mLineColor
        mLinePaint!!.strokeWidth = 2f
        mLinePaint!!.isAntiAlias = true

        // Yellow is overwritten in drawPath, either by a gradient shader or by the single level
        // color.
        mPM25ColorPaint = Paint().apply {
            color = Color.YELLOW
            isAntiAlias = true
        }

        mPM25LayPath = Path()


    }

    public override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Paints are rebuilt before drawing so they pick up the font sizes from the latest
        // initParameters.
        initDrawCanvas()

        // Layers go back to front: background, axis text and grid, the filled area, then the line
        // and circles. This order keeps the points on top of the fill.
        canvas.drawColor(mBackgroundColor)
        // draw Y axis
        drawYAxisText(canvas)
        drawYAxisLine(canvas)
        // draw X axis
        drawXAxisText(canvas)
        drawXAxisLine(canvas)
        // draw Data
        drawDataBackground(canvas)
        drawDataPoint(canvas)

        // Without a listener, mIsOnDraw stays false, so a listener added later still fires on the
        // next draw that has data.
        if (!mDataList!!.isEmpty() && !mIsOnDraw) {
            if (mOnDrawListener != null) {
                mOnDrawListener!!.onDraw(mTitleText!!)
                mIsOnDraw = true
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The right and bottom coordinates serve as width and height, and then every size is
        // recomputed.
        mWidth = right.toFloat()
        mHeight = bottom.toFloat()
        initParameters()
    }

    /**
     * Draw Y Axis text and chart title
     *
     * @param canvas
     */
    private fun drawYAxisText(canvas: Canvas) {
        // offset plus length0 equals mYAxisWidth, so each label ends exactly at mYAxisWidth and
        // the labels are right-aligned.
        var offset = mYAxisWidth - mYAxisTextPaint!!.measureText(mYAxis!![0])
        val length0: Float = mYAxisTextPaint!!.measureText(mYAxis!![0])
        val yAxisRect = Rect()
        mYAxisTextPaint!!.getTextBounds(mYAxis!![0], 0, mYAxis!![0].length, yAxisRect)
        // Label index - 1 sits on the baseline mYAxisHeight * index. The first label is therefore
        // one row down, and the last one is at mHeight - 1.2 * mBottomPadding.
        for (index in 1..mYAxis!!.size) {
            val yAxisString = mYAxis!![index - 1]
            val lengthI = mYAxisTextPaint!!.measureText(yAxisString)
            canvas.drawText(yAxisString, length0 - lengthI + offset,
                    mYAxisHeight * index, mYAxisTextPaint!!)
        }
        // The title is drawn at the top-left, with its baseline at mBottomPadding.
        canvas.drawText(mTitleText!!, 0f, mBottomPadding, mTitleTextPaint!!)
    }

    /**
     * Draw Y Axis line(grey)
     *
     * @param canvas
     */
    private fun drawYAxisLine(canvas: Canvas) {
        // Draws size + 1 horizontal lines, the first size of them on the label baselines. Each
        // line spans from half a left padding before the data start to mChartWidth.
        for (index in 0..mYAxis!!.size) {
            canvas.drawLine(mXAxisPadding - mLeftPadding * 0.5f, mYAxisHeight * (index + 1).toFloat(),
                    mChartWidth, mYAxisHeight * (index + 1).toFloat(), mBackGroundLinePaint!!)
        }

    }

    /**
     * Draw X Axis text(grey)
     *
     * @param canvas
     */
    private fun drawXAxisText(canvas: Canvas) {
        var index = 0
        var labelIndex = 0
        var maxHeight = 0
        val rect = Rect()
        // Only every fourth point gets a label, and labels are taken in order, so label k lands on
        // point 4k. For example, 49 points show 13 labels, at indices 0, 4, ..., 48.
        while (index < mDataList!!.size) {
            var xValue = ""
            // A label starts half an X-axis padding to the left of its point's grid line and uses
            // mHeight as its baseline.
            val xSpace = mXAxisPadding * 0.5f + mPointWidth * index
            if (mXAxis != null) {
                // labels are consumed one by one, one label per drawn position
                if (labelIndex < mXAxis!!.size) {
                    xValue = mXAxis!![labelIndex]
                    labelIndex++
                }
            } else {
                xValue = "" + index
            }

            mYAxisTextPaint!!.getTextBounds(xValue, 0, xValue.length, rect)
            if (maxHeight < rect.height()) {
                maxHeight = rect.height()
            }
            canvas.drawText(xValue, xSpace, mHeight, mXAxisTextPaint!!)
            index += 4
        }
    }

    /**
     * Draw X Axis line(grey)
     *
     * @param canvas
     */
    private fun drawXAxisLine(canvas: Canvas) {
        // One vertical grid line per point, at the same x as the data, running from just above the
        // first row down to the bottom padding.
        for (i in 0..endPoint) {
            val xSpace = mXAxisPadding + mPointWidth * i
            canvas.drawLine(xSpace, mYAxisHeight - mLeftPadding * 0.5f, xSpace,
                    mHeight - mBottomPadding, mBackGroundLinePaint!!)
        }
    }

    /**
     * Draw data point(green circle), and the line connecting those points together
     *
     * @param canvas
     */
    fun drawDataPoint(canvas: Canvas) {
        // A single value has no segment, so only its circle is drawn.
        if (mDataList!!.size == 1) {
            val value: Float = mDataList!![0] - mDelta
            val xSpace = mXAxisPadding + mPointWidth * (0 - startPoint)
            val ySpace = mChartHeight - mRateY * value
            canvas.drawCircle(xSpace, ySpace, mYAxisHeight / 10, mCirclePaint!!)

        } else {
            if (!mDataList!!.isEmpty()) {
                // Each pass draws the segment from i to i + 1 and both end circles, so inner
                // points are circled twice. The radius is a tenth of a row.
                for (i in startPoint until endPoint) {

                    val value: Float = mDataList!![i] - mDelta
                    val valueTemp: Float = mDataList!![i + 1] - mDelta

                    val xSpace0: Float = mXAxisPadding + mPointWidth * (i - startPoint)
                    val xSpace1: Float = mXAxisPadding + mPointWidth * (i - startPoint + 1)
                    // Example: with mRateY 2, mDelta 0 and mChartHeight 370, a value of 50 is
                    // drawn at y = 370 - 100 = 270.
                    val ySpace0: Float = mChartHeight - mRateY * value
                    val ySpace1: Float = mChartHeight - mRateY * valueTemp

                    // Runs only when startPoint is above zero. It adds the segment from the
                    // previous point, which lies left of the data start.
                    if (i == startPoint && startPoint != 0) {
                        val valueStart: Float = mDataList!![i - 1] - mDelta
                        val xSpaceStart: Float = mXAxisPadding + mPointWidth * (i - startPoint - 1)
                        val ySpaceStart: Float = mChartHeight - mRateY * valueStart

                        canvas.drawLine(xSpaceStart, ySpaceStart, xSpace0, ySpace0, mLinePaint!!)
                        canvas.drawCircle(xSpaceStart, ySpaceStart, mYAxisHeight / 10, mCirclePaint!!)
                    }
                    canvas.drawLine(xSpace0, ySpace0, xSpace1, ySpace1, mLinePaint!!)
                    canvas.drawCircle(xSpace0, ySpace0, mYAxisHeight / 10, mCirclePaint!!)
                    canvas.drawCircle(xSpace1, ySpace1, mYAxisHeight / 10, mCirclePaint!!)
                }

            }
        }
    }

    private fun drawDataBackground(canvas: Canvas) {
        // draw the background in chunks of at most 48 segments
        val length = 24 * 2

        var index = startPoint
        // Splits the fill into chunks of up to 48 segments. With endPoint 100 the chunks are 0-48,
        // 49-97 and 98-100. drawPath also fills from start - 1 when start is above zero, which
        // closes the gap between chunks.
        while (index < endPoint) {
            var end = endPoint
            if (index + length < endPoint - 1) {
                end = index + length
            }

            drawPath(canvas, index, end)

            index = end + 1
        }

    }

    /**
     * Fills one chunk as quadrilaterals running from each segment down to mChartHeight, then
     * paints them with the level colors.
     */
    private fun drawPath(canvas: Canvas, start: Int, last: Int) {
        var minHeight = mChartHeight
        var xSpaceStart = 0f

        for (i in start..last - 1) {
            val value: Float = mDataList!![i] - mDelta
            val valueTemp: Float = mDataList!![i + 1] - mDelta

            val xSpace0: Float = mXAxisPadding + mPointWidth * (i - startPoint)
            val xSpace1: Float = mXAxisPadding + mPointWidth * (i - startPoint + 1)
            val ySpace0: Float = mChartHeight - mRateY * value
            val ySpace1: Float = mChartHeight - mRateY * valueTemp

            if (i == start && start != 0) {
                val valueStart: Float = mDataList!![i - 1] - mDelta
                xSpaceStart = mXAxisPadding + mPointWidth * (i - startPoint - 1)
                val ySpaceStart: Float = mChartHeight - mRateY * valueStart
                setPath(xSpaceStart, ySpaceStart, xSpace0, ySpace0)
                // minHeight tracks the smallest y, which is the highest point in the chunk, and
                // serves as the far end of the gradient.
                minHeight = Math.min(ySpaceStart, ySpace0)
            }

            setPath(xSpace0, ySpace0, xSpace1, ySpace1)
            minHeight = Math.min(minHeight, ySpace1)

        }

        // With startPoint 0, as initParameters sets it, the gradient end moves to the y of the
        // data set's max. Every chunk then shares one color scale.
        if (startPoint == 0) {
            minHeight = mChartHeight - mRateY * (max - mDelta)
        }

        // Levels come from the whole data set's max and min, truncated to Int, not from this
        // chunk.
        val maxLevel: Int = getLevelOfValue(max.toInt())
        val minLevel : Int = getLevelOfValue(min.toInt())

        val bkgColors: IntArray = getDataBackgroundColors(maxLevel, minLevel)
        val bkgPosition: FloatArray = getShaderPosition(max - mDelta, maxLevel, minLevel)

        // LinearGradient needs positions that are either null or the same length as the colors, so
        // getShaderPosition must match getDataBackgroundColors. The gradient runs vertically from
        // the chart bottom to minHeight, and CLAMP extends the end colors beyond that range.
        if (bkgColors.size > 1) {
            val shader = LinearGradient(xSpaceStart, mChartHeight, xSpaceStart,
                    minHeight, bkgColors, bkgPosition, Shader.TileMode.CLAMP)
            mPM25ColorPaint!!.shader = shader
        } else {
            // A single level is drawn as a flat color; an empty array would throw here.
            mPM25ColorPaint!!.color = bkgColors[0]
        }
        canvas.drawPath(mPM25LayPath!!, mPM25ColorPaint!!)
        // Reset so that the next chunk starts with an empty path.
        mPM25LayPath!!.reset()
    }

    /**
     * moveTo starts a new contour for each segment: down at x0 to the chart bottom, up to the
     * point, across the segment, then back down. Fill painting closes each contour.
     */
    private fun setPath(xSpace0: Float, ySpace0: Float, xSpace1: Float, ySpace1: Float) {
        mPM25LayPath!!.moveTo(xSpace0, mChartHeight)
        mPM25LayPath!!.lineTo(xSpace0, ySpace0)
        mPM25LayPath!!.lineTo(xSpace1, ySpace1)
        mPM25LayPath!!.lineTo(xSpace1, mChartHeight)
    }

}
