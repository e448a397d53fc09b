/*
 * Declares Cico, built with an optional interval that defaults to 500.
 */
package com.garmetra.airbox.tools

import android.util.SparseArray

class Cico @JvmOverloads constructor(intervalTime: Long = 500) {
    init {
        SparseArray<Any>()
    }
}
