/*
 * Shows each integer from minValue to maxValue as one wheel item, formatted with the optional
 * format string.
 */
package com.garmetra.airbox.main.v2.widget.wheelview.adapter

import android.content.Context

/**
 * Numerical wheel adapter.
 */
class NumericalWheelAdapter @JvmOverloads constructor(context: Context?, private val minValue: Int = 0, private val maxValue: Int = 9, private val format: String? = null) : BaseWheelTextAdapter(context!!) {
    override fun getItemTextImp(index: Int): CharSequence? {
        if (index in 0 until itemsCount) {
            // Index maps linearly: with minValue 5, index 3 yields 8.
            val value = minValue + index
            return if (format != null) String.format(format, value) else value.toString()
        }
        return null
    }

    override fun getItemsCount(): Int {
        // Both ends are included, so 0..9 gives 10 items.
        return maxValue - minValue + 1
    }
}
