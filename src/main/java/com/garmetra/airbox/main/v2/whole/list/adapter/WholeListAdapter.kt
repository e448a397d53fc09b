/*
 * Binds device air-quality readings into a RecyclerView through a header/body/footer base adapter.
 * The header row shows one device, plus distance and compass direction when it is a recommended
 * device, or an error message when its ID is empty. Body rows show each device's reading, level
 * face, icon, temperature, humidity and time, or a progress bar in the last row while loading.
 * Both row kinds read the unit setting to pick PM2.5 or PM10 and the level derived from it. Clicks
 * on rows are routed to the fragment given to the constructor, and the two list-update overrides
 * adjust currentItemCount before the base class applies the new list.
 */
package com.garmetra.airbox.main.v2.whole.list.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.whole.list.WholeListFragment
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.animation.CustomViewUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.garmetra.airbox.tools.recyclerview.HeaderFooterVHAdapter
import java.lang.ref.WeakReference
import java.math.BigDecimal

/**
 * Passes the list to the base class with `!!`, so constructing with a null list throws.
 */
class WholeListAdapter(
        reference: WholeListFragment,
        context: Context,
        list: List<DeviceDataSet?>?) : HeaderFooterVHAdapter<BaseRecyclerViewHolder, BaseRecyclerViewHolder, BaseRecyclerViewHolder, DeviceDataSet?>(true, false, context, list!!) {

    /**
     * Holds the fragment that every created header and body holder receives as its item click
     * listener; the value is read from the WeakReference once, at construction, and kept in this
     * field.
     */
    private val instance: WholeListFragment? = WeakReference(reference).get()

    /**
     * Binds one body row; positions at or beyond collectionSize are skipped, and a null item
     * leaves the holder as it was.
     */
    override fun onBindBodyViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: DeviceDataSet?) {
        // Avoid the exception
        if (collectionSize <= position) return
        listItem?.also {
            // While loading, the row at itemCount - 1 hides the device content and shows the
            // progress bar, and nothing else is bound. Every other row reverses both visibilities,
            // so a recycled spinner row shows content again.
            if (isLoading && position == itemCount - 1) {
                holder.getView(R.id.pm_device_item_lay_background)!!.visibility = View.GONE
                holder.getView(R.id.pm_loading_progress_bar)!!.visibility = View.VISIBLE
            } else {
                holder.getView(R.id.pm_device_item_lay_background)!!.visibility = View.VISIBLE
                holder.getView(R.id.pm_loading_progress_bar)!!.visibility = View.GONE
                // The holder itself is the click listener; it was given the fragment as its item
                // click listener when it was created.
                holder.getLinearLayout(R.id.pm_device_item_lay_background)!!.setOnClickListener(holder)

                val usedValue: Int
                val status: Int
                // A setting of 0 selects PM2.5; any other value selects PM10. The chosen value
                // drives the shown number, the face image and the text color, so all three always
                // agree.
                if (PM25Helper.getCurrentUnitSetting() == 0) {
                    usedValue = it.devicePM25
                    status = PM25Helper.pm25ValueTolLevel(usedValue)
                } else {
                    usedValue = it.devicePM10
                    status = PM25Helper.pm10ValueTolLevel(usedValue)
                }
                Glide.with(context).load(PM25Helper.getDeviceIconRes(it)).into(holder.getImageView(R.id.pm_device_type_image)!!)
                it.adfStatus
                val faceID: Int
                // Only the exact string "offline" shows the offline face; any other status uses
                // the face for the computed level.
                if (it.status == "offline") {
                    faceID = R.drawable.pm_face_offline
                } else {
                    faceID = PM25Helper.getFaceImage(status)
                }
                Glide.with(context).load(faceID).into(holder.getImageView(R.id.pm_device_level_face_image)!!)
                holder.getImageView(R.id.pm_device_level_face_image)!!.setOnClickListener(holder)
                holder.getTextView(R.id.pm_device_location_txt)!!.text = it.deviceName
                holder.getTextView(R.id.pm_device_pm_value_txt)!!.text = usedValue.toString()
                holder.getTextView(R.id.pm_device_pm_value_txt)!!.setTextColor(PM25Helper.getPMTextColor(status))
                // These two lookups use `?.`, so a missing temperature or humidity view is
                // skipped; the other lookups use `!!` and throw instead.
                holder.getTextView(R.id.pm_device_temp_value_txt)?.text = it.deviceTemperature.toString()
                holder.getTextView(R.id.pm_device_humid_value_txt)?.text = it.deviceHumidity.toString()
                holder.getTextView(R.id.pm_device_time_txt)!!.text = it.theDeviceTime
            }
        }
    }

    override fun onBindFooterViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: DeviceDataSet?) {
        // The footer is an empty view, nothing to bind.
    }

    /**
     * Binds the header row, with the same position and null guards as the body rows.
     */
    override fun onBindHeaderViewHolderImp(holder: BaseRecyclerViewHolder, position: Int, listItem: DeviceDataSet?) {
        if (collectionSize <= position) return
        listItem?.also {
            // An empty deviceID hides the device content and shows the error view. `!!` throws if
            // deviceID is null.
            if (it.deviceID!!.isEmpty()) {
                holder.getView(R.id.pm_device_item_lay_background)!!.visibility = View.GONE
                holder.getView(R.id.pm_device_list_error_msg)!!.visibility = View.VISIBLE
                // The empty-list text is set only when deviceName is "empty"; otherwise the error
                // view keeps whatever text it already has.
                if (it.deviceName == "empty") {
                    (holder.getView(R.id.pm_device_list_error_msg) as TextView?)!!.setText(R.string.pm_get_device_list_empty)
                }
            } else {
                holder.getView(R.id.pm_device_item_lay_background)!!.visibility = View.VISIBLE
                holder.getView(R.id.pm_device_list_error_msg)!!.visibility = View.GONE
                holder.getLinearLayout(R.id.pm_device_item_lay_background)!!.setOnClickListener(holder)

                val usedValue: Int
                val status: Int
                if (PM25Helper.getCurrentUnitSetting() == 0) {
                    usedValue = it.devicePM25
                    status = PM25Helper.pm25ValueTolLevel(usedValue)
                } else {
                    usedValue = it.devicePM10
                    status = PM25Helper.pm10ValueTolLevel(usedValue)
                }
                Glide.with(context).load(PM25Helper.getDeviceIconRes(it)).into(holder.getImageView(R.id.pm_device_type_image)!!)
                val faceID: Int
                if (it.status == "offline") {
                    faceID = R.drawable.pm_face_offline
                } else {
                    faceID = PM25Helper.getFaceImage(status)
                }
                Glide.with(context).load(faceID).into(holder.getImageView(R.id.pm_device_level_face_image)!!)
                holder.getImageView(R.id.pm_device_level_face_image)!!.setOnClickListener(holder)
                holder.getTextView(R.id.pm_device_location_txt)!!.text = it.deviceName
                holder.getTextView(R.id.pm_device_pm_value_txt)!!.text = usedValue.toString()
                holder.getTextView(R.id.pm_device_pm_value_txt)!!.setTextColor(PM25Helper.getPMTextColor(status))

                // Is recommendation device
                if (it.isRecommendDevice) {
                    holder.getView(R.id.pm_device_location_image)!!.visibility = View.VISIBLE
                    holder.getView(R.id.pm_device_distance_value_text)!!.visibility = View.VISIBLE
                    holder.getView(R.id.pm_device_distance_unit)!!.visibility = View.VISIBLE
                    holder.getView(R.id.pm_device_cardinal_direction)!!.visibility = View.VISIBLE

                    if (it.deviceDistance > 1000) {
                        val distanceValue = BigDecimal(it.deviceDistance / 1000.0).setScale(2, BigDecimal.ROUND_HALF_UP)
                        holder.getTextView(R.id.pm_device_distance_value_text)?.text = distanceValue.toDouble().toString()
                        holder.getTextView(R.id.pm_device_distance_unit)!!.text = "Km"
                    } else {
                        // Distances of 1000 or less are shown in whole meters, rounded half up.
                        val distanceValue = BigDecimal(it.deviceDistance).setScale(0, BigDecimal.ROUND_HALF_UP)
                        holder.getTextView(R.id.pm_device_distance_value_text)?.text = distanceValue.toInt().toString()
                        holder.getTextView(R.id.pm_device_distance_unit)!!.text = "m"
                    }
                    holder.getTextView(R.id.pm_device_cardinal_direction)!!.text = it.deviceCardinal
                } else {
                    // The four distance views are hidden for non-recommended devices, so a
                    // recycled holder never keeps the previous device's distance.
                    holder.getView(R.id.pm_device_location_image)!!.visibility = View.GONE
                    holder.getView(R.id.pm_device_distance_value_text)!!.visibility = View.GONE
                    holder.getView(R.id.pm_device_distance_unit)!!.visibility = View.GONE
                    holder.getView(R.id.pm_device_cardinal_direction)!!.visibility = View.GONE
                }
                // End of recommend part

                holder.getTextView(R.id.pm_device_temp_value_txt)?.text = it.deviceTemperature.toString()
                holder.getTextView(R.id.pm_device_humid_value_txt)?.text = it.deviceHumidity.toString()
                holder.getTextView(R.id.pm_device_time_txt)!!.text = it.theDeviceTime
            }
        }
    }

    override fun onCreateHeaderViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        // Header rows inflate the small recommendation layout; clicks go to the fragment.
        val viewHolder = BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_recommendation_device_content_small, false))
        viewHolder.setOnItemClickListener(instance)
        return viewHolder
    }

    override fun onCreateBodyViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        // Body rows inflate the device list layout and share the same click target.
        val viewHolder = BaseRecyclerViewHolder(CustomViewUtils.inflateView(context, parent, R.layout.pm_device_list_content, false))
        viewHolder.setOnItemClickListener(instance)
        return viewHolder
    }

    override fun onCreateFooterViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        // The footer is a bare View with no layout and no listener.
        return BaseRecyclerViewHolder(View(context))
    }

    override fun updateListWithNotify(list: List<DeviceDataSet?>) {
        // If currentItemCount is still below AUTO_LOAD_PAGE and the new list has at least
        // AUTO_LOAD_PAGE entries, the count is raised to initItemCount + AUTO_LOAD_PAGE before the
        // base class updates. Otherwise the count is left unchanged.
        if (currentItemCount < AUTO_LOAD_PAGE && list.size >= AUTO_LOAD_PAGE) {
            currentItemCount = initItemCount + AUTO_LOAD_PAGE
        }
        super.updateListWithNotify(list)
    }

    override fun updateListWithoutNotify(list: List<DeviceDataSet?>) {
        // Applies the same count adjustment as updateListWithNotify, so both update paths leave
        // currentItemCount consistent.
        if (currentItemCount < AUTO_LOAD_PAGE && list.size >= AUTO_LOAD_PAGE) {
            currentItemCount = initItemCount + AUTO_LOAD_PAGE
        }
        MyLog.e("123", "updateListWithoutNotify1 size=" + list.size)
        super.updateListWithoutNotify(list)
    }

    override fun getInitItemCount(): Int {
        // Returns a fixed initial item count of 1.
        return 1
    }

    override fun getItemId(position: Int): Long {
        // IDs are plain positions, so an item's ID changes whenever items before it are inserted
        // or removed.
        return position.toLong()
    }

    override fun isAutoLoadEnable(): Boolean {
        // Auto-loading is always enabled for this adapter.
        return true
    }

}
