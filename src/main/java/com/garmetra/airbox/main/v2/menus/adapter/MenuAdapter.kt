package com.garmetra.airbox.main.v2.menus.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.R
import com.garmetra.airbox.tools.animation.CustomViewUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder

/**
 * One row per menu label; a tap on a row reports pm_menu_item_lay with the row's position.
 */
class MenuAdapter(
    private val listener: BaseRecyclerViewHolder.OnItemClickListener,
    private val context: Context,
    private val list: MutableList<String>
) : RecyclerView.Adapter<BaseRecyclerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
        val holder = BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_menu_list_content, false))
        holder.setOnItemClickListener(listener)
        holder.getView(R.id.pm_menu_item_lay)!!.setOnClickListener(holder)
        return holder
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        holder.getTextView(R.id.pm_menu_item_txt)!!.text = list[position]
    }

    override fun getItemCount(): Int = list.size

    fun updateList(dataSet: List<String>) {
        // The model hands back the same list it rebuilds, so copy before clearing.
        val labels = ArrayList(dataSet)
        list.clear()
        list.addAll(labels)
        notifyDataSetChanged()
    }
}
