package com.garmetra.airbox.tools.recyclerview

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A row holder that finds its views by id and, as the click listener of its views, reports each
 * click to its item listener with the row position.
 */
open class BaseRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun getView(@IdRes id: Int): View? = itemView.findViewById(id)

    fun getTextView(@IdRes id: Int): TextView? = itemView.findViewById(id)

    fun getImageView(@IdRes id: Int): ImageView? = itemView.findViewById(id)

    fun getImageButton(@IdRes id: Int): ImageButton? = itemView.findViewById(id)

    fun getRelativeLayout(@IdRes id: Int): RelativeLayout? = itemView.findViewById(id)

    fun getLinearLayout(@IdRes id: Int): LinearLayout? = itemView.findViewById(id)

    /** Reports a click on any of the row's views (the row itself included) with that view's id. */
    override fun onClick(v: View) {
        onItemClickListener?.onSpecificViewClick(v.id, adapterPosition)
    }

    interface OnItemClickListener {
        fun onRootViewClick(position: Int)
        fun onSpecificViewClick(id: Int, position: Int)
    }
}
