package com.garmetra.airbox.tools.animation

import android.view.View

/**
 * Plays an animation on a view: `AnimationManager.with(view, animation).onAnimate()`. A null view
 * or animation plays nothing.
 */
class AnimationManager private constructor(private val view: View?, private val animation: BaseAnimation?) {

    fun onAnimate() {
        if (view != null && animation != null) {
            animation.animate(view)
        }
    }

    companion object {
        fun with(view: View?, animation: BaseAnimation?): AnimationManager = AnimationManager(view, animation)
    }
}
