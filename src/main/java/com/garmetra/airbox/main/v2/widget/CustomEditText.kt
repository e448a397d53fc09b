package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * Search box that can be made editable on demand, opens and closes the soft keyboard, and reports
 * the Back key pressed while the keyboard is up.
 */
class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    interface CustomEdiTextInterface {
        interface onKeyPreImeListener {
            fun onKeyEventActionDown()
        }
    }

    private var onKeyPreImeListener: CustomEdiTextInterface.onKeyPreImeListener? = null

    private val inputMethodManager: InputMethodManager
        get() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * True while the input method is attached to this field.
     */
    fun isInputMethodEnable(): Boolean {
        return inputMethodManager.isActive(this)
    }

    /**
     * Editable means focusable: the field takes the focus and the cursor only while editable.
     */
    fun setEditable(editable: Boolean) {
        isFocusable = editable
        isFocusableInTouchMode = editable
        isCursorVisible = editable
        if (editable) requestFocus() else clearFocus()
    }

    fun setInputMethod(show: Boolean) {
        if (show) {
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        } else {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    fun setOnKeyPreImeListener(listener: CustomEdiTextInterface.onKeyPreImeListener?) {
        onKeyPreImeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            onKeyPreImeListener?.onKeyEventActionDown()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
