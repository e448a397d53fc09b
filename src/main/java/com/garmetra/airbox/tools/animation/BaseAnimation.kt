package com.garmetra.airbox.tools.animation

import android.view.View

/**
 * An animation that can be played on any view.
 */
abstract class BaseAnimation {
    abstract fun animate(view: View)
}
