/*
 * Shows a header layout, one row per InfoDataSet and an empty footer; each row's value range is
 * built from a threshold array given to the constructor. The constructor's list must not be null
 * because it is passed on with !!. For each row, the item's level drives PM25Helper for the image
 * (loaded through Glide with fitCenter), the status text, the advice texts and the background
 * colour. The first entry of levelIndex selects which thresholds bound the printed range. A null
 * item skips the whole bind, so the recycled holder keeps whatever it showed before.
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

class AqiInfoAdapter : HeaderFooterVHAdapter<BaseRecyclerViewHolder, BaseRecyclerViewHolder, BaseRecyclerViewHolder, InfoDataSet?> {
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
        return BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_aqi_info_header_content, false))
    }

    override fun onCreateBodyViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_aqi_info_list_content, false))
    }

    override fun onCreateFooterViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(View(context))
    }

    override fun onBindHeaderViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: InfoDataSet?) {

    }

    override fun onBindFooterViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: InfoDataSet?) {

    }

    override fun onBindBodyViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: InfoDataSet?) {

        listItem?.let {

            // Both branches set the divider state, so recycled holders never keep a stale value.
            if (position == getCollectionSize() - 1) {
                holder.getView(R.id.pm_info_device_divide)!!.visibility = View.GONE

            } else {
                holder.getView(R.id.pm_info_device_divide)!!.visibility = View.VISIBLE
            }

            // The image view must exist in the row layout, because the !! throws before Glide can
            // load the resource.
            Glide.with(context)
                    .load(PM25Helper.getSuggestPM25LevelImage(it.level))
                    .apply(RequestOptions().fitCenter())
                    .into(holder.getImageView(R.id.pm_info_pm_level_image)!!)

            // Type 0 uses the level-text helper, and any other type uses the V2 status string.
            val pm25Text = if (it.type == 0) PM25Helper.getSuggestPM25LevelText(it.level) else PM25Helper.getStatusString_V2(it.level)
            holder.getTextView(R.id.pm_info_pm_level_text)!!.text = pm25Text

            holder.getTextView(R.id.pm_info_advice_public)?.text = PM25Helper.getSuggestPublicString(it!!.level)
            holder.getTextView(R.id.pm_info_advice_groups)?.text = PM25Helper.getSuggestGroupsString(it!!.level)

            holder.getRelativeLayout(R.id.pm_info_pm_level_background)?.setBackgroundColor(PM25Helper.getSuggestPM25LevelBackgroundColor(it!!.level))


            val list = it.levelIndex
            // levelIndex needs at least one entry; its first entry is a 1-based position into
            // values.
            val index = list[0]

            // the range starts one above the previous level's upper value
            var start = 0
            // Index 1 is the lowest level, so its range starts at 0 instead of reading values[-1].
            if (index != 1) {
                start = values[index - 2] + 1
            }
            // With values [50, 100, 150] and index 2, start = 50 + 1 = 51 and end = 100, so the
            // row shows "51-100".
            val end = values[index - 1]

            // Equal bounds print a single open-ended value: values [50, 51] with index 2 give
            // start 51 and end 51, shown as "≧51".
            if (start == end) {
                holder.getTextView(R.id.pm_info_pm_value_one)!!.text = "≧$start"
            } else {
                holder.getTextView(R.id.pm_info_pm_value_one)!!.text = "$start-$end"
            }
            // The colour is picked by the level index, not by the item's level.
            holder.getTextView(R.id.pm_info_pm_value_one)?.setBackgroundColor(PM25Helper.getPMTextColor(index))
        }
    }
}
