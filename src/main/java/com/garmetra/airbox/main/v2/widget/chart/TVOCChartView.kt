/*
 * Sets a single history_tvoc_chart_color fill with one shader stop at 1.0 for BaseLineChartView,
 * while still resolving levels through PM25Helper.pm25ValueTolLevel.
 */
package com.garmetra.airbox.main.v2.widget.chart

import android.content.Context
import android.util.AttributeSet

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartView

class TVOCChartView : BaseLineChartView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun getValueRate(v: Float, min: Float?, max: Float?): Float {
        // v over max minus min, e.g. v=300, min=0, max=600 gives 0.5; null bounds throw.
        return v / (max!! - min!!)
    }

    override fun getDataBackgroundColors(max: Int, min: Int): IntArray {
        return intArrayOf(resources.getColor(R.color.history_tvoc_chart_color))
    }


    override fun getLevelOfValue(value: Int): Int {
        return PM25Helper.pm25ValueTolLevel(value)
    }

    override fun getShaderPosition(mMaxValueOfY: Float, max: Int, min: Int): FloatArray {
        return floatArrayOf(1.0f)
    }
}
