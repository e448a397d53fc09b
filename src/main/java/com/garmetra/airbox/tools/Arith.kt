/*
 * Holds helpers for views and chart axes: sending a local broadcast that carries only an action,
 * showing an ImageButton as on or off, and building y-axis labels. findMinAndMax returns {min,
 * max}, the shape both setYAxis methods read. They fill the caller's label array in place, with
 * the largest value at index 0 and the bottom label at the last index.
 */
package com.garmetra.airbox.tools

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmetra.airbox.R

object Arith {
    fun setAction(context: Context?, act: String?) {
        val intent = Intent()
        intent.action = act
        // context!! throws NullPointerException when no context is given.
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
    }

    fun setCheckBox(viewById: View, enable: Boolean) {
        if (enable) {
            (viewById as ImageButton).setImageResource(R.drawable.user_onoff_enable)
        } else {
            (viewById as ImageButton).setImageResource(R.drawable.user_onoff_disable)
        }
    }

    /**
     * Only 1 counts as enabled. In both overloads, a view that isn't an ImageButton throws
     * ClassCastException.
     */
    fun setCheckBox(viewById: View, enable: Int) {
        if (enable == 1) {
            (viewById as ImageButton).setImageResource(R.drawable.user_onoff_enable)
        } else {
            (viewById as ImageButton).setImageResource(R.drawable.user_onoff_disable)
        }
    }

    fun findMinAndMax(list: List<*>): FloatArray {
        val minMax = floatArrayOf(Float.MAX_VALUE, -Float.MAX_VALUE)
        for (i in 0..list.size - 1) {
            val f = list[i] as Float
            minMax[0] = if (f < minMax[0]) f else minMax[0]
            minMax[1] = if (f > minMax[1]) f else minMax[1]
        }
        // An empty list leaves both sentinels in place, so the range falls back to 0 to 5.
        if (minMax[0] == Float.MAX_VALUE) {
            minMax[0] = 0f
        }
        if (minMax[1] == -Float.MAX_VALUE) {
            minMax[1] = 5f
        }
        // Both ends are floored to one decimal, e.g. 3.47 gives 3.4 and -1.23 gives -1.3.
        minMax[0] = decimalFormat(1, minMax[0].toDouble(), false).toFloat()
        minMax[1] = decimalFormat(1, minMax[1].toDouble(), false).toFloat()
        return minMax
    }

    @Throws(CloneNotSupportedException::class)
    fun setYAxisValueWithDeltaAsInteger(values: FloatArray, mYAxis: Array<String>, isNegative: Boolean): Array<String> {
        val valuesCount = mYAxis.size
        var temp_ceil = 1
        // The array is cloned so that raising the minimum below leaves the caller's array
        // unchanged.
        val valueMinAndMax = values.clone()
        val delta = valueMinAndMax[1] - valueMinAndMax[0]
        if (delta != 0f) {
            // Example with 6 labels, min 2 and max 20: the step is ceil(18 / 4) = 5. The bottom, 2
            // - 5, is not above 0, so the last label is "0" and the rest read 25, 20, 15, 10, 5.
            temp_ceil = Math.ceil(delta.toDouble() / (valuesCount - 2)).toInt()
        }
        if (!isNegative && (valueMinAndMax[0] - temp_ceil).toInt() <= 0) {
            mYAxis[valuesCount - 1] = "0"
            valueMinAndMax[0] = temp_ceil.toFloat()
        } else {
            mYAxis[valuesCount - 1] = (valueMinAndMax[0] - temp_ceil).toInt().toString()
        }
        for (i in (valuesCount - 2) downTo 0) {
            mYAxis[i] = (valueMinAndMax[0] + (valuesCount - 2 - i) * temp_ceil).toInt().toString()
        }
        return mYAxis
    }

    @Throws(CloneNotSupportedException::class)
    fun setYAxisValueWithDeltaAsFloat(values: FloatArray, mYAxis: Array<String>): Array<String> {
        val valuesCount = mYAxis.size
        var temp_ceil = 0.01f
        val valueMinAndMax = values.clone()
        val delta = valueMinAndMax[1] - valueMinAndMax[0]
        if (delta != 0f) {
            val temp = decimalFormat(2, delta.toDouble() / (valuesCount - 2), true)
            temp_ceil = (temp + 0.01f).toFloat()
        }
        // Unlike the integer version, a bottom of exactly 0 is kept. Labels come from a Double, so
        // 0.5 shows as "0.5".
        if (valueMinAndMax[0] - temp_ceil < 0) {
            mYAxis[valuesCount - 1] = "0.00"
            valueMinAndMax[0] = temp_ceil
        } else {
            mYAxis[valuesCount - 1] = decimalFormat(2, (valueMinAndMax[0] - temp_ceil).toDouble(), true).toString()
        }
        for (i in (valuesCount - 2) downTo 0) {
            mYAxis[i] = decimalFormat(2, (valueMinAndMax[0] + (valuesCount - 2 - i) * temp_ceil).toDouble(), true).toString()
        }
        return mYAxis
    }

    fun checkLength(str: String): String {
        if (str.length > 11) {
            return str.substring(0, 11)
        }
        return str
    }

    @JvmStatic
    fun decimalFormat(digits: Int, value: Double, round: Boolean): Double {
        val s = Math.pow(10.0, digits.toDouble()).toInt()

        val temp: Double
        if (round) {
            temp = Math.rint(value * s)
        } else {
            temp = Math.floor(value * s)
        }
        return temp / s
    }
}
