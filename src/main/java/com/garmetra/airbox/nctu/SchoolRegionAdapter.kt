/*
 * Lists region names in a dropdown and styles the row matching selectedPosition with the focused
 * background and text color, and every other row with the unfocused ones.
 */
package com.garmetra.airbox.nctu

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.garmetra.airbox.R

/**
 * School region adapter.
 */
class SchoolRegionAdapter(context: Context, resource: Int, objects: Array<out CharSequence>) : ArrayAdapter<CharSequence>(context, resource, objects) {
    /**
     * Starts at 5, so row 5 shows as focused until RegionSelectedListener writes a new selection.
     */
    var selectedPosition = 5
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast assumes the resource layout's root is a TextView.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        val bgResId: Int
        val textColorResId: Int
        if (selectedPosition == position) {
            bgResId = R.drawable.bg_nctu_region_focused
            textColorResId = R.color.nctu_text_focused
        } else {
            bgResId = R.drawable.bg_nctu_region_unfocused
            textColorResId = R.color.nctu_text_unfocused
        }
        view.background = context.resources.getDrawable(bgResId)
        view.setTextColor(context.resources.getColor(textColorResId))
        return view
    }
}
