/*
 * Shows model names in a RecyclerView, one inflated row per string in items. Each row's container
 * forwards its taps to the row's holder, and every holder is wired to the one listener given at
 * construction, so the caller maps the reported position back to a name in its own list.
 */
package com.garmetra.airbox.main.apmode.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.R
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import java.util.ArrayList

/**
 * One row per model name. A tap on a row reaches the listener as
 * onSpecificViewClick(R.id.model_cl, position).
 */
class SelectModelAdapter(
    private val listener: BaseRecyclerViewHolder.OnItemClickListener,
    private val context: Context,
    private val items: ArrayList<String>
) : RecyclerView.Adapter<BaseRecyclerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
        val holder = BaseRecyclerViewHolder(
            LayoutInflater.from(context).inflate(R.layout.m_ap_mode_select_model_item, parent, false)
        )
        // Holders are reused across positions, so the listener is set once when the holder is
        // made, not on each bind.
        holder.setOnItemClickListener(listener)
        return holder
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        // getItemCount bounds position to items, so the index never runs past the list.
        holder.getTextView(R.id.model_txt)?.text = items[position]
        holder.getView(R.id.model_cl)?.setOnClickListener(holder)
    }

    override fun getItemCount(): Int = items.size
}
