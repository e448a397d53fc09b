/*
 * Builds PM2.5 chart colors and gradient stops for BaseLineChartView from one of three
 * color/threshold table pairs picked at construction by PM25Helper.getCurrentStandard().
 * getDataBackgroundColors and getShaderPosition both size their result max - min + 1 and read
 * table entry i + min - 1, so color i lines up with stop i. Levels come from
 * PM25Helper.pm25ValueTolLevel.
 */
package com.garmetra.airbox.main.v2.widget.chart

import android.content.Context
import android.util.AttributeSet

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartView

class PM25ChartView
@JvmOverloads
constructor(context: Context?, attrs: AttributeSet? = null) :
    BaseLineChartView(context, attrs) {
    private val colors: IntArray
    private val values: IntArray

    init {
        // Level colors and thresholds depend on the selected standard
        when (PM25Helper.getCurrentStandard()) {
            1 -> {
                colors = CustomConstants.TW_PM25_AQI_COLOR_60
                values = CustomConstants.TW_PM25_AQI
            }
            2 -> {
                colors = CustomConstants.NASA_PM25_LEVEL_VALUE
                values = colors
            }

            else -> {
                colors = CustomConstants.TW_LEVEL_COLOR_60
                values = CustomConstants.TW_PM25_LEVEL_VALUE
            }
        }
    }

    override fun getValueRate(v: Float, min: Float?, max: Float?): Float {
        return v / (max!! - min!!)
    }

    override fun getDataBackgroundColors(max: Int, min: Int): IntArray {
        val resultColor = IntArray(max - min + 1)
        if (resultColor.size > 0) {
            var i = 0
            do {
                // An index past the end of colors, e.g. i + min - 1 = 5 on a five-entry table,
                // gets R.color.transparent instead of throwing.
                try {
                    resultColor[i] = resources.getColor(
                        colors[i + min - 1]
                    )
                } catch (e: IndexOutOfBoundsException) {
                    resultColor[i] = resources.getColor(R.color.transparent)
                }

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
                // The last entry, i = max - min, uses mMaxValueOfY and so sits at 1.0; the first
                // is always 0. With min=2, max=4, mMaxValueOfY=200 and values[2]=100 this gives
                // [0, 0.5, 1.0].
                level = if (i + min - 1 == max - 1) {
                    mMaxValueOfY
                } else {
                    values[i + min - 1].toFloat()
                }
                val levelPosition = if (i == 0) 0f else level / mMaxValueOfY
                try {
                    levelPositionRate[i] = levelPosition
                } catch (e: IndexOutOfBoundsException) {
                    levelPositionRate[i] = 0f
                }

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
