/*
 * Fills BaseLineChartView's hooks for a single-color CO2 chart: one color from
 * history_co2_chart_color, one matching shader stop at 1.0, and level 0 for every value.
 */
package com.garmetra.airbox.main.v2.widget.chart

import android.content.Context
import android.util.AttributeSet

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartView

class CO2ChartView : BaseLineChartView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun getValueRate(v: Float, min: Float?, max: Float?): Float {
        // Divides v by the span without subtracting min, e.g. v=30, min=10, max=50 gives 0.75;
        // null bounds throw.
        return v / (max!! - min!!)
    }

    override fun getDataBackgroundColors(max: Int, min: Int): IntArray {
        return intArrayOf(resources.getColor(R.color.history_co2_chart_color))
    }


    override fun getLevelOfValue(value: Int): Int {
        return 0
    }

    override fun getShaderPosition(mMaxValueOfY: Float, max: Int, min: Int): FloatArray {
        return floatArrayOf(1.0f)
    }
}
