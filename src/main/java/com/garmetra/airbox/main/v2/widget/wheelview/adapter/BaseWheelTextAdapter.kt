package com.garmetra.airbox.main.v2.widget.wheelview.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes

import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.animation.CustomViewUtils

/**
 * base text wheel adapter
 */
abstract class BaseWheelTextAdapter @JvmOverloads constructor(context: Context, private var itemLayoutResourceId: Int, private var itemTextResourceId: Int = 0) : BaseWheelAdapter() {
    // Current text size
    private var currentTextSize = 0

    // Default text color
    private var textColor = Color.BLACK

    // Current text color
    private var currentTextColor = Color.RED

    // Default text size
    private var textSize = 0

    /**
     * Stays 0 here, so getView returns null and getEmptyItem can only hand back a supplied
     * convertView.
     */
    private var emptyItemResource = 0

    // Context
    private var context: Context? = context

    // Layout inflater
    private var inflater: LayoutInflater? = null

    // Constructor
    init {
        // Default size is 12dp converted to pixels, because configureTextView applies it in
        // COMPLEX_UNIT_PX.
        this.textSize = CustomViewUtils.convertDpToPixel(12f, context)
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    // Items are plain TextViews created in code
    protected constructor(context: Context) : this(context, -1)

    /**
     * Sets the text color
     *
     * @param colorId the text color to set
     */
    fun setTheTextColor(@ColorRes colorId: Int) {
        textColor = context!!.resources.getColor(colorId)
    }

    /**
     * Sets the current text color
     *
     * @param colorId the text color to set
     */
    fun setTheCurrentTextColor(@ColorRes colorId: Int) {
        currentTextColor = context!!.resources.getColor(colorId)
    }

    /**
     * Sets the current text size
     */
    fun setTheCurrentTextSize(@DimenRes dimensId: Int) {
        currentTextSize = context!!.resources.getDimensionPixelSize(dimensId)
    }

    override fun getItemView(index: Int, convertView: View?, parent: ViewGroup?): View? {
        // An index outside 0 until itemsCount gives no view.
        if (index in 0 until itemsCount) {
            // A recycled convertView is reused; a new view is built only when none is given.
            val view = if (convertView == null) getView(itemLayoutResourceId, parent) else convertView
            val textView = getTextView(view, itemTextResourceId)
            if (textView != null) {
                val text = getItemTextImp(index)
                textView.text = text ?: ""
                // Only plain TextViews built in code (layout id -1) are styled here; inflated
                // layouts keep their own styling.
                if (itemLayoutResourceId == -1) {
                    configureTextView(textView)
                }
            }
            return view
        }
        return null
    }

    override fun getCurrentItemView(index: Int, convertView: View?, parent: ViewGroup?): View? {
        if (index in 0 until itemsCount) {
            val view = if (convertView == null) getView(itemLayoutResourceId, parent) else convertView
            val textView = getTextView(view, itemTextResourceId)
            if (textView != null) {
                val text = getItemTextImp(index)
                textView.text = text ?: ""
                if (itemLayoutResourceId == -1) {
                    configureCurrentTextView(textView)
                } else {
                    // Inflated layouts still get the current color, so the centre item stands out
                    // from the others.
                    textView.setTextColor(currentTextColor)
                }
            }
            return view
        }
        return null
    }

    override fun getEmptyItem(convertView: View?, parent: ViewGroup?): View? {
        val view = if (convertView == null) getView(emptyItemResource, parent) else convertView
        if (emptyItemResource == -1 && view is TextView) {
            configureTextView(view)
        }
        return view
    }

    /**
     * Configures text view. Is called for views created as plain TextViews.
     *
     * @param view the text view to be configured
     */
    protected fun configureTextView(view: TextView) {
        view.setTextColor(textColor)
        view.gravity = Gravity.CENTER
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize!!.toFloat())
        view.setLines(1)
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    /**
     * Configures current text view. Is called for views created as plain TextViews.
     *
     * @param view the text view to be configured
     */
    protected fun configureCurrentTextView(view: TextView) {
        view.setTextColor(currentTextColor)
        view.gravity = Gravity.CENTER
        // currentTextSize stays 0 until setTheCurrentTextSize is called.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize.toFloat())
        view.setLines(1)
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    /**
     * Gets a text item
     *
     * @param index the item index
     * @return the text of specified items
     */
    protected abstract fun getItemTextImp(index: Int): CharSequence?

    /**
     * Loads a text view from view
     *
     * @param view         the text view or layout containing it
     * @param textResource the text resource Id in layout
     * @return the loaded text view
     */
    private fun getTextView(view: View?, textResource: Int): TextView? {
        return try {
            // Text id 0 means the view itself must be the TextView; if it is not, null is returned
            // and the caller sets no text.
            if (textResource == 0 && view is TextView) {
                view
            } else if (textResource != 0) {
                // A view under that id that is not a TextView throws ClassCastException, which is
                // rethrown below as IllegalStateException.
                view!!.findViewById<View>(textResource) as TextView?
            } else null
        } catch (e: ClassCastException) {
            MyLog.e("AbstractWheelAdapter", "You must supply a resource ID for a TextView")
            throw IllegalStateException("AbstractWheelAdapter requires the resource ID to be a TextView", e)
        }
    }

    /**
     * Loads a view from resources
     *
     * @param resource the resource Id
     * @return the loaded view or null if resource is not set
     */
    private fun getView(resource: Int, parent: ViewGroup?): View? {
        // 0 means no view. -1 builds a plain TextView that configureTextView styles. Any other id
        // is inflated without attaching, so the wheel adds it to the parent itself.
        return when (resource) {
            0 -> null
            -1 -> TextView(context)
            else -> inflater!!.inflate(resource, parent, false)
        }
    }
}
