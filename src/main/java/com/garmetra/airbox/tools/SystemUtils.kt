package com.garmetra.airbox.tools

import android.app.ActivityManager
import android.content.Context

object SystemUtils {

    /** The memory this app may use, in bytes. */
    fun getMemorySize(context: Context): Int {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.memoryClass * 1024 * 1024
    }
}
