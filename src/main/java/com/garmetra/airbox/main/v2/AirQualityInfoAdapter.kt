/*
 * Binds a list of AirQualityInfoDataSet entries as a header row, body rows and an empty footer,
 * with HeaderFooterVHAdapter choosing which create and bind method runs for each position. The
 * header shows the item's level title and unit. Each body row passes the item's level to
 * PM25Helper for its image, status text, advice texts and background colour, and prints its
 * levelRange either as "low-high" or as an open-ended "≧high". The divider under a body row is
 * hidden only when its position equals getCollectionSize() - 1.
 */
package com.garmetra.airbox.main.v2

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.tools.animation.CustomViewUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.garmetra.airbox.tools.recyclerview.HeaderFooterVHAdapter

class AirQualityInfoAdapter : HeaderFooterVHAdapter<BaseRecyclerViewHolder, BaseRecyclerViewHolder, BaseRecyclerViewHolder, AirQualityInfoDataSet> {

    constructor(context: Context, list: List<AirQualityInfoDataSet>)
            : super(true, false, context, list)

    override fun isAutoLoadEnable(): Boolean {
        return false
    }

    override fun getInitItemCount(): Int {
        return 0
    }

    override fun onCreateHeaderViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_air_quality_info_header_content, false))
    }

    override fun onCreateBodyViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_air_quality_info_list_content, false))
    }

    override fun onCreateFooterViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        // The footer is a bare View with no layout, so onBindFooterViewHolderImp has nothing to
        // fill.
        return BaseRecyclerViewHolder(View(context))
    }

    override fun onBindHeaderViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: AirQualityInfoDataSet) {
        // Both ids must exist in the header layout, because the !! throws during binding if either
        // view is missing.
        holder.getTextView(R.id.pm_air_quality_info_level_title)!!.text = listItem.levelTitle
        holder.getTextView(R.id.pm_air_quality_info_unit_char)!!.text = listItem.unit
    }

    override fun onBindFooterViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: AirQualityInfoDataSet) {

    }

    override fun onBindBodyViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: AirQualityInfoDataSet) {

        // Both branches set visibility because holders are recycled; a holder that was once the
        // last row would otherwise keep its divider hidden.
        if (position == getCollectionSize() - 1) {
            holder.getView(R.id.pm_info_device_divide)!!.visibility = View.GONE

        } else {
            holder.getView(R.id.pm_info_device_divide)!!.visibility = View.VISIBLE
        }

        val value = listItem.level
        // All five level lookups use the same value, so the image, text, advice and colours always
        // describe one level.
        holder.getImageView(R.id.pm_info_pm_level_image)?.setImageResource(PM25Helper.getSuggestPM25LevelImage(value))
        holder.getTextView(R.id.pm_info_pm_level_text)!!.text = PM25Helper.getStatusString_V2(value)
        holder.getTextView(R.id.pm_info_advice_public)?.text = PM25Helper.getSuggestPublicString(value)
        holder.getTextView(R.id.pm_info_advice_groups)?.text = PM25Helper.getSuggestGroupsString(value)
        holder.getRelativeLayout(R.id.pm_info_pm_level_background)?.setBackgroundColor(PM25Helper.getSuggestPM25LevelBackgroundColor(value))

        // an empty lower bound marks an open-ended range
        if (listItem.levelRange!![0].toString().length == 0) {
            // Only the second element is printed, so a range whose first element is empty and
            // whose second is 500 shows "≧500".
            holder.getTextView(R.id.pm_air_quality_info_value)!!.text = "≧${listItem.levelRange!![1]}"
        } else {
            // With both bounds present, a range of 36 and 53 shows "36-53".
            holder.getTextView(R.id.pm_air_quality_info_value)?.text = "${listItem.levelRange!![0]}-${listItem.levelRange!![1]}"
        }

        // The colour index is the level minus one for levels below 10 and the level itself from 10
        // up: level 4 uses colour 3, and level 10 uses 10.
        val p: Int = if (value < 10) value-1 else value
        holder.getTextView(R.id.pm_air_quality_info_value)?.setBackgroundColor(PM25Helper.getPMTextColor(p))
    }
}
