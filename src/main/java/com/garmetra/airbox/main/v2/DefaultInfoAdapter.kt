/*
 * Uses the same header, body and footer structure as the other info adapters, but each row can
 * show up to three value ranges built from a threshold array given to the constructor. The row's
 * level drives PM25Helper for the Glide-loaded image, the status text, the advice texts and the
 * background colour. levelIndex decides which thresholds are printed. With exactly one index, a
 * single "≧" value appears and the other two range views are hidden; otherwise the first three
 * indexes give three consecutive ranges. Items must be non-null at bind time, because listItem is
 * read with !!.
 */
package com.garmetra.airbox.main.v2

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.tools.animation.CustomViewUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.garmetra.airbox.tools.recyclerview.HeaderFooterVHAdapter

class DefaultInfoAdapter : HeaderFooterVHAdapter<BaseRecyclerViewHolder, BaseRecyclerViewHolder, BaseRecyclerViewHolder, InfoDataSet?> {
    /**
     * Per-level upper values, read with a 1-based level index minus one.
     */
    private val values: IntArray

    constructor(context: Context, list: List<InfoDataSet>?, values: IntArray) : super(true, false, context, list!!) {
        this.values = values
    }

    override fun isAutoLoadEnable(): Boolean {
        return false
    }

    override fun getInitItemCount(): Int {
        return 0
    }

    override fun onCreateHeaderViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_default_info_header_content, false))
    }

    override fun onCreateBodyViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_default_info_list_content, false))
    }

    override fun onCreateFooterViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(View(context))
    }

    override fun onBindHeaderViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: InfoDataSet?) {

    }

    override fun onBindFooterViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: InfoDataSet?) {

    }

    override fun onBindBodyViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: InfoDataSet?) {

        // The divider is hidden only for the row whose position equals getCollectionSize() - 1;
        // both branches are needed because holders are recycled.
        if (position == getCollectionSize() - 1) {
            holder.getView(R.id.pm_info_device_divide)!!.visibility = View.GONE

        } else {
            holder.getView(R.id.pm_info_device_divide)!!.visibility = View.VISIBLE
        }

        Glide.with(context)
                .load(PM25Helper.getSuggestPM25LevelImage(listItem!!.level))
                .apply(RequestOptions().fitCenter())
                .into(holder.getImageView(R.id.pm_info_pm_level_image)!!)

        // Type 0 uses the level-text helper, and any other type uses the V2 status string.
        val pm25Text = if (listItem.type == 0) PM25Helper.getSuggestPM25LevelText(listItem!!.level) else PM25Helper.getStatusString_V2(listItem.level)
        holder.getTextView(R.id.pm_info_pm_level_text)!!.text = pm25Text

        holder.getTextView(R.id.pm_info_advice_public)?.text = PM25Helper.getSuggestPublicString(listItem!!.level)
        holder.getTextView(R.id.pm_info_advice_groups)?.text = PM25Helper.getSuggestGroupsString(listItem!!.level)

        holder.getRelativeLayout(R.id.pm_info_pm_level_background)?.setBackgroundColor(PM25Helper.getSuggestPM25LevelBackgroundColor(listItem!!.level))


        val list = listItem!!.levelIndex
        // Any size other than exactly 1 takes the three-range branch, which reads list[0] to
        // list[2], so levelIndex needs at least three entries there.
        val size: Int? = list?.size

        // a single index shows one open-ended value, otherwise three ranges are shown
        if (size == null || size != 1) {

            // These views are shown again because the single-index branch hides them, and a
            // recycled holder may still have them hidden.
            holder.getView(R.id.pm_info_pm_value_two)!!.visibility = View.VISIBLE
            holder.getView(R.id.pm_info_pm_value_three)!!.visibility = View.VISIBLE

            // Level index 1 starts at 0, so list [1, 2, 3] with values [50, 100, 150] gives
            // "0-50".
            if (list[0] == 1) {
                holder.getTextView(R.id.pm_info_pm_value_one)!!.text = "0-${values[list[0]-1]}"
                holder.getTextView(R.id.pm_info_pm_value_one)?.setBackgroundColor(PM25Helper.getPMTextColor(list[0]))
            } else {
                // Otherwise the first range starts one above the previous threshold: list[0] = 2
                // with the same values gives "51-100".
                holder.getTextView(R.id.pm_info_pm_value_one)?.text = "${values[list[0]-2]+1}-${values[list[0]-1]}"
                holder.getTextView(R.id.pm_info_pm_value_one)?.setBackgroundColor(PM25Helper.getPMTextColor(list[0]))
            }
            // The second and third ranges each start one above the preceding range's top, so list
            // [1, 2, 3] with values [50, 100, 150] reads "0-50", "51-100" and "101-150".
            holder.getTextView(R.id.pm_info_pm_value_two)?.text = "${values[list[0]-1]+1}-${values[list[1]-1]}"
            holder.getTextView(R.id.pm_info_pm_value_two)?.setBackgroundColor(PM25Helper.getPMTextColor(list[1]))
            holder.getTextView(R.id.pm_info_pm_value_three)?.text = "${values[list[1]-1]+1}-${values[list[2]-1]}"
            holder.getTextView(R.id.pm_info_pm_value_three)?.setBackgroundColor(PM25Helper.getPMTextColor(list[2]))

        } else {
            // A single index prints only that level's threshold: list [3] with values [50, 100,
            // 150] gives "≧150".
            holder.getTextView(R.id.pm_info_pm_value_one)!!.text = "≧${values[list[0]-1]}"
            holder.getTextView(R.id.pm_info_pm_value_one)?.setBackgroundColor(PM25Helper.getPMTextColor(list[0]))
            // The unused range views are hidden so a recycled holder does not show three-range
            // text.
            holder.getView(R.id.pm_info_pm_value_two)!!.visibility = View.GONE
            holder.getView(R.id.pm_info_pm_value_three)!!.visibility = View.GONE
        }

    }

}
