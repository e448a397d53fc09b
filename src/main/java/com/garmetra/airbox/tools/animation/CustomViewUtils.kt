/*
 * Thin view helpers. In inflation, attachToRoot decides whether parent receives the view or only
 * lends its layout params. The dp conversion passes straight through to DisplayUtils.
 */
package com.garmetra.airbox.tools.animation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.garmetra.airbox.tools.DisplayUtils

object CustomViewUtils {

    fun inflateView(context: Context, parent: ViewGroup, @LayoutRes layout: Int, attachToRoot: Boolean): View =
        LayoutInflater.from(context).inflate(layout, parent, attachToRoot)

    fun convertDpToPixel(dp: Float, context: Context): Int = DisplayUtils.convertDpToPixel(dp, context)
}
