/*
 * Shows a filter list whose first item acts as a select-all header, followed by individually
 * toggled body rows and a blank footer. Header and body rows inflate the same row layout. The
 * header shows a select-all or cancel label, and body rows show item names. Clicking the header
 * copies its flag into every body item, and clicking a body item updates the header so it is set
 * only while all body items are set. All state lives in the FilterDataSet items of collection,
 * with the header at index 0.
 */
package com.garmetra.airbox.main.v2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.tools.Arith
import com.garmetra.airbox.tools.animation.CustomViewUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.garmetra.airbox.tools.recyclerview.HeaderFooterVHAdapter

/**
 * The list is asserted non-null, so passing null throws NullPointerException at construction.
 */
class FilterAdapter(context: Context, list: List<FilterDataSet>?) : HeaderFooterVHAdapter<BaseRecyclerViewHolder, BaseRecyclerViewHolder, BaseRecyclerViewHolder, FilterDataSet>(true, false, context, list!!) {

    override fun onCreateHeaderViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder = BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_filter_list_content, false))

    override fun onCreateBodyViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder = BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_filter_list_content, false))

    override fun onCreateFooterViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder = BaseRecyclerViewHolder(View(context))

    override fun onBindHeaderViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: FilterDataSet?) {
        listItem?.let {
            Arith.setCheckBox(holder.getImageButton(R.id.pm_filter_check_box)!!, listItem.isFilterEnable)
            updateSelectedTextView(holder, listItem)

            val clickListener = View.OnClickListener {
                listItem.setIsFilter(!listItem.isFilterEnable)
                Arith.setCheckBox(holder.getImageButton(R.id.pm_filter_check_box)!!, listItem.isFilterEnable)
                updateSelectedTextView(holder, listItem)
                // The header (index 0) applies its state to every body item
                collection.forEachIndexed { index, filterDataSet ->
                    if (index != 0) {
                        filterDataSet.setIsFilter(listItem.isFilterEnable)
                    }
                }
                // Refreshes positions 1 through size-1 so the rebound body rows show the copied
                // flag; with a header and four filters that is positions 1 to 4.
                this.notifyItemRangeChanged(1, collection.size - 1)
            }

            // The row layout and the check box share one listener, so a tap on either toggles the
            // item once.
            holder.getView(R.id.pm_filter_check_layout)!!.setOnClickListener(clickListener)
            holder.getView(R.id.pm_filter_check_box)!!.setOnClickListener(clickListener)
            holder.getImageView(R.id.pm_filter_divide_line)!!.visibility = View.GONE
        }
    }

    /**
     * Picks the header label from its flag: unset shows pm_filter_all_selected, set shows
     * pm_filter_all_cancel; a missing text view is skipped by the safe call.
     */
    private fun updateSelectedTextView(holder: BaseRecyclerViewHolder, listItem: FilterDataSet) {
        if (!listItem.isFilterEnable) {
            holder.getTextView(R.id.pm_filter_txt)?.text = AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_all_selected)
        } else {
            holder.getTextView(R.id.pm_filter_txt)?.text = AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_all_cancel)
        }
    }

    override fun onBindBodyViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: FilterDataSet?) {
        listItem?.let {
            Arith.setCheckBox(holder.getImageButton(R.id.pm_filter_check_box)!!, listItem.isFilterEnable)
            val clickListener = View.OnClickListener {
                listItem.setIsFilter(!listItem.isFilterEnable)
                Arith.setCheckBox(holder.getImageButton(R.id.pm_filter_check_box)!!, listItem.isFilterEnable)
                // Keep the header's select-all state in sync with the body items
                if (!listItem.isFilterEnable) {
                    // Unchecking any body item clears the header without scanning the others.
                    collection[0].setIsFilter(false)
                    notifyItemChanged(0)
                } else {
                    // Checking an item sets the header only if every body item is now set; with
                    // three items, two already set, checking the third sets index 0 and redraws
                    // it.
                    if (checkSelectedStatus()) {
                        collection[0].setIsFilter(true)
                        notifyItemChanged(0)
                    }
                }
            }
            holder.getView(R.id.pm_filter_check_layout)!!.setOnClickListener(clickListener)
            holder.getView(R.id.pm_filter_check_box)!!.setOnClickListener(clickListener)
            holder.getTextView(R.id.pm_filter_txt)!!.text = listItem.getName()
        }
    }

    override fun onBindFooterViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: FilterDataSet?) {

    }

    /**
     * Returns false at the first unset body item, leaving the function because forEachIndexed is
     * inline; with no body items it returns true.
     */
    private fun checkSelectedStatus(): Boolean {
        collection.forEachIndexed { index, filterDataSet ->
            if (index != 0) {
                if (!filterDataSet.isFilterEnable) {
                    return false
                }
            }
        }
        return true
    }

    override fun isAutoLoadEnable(): Boolean = false

    override fun getInitItemCount(): Int = 0

}
