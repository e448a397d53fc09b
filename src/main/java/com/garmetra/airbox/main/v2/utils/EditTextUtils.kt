package com.garmetra.airbox.main.v2.utils

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import androidx.core.content.ContextCompat

object EditTextUtils {

    /**
     * Toggles a password field between hidden and shown text and puts the matching icon at
     * drawableIndex (0 left, 1 top, 2 right, 3 bottom): shownIcon while the text shows, hiddenIcon
     * while it is hidden. The cursor stays at the end.
     */
    fun updatePasswordEtTransformationMethod(editText: EditText, drawableIndex: Int, shownIcon: Int, hiddenIcon: Int) {
        val show = editText.transformationMethod is PasswordTransformationMethod
        editText.transformationMethod =
            if (show) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        val drawables = editText.compoundDrawables
        drawables[drawableIndex] = ContextCompat.getDrawable(editText.context, if (show) shownIcon else hiddenIcon)
        editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3])
        editText.setSelection(editText.text.length)
    }
}
