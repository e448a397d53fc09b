package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * ImageButton that remembers the last image resource given to it (the eye toggle of the password
 * dialogs reads it to tell its state).
 */
class MyImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageButton(context, attrs) {
    var imageResource = 0
        private set

    override fun setImageResource(resId: Int) {
        imageResource = resId
        super.setImageResource(resId)
    }
}
