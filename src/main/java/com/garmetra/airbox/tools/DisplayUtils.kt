/*
 * dp and sp round to whole pixels: 3 dp at density 2.625 gives 7.875, rounded to 8. The
 * pixel-to-dp direction keeps the fraction.
 */
package com.garmetra.airbox.tools

import android.content.Context
import kotlin.math.roundToInt

/**
 * Converts between dp, sp and pixels with the screen's density.
 */
object DisplayUtils {

    fun convertDpToPixel(dp: Float, context: Context): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()

    fun convertSpToPixel(sp: Float, context: Context): Int =
        (sp * context.resources.displayMetrics.scaledDensity).roundToInt()

    fun convertPixelToDp(px: Float, context: Context): Float =
        px / context.resources.displayMetrics.density
}
