/*
 * Builds ready-made BaseAnimation instances. The fade-in resets alpha to 0 before animating, so it
 * replays even on a view that is already visible.
 */
package com.garmetra.airbox.tools.animation

import android.view.View

object AnimationFactory {

    private const val FADE_IN_DURATION_MS = 300L

    /** Fades a view in from transparent. */
    fun orderFadeInAnimation(): BaseAnimation = object : BaseAnimation() {
        override fun animate(view: View) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(FADE_IN_DURATION_MS).start()
        }
    }
}
