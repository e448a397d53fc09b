/*
 * Turns a span of levels into matching color and gradient-stop arrays for BaseLineChartView. Both
 * arrays hold max - min + 1 entries and read their tables at index i + min - 1, treating min as a
 * 1-based level; the last stop is pinned to the chart's top value. Level lookup is delegated to
 * PM25Helper.pm25ValueTolLevel.
 */
package com.garmetra.airbox.main.v2.widget.chart

import android.content.Context
import android.util.AttributeSet

import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartView

class PM10ChartView : BaseLineChartView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun getValueRate(v: Float, min: Float?, max: Float?): Float {
        return (v / (max!! - min!!))
    }

    override fun getDataBackgroundColors(max: Int, min: Int): IntArray {
        // Size zero when max is min - 1, returning an empty array; a smaller max makes the
        // allocation throw.
        val resultColor = IntArray(max - min + 1)
        if (resultColor.size > 0) {
            var i = 0
            do {
                resultColor[i] = resources.getColor(CustomConstants.TW_LEVEL_COLOR_60[i + min - 1])
                ++i
            } while (i < resultColor.size)
        }
        return resultColor
    }

    override fun getShaderPosition(mMaxValueOfY: Float, max: Int, min: Int): FloatArray {
        val levelPositionRate = FloatArray(max - min + 1)
        if (levelPositionRate.size > 0) {
            var i = 0
            do {
                val level: Float
                // Only the last entry, i = max - min, takes mMaxValueOfY, so it lands at 1.0; e.g.
                // min=1, max=3, mMaxValueOfY=100 and a threshold of 50 at index 1 give [0, 0.5,
                // 1.0].
                level = if (i + min - 1 == max - 1) {
                    mMaxValueOfY
                } else {
                    CustomConstants.TW_PM10_LEVEL_VALUE[i + min - 1].toFloat()
                }
                levelPositionRate[i] = if (i == 0) 0f else (level / mMaxValueOfY)
                ++i
                if (i >= levelPositionRate.size) break
            } while (true)
        }
        return levelPositionRate
    }

    override fun getLevelOfValue(value: Int): Int {
        return PM25Helper.pm25ValueTolLevel(value)
    }
}
