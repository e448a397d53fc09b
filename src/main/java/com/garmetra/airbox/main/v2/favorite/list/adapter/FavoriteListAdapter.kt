/*
 * Binds a list of favorite air-quality devices into a RecyclerView through the header/footer-aware
 * base adapter, with an optional header row for a recommended device, body rows for favorites and
 * an empty footer. Both the header and the body read the PM2.5 or PM10 reading chosen by the unit
 * setting, turn it into a level, and use that level for the face image and text color. The
 * fragment passed in is used as the item-click listener for each created holder. The body binder
 * also uses the fragment's context to check the login state.
 */
package com.garmetra.airbox.main.v2.favorite.list.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.favorite.list.FavoriteListFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.animation.CustomViewUtils
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.garmetra.airbox.tools.recyclerview.HeaderFooterVHAdapter
import java.lang.ref.WeakReference
import java.math.BigDecimal

/**
 * The list argument is forced non-null with !!, so passing null throws before the adapter exists;
 * the footer flag is always false here.
 */
class FavoriteListAdapter(
    favoriteListFragment: FavoriteListFragment,
    hasHeaderView: Boolean,
    context: Context,
    list: List<DeviceDataSet?>?
) :
    HeaderFooterVHAdapter<BaseRecyclerViewHolder, BaseRecyclerViewHolder, BaseRecyclerViewHolder, DeviceDataSet?>(
        hasHeaderView,
        false,
        context,
        list!!
    ) {
    /**
     * Holds the fragment that WeakReference.get() returns during init; it is null-checked with !!
     * when the body binder needs its context for the login check.
     */
    private val instance: FavoriteListFragment?
    override fun onBindFooterViewHolderImp(
        viewHolder: BaseRecyclerViewHolder,
        position: Int,
        listItem: DeviceDataSet?
    ) {

    }

    override fun onBindHeaderViewHolderImp(
        viewHolder: BaseRecyclerViewHolder,
        position: Int,
        listItem: DeviceDataSet?
    ) {
        listItem?.let {
            // deviceID is forced non-null, so a header item with a null ID throws; an empty ID
            // marks a placeholder that shows the error message instead of the device card.
            if (it.deviceID!!.isEmpty()) {
                viewHolder.getView(R.id.pm_device_item_lay_background)!!.visibility = View.GONE
                viewHolder.getView(R.id.pm_device_list_error_msg)!!.visibility = View.VISIBLE
                // Only a placeholder named "empty" gets the empty-list text; any other placeholder
                // keeps whatever text the error view already holds.
                if (listItem.deviceName.equals("empty")) {
                    val textView = viewHolder.getView(R.id.pm_device_list_error_msg) as TextView
                    textView.setText(R.string.pm_get_device_list_empty)
                }
            } else {
                viewHolder.getView(R.id.pm_device_item_lay_background)!!.visibility = View.VISIBLE
                viewHolder.getView(R.id.pm_device_list_error_msg)!!.visibility = View.GONE

                val mDeviceClick: View =
                    viewHolder.getView(R.id.pm_device_item_lay_background)!!
                // The holder receives the click; the create methods registered the fragment as its
                // item-click listener.
                mDeviceClick.setOnClickListener(viewHolder)
                // PM2.5 or PM10 depending on the unit setting
                val value: Int
                val level: Int
                // Unit setting 0 selects PM2.5 and its level scale; any other value selects PM10,
                // so value and level always come from the same pollutant.
                if (PM25Helper.getCurrentUnitSetting() == 0) {
                    value = listItem.devicePM25
                    level = PM25Helper.pm25ValueTolLevel(value)
                } else {
                    value = listItem.devicePM10
                    level = PM25Helper.pm10ValueTolLevel(value)
                }

                Glide.with(context)
                    .load(
                        PM25Helper.getDeviceIconRes(
                            listItem
                        )
                    ).into(viewHolder.getImageView(R.id.pm_device_type_image)!!)
                // An item whose status equals "offline" shows a plain gray color instead of the
                // level face, but its number and text color still reflect the stored value.
                Glide.with(context)
                    .load(
                        if (listItem.status.equals("offline")) R.color.fifty_gray_00 else PM25Helper.getFaceImage(
                            level
                        )
                    ).into(viewHolder.getImageView(R.id.pm_device_level_face_image)!!)
                val mFaceClick: ImageView =
                    viewHolder.getImageView(R.id.pm_device_level_face_image)!!
                mFaceClick.setOnClickListener(viewHolder)
                viewHolder.getTextView(R.id.pm_device_location_txt)!!.text = listItem.deviceName
                viewHolder.getTextView(R.id.pm_device_pm_value_txt)!!.text =
                    Integer.toString(value)
                viewHolder.getTextView(R.id.pm_device_pm_value_txt)!!
                    .setTextColor(PM25Helper.getPMTextColor(level))

                // The location icon, distance, unit and direction views are shown only for a
                // recommended device and hidden otherwise, so a recycled holder never keeps stale
                // distance views.
                if (listItem.isRecommendDevice) {
                    viewHolder.getView(R.id.pm_device_location_image)!!.setVisibility(View.VISIBLE)
                    viewHolder.getView(R.id.pm_device_distance_value_text)!!
                        .setVisibility(View.VISIBLE)
                    viewHolder.getView(R.id.pm_device_distance_unit)!!.setVisibility(View.VISIBLE)
                    viewHolder.getView(R.id.pm_device_cardinal_direction)!!.setVisibility(View.VISIBLE)

                    if (listItem.deviceDistance > 1000) {
                        val bd: BigDecimal =
                            BigDecimal(listItem.deviceDistance / 1000.0).setScale(
                                2,
                                BigDecimal.ROUND_HALF_UP
                            )
                        viewHolder.getTextView(R.id.pm_device_distance_value_text)!!.text =
                            bd.toDouble().toString()
                        viewHolder.getTextView(R.id.pm_device_distance_unit)!!.text = "Km"
                    } else {
                        // At or below 1000, the distance is rounded half up to a whole number of
                        // metres before it is shown.
                        val bd: BigDecimal =
                            BigDecimal(listItem.deviceDistance).setScale(
                                0,
                                BigDecimal.ROUND_HALF_UP
                            )
                        viewHolder.getTextView(R.id.pm_device_distance_value_text)!!.text =
                            bd.toInt().toString()
                        viewHolder.getTextView(R.id.pm_device_distance_unit)!!.text = "m"
                    }
                    viewHolder.getTextView(R.id.pm_device_cardinal_direction)!!.text =
                        listItem.deviceCardinal

                } else {
                    viewHolder.getView(R.id.pm_device_location_image)!!.setVisibility(View.GONE)
                    viewHolder.getView(R.id.pm_device_distance_value_text)!!.setVisibility(View.GONE)
                    viewHolder.getView(R.id.pm_device_distance_unit)!!.setVisibility(View.GONE)
                    viewHolder.getView(R.id.pm_device_cardinal_direction)!!.setVisibility(View.GONE)
                }

                // The direction text is set here for every real device; when the item is not
                // recommended, the view that receives it is already hidden.
                viewHolder.getTextView(R.id.pm_device_cardinal_direction)!!.text =
                    listItem.deviceCardinal
                viewHolder.getTextView(R.id.pm_device_temp_value_txt)!!.text =
                    listItem.deviceTemperature.toString()
                viewHolder.getTextView(R.id.pm_device_humid_value_txt)!!.text =
                    listItem.deviceHumidity.toString()
                viewHolder.getTextView(R.id.pm_device_time_txt)!!.text =
                    listItem.theDeviceTime
            }
        }
    }

    override fun onBindBodyViewHolderImp(
        viewHolder: BaseRecyclerViewHolder,
        position: Int,
        listItem: DeviceDataSet?
    ) {
        // Positions at or past the data size have no item to bind, so the method stops here.
        if (collectionSize <= position) {
            return
        }
        listItem?.let {
            // While more data is loading, the last adapter position shows the progress bar in
            // place of the card. The rest of the binding still runs, but its views stay hidden.
            if (isLoading() == true && position == getItemCount() - 1) {
                viewHolder.getView(R.id.pm_device_item_lay_background)!!.setVisibility(View.GONE)
                viewHolder.getView(R.id.pm_loading_progress_bar)!!.setVisibility(View.VISIBLE)
            } else {
                viewHolder.getView(R.id.pm_device_item_lay_background)!!.setVisibility(View.VISIBLE)
                viewHolder.getView(R.id.pm_loading_progress_bar)!!.setVisibility(View.GONE)
            }

                // nothing more to show when logged out and the item has no stored data
                if (!KeyStoreUtils.getInstance(instance!!.context!!).isLogin() && listItem.dataBaseData == null) {
                    viewHolder.getView(R.id.pm_device_item_lay_background)!!.setVisibility(View.GONE)
                    return
                }
                viewHolder.getView(R.id.pm_device_item_lay_background)!!.setOnClickListener(viewHolder)

                val value: Int
                val level: Int
                if (PM25Helper.getCurrentUnitSetting() == 0) {
                    value = listItem.devicePM25
                    level = PM25Helper.pm25ValueTolLevel(value)
                } else {
                    value = listItem.devicePM10
                    level = PM25Helper.pm10ValueTolLevel(value)
                }

                Glide.with(context).load(PM25Helper.getDeviceIconRes(listItem))
                    .into(viewHolder.getImageView(R.id.pm_device_type_image)!!)
                Glide.with(context).load(
                    if (listItem.status.equals("offline")) R.color.fifty_gray_00 else PM25Helper.getFaceImage(
                        level
                    )
                ).into(viewHolder.getImageView(R.id.pm_device_level_face_image)!!)
                viewHolder.getImageView(R.id.pm_device_level_face_image)!!.setOnClickListener(viewHolder);

                viewHolder.getTextView(R.id.pm_device_location_txt)!!.setText(listItem.deviceName)
                viewHolder.getTextView(R.id.pm_device_pm_value_txt)!!
                    .setText(Integer.toString(value))
                viewHolder.getTextView(R.id.pm_device_pm_value_txt)!!
                    .setTextColor(PM25Helper.getPMTextColor(level))

                viewHolder.getTextView(R.id.pm_device_temp_value_txt)!!
                    .setText(listItem.deviceTemperature.toString())
                // Unlike the other text views, a missing humidity view is skipped with a safe call
                // instead of throwing.
                viewHolder.getTextView(R.id.pm_device_humid_value_txt)
                    ?.setText(listItem.deviceHumidity.toString())
                viewHolder.getTextView(R.id.pm_device_time_txt)!!.setText(listItem.theDeviceTime)

            }
    }

    /**
     * The initial item count is zero, so the paging bump in the update methods sets the count to
     * exactly AUTO_LOAD_PAGE.
     */
    override fun getInitItemCount(): Int {
        return 0
    }

    override fun isAutoLoadEnable(): Boolean {
        return true
    }

    /**
     * The count is raised only when it is below one page and the new list holds at least a full
     * page. For example, with a count of 0 and a list of AUTO_LOAD_PAGE items, the count becomes
     * AUTO_LOAD_PAGE. The base class then takes the list and notifies the view.
     */
    override fun updateListWithNotify(list: List<DeviceDataSet?>) {
        if (getCurrentItemCount() < AUTO_LOAD_PAGE && list.size >= AUTO_LOAD_PAGE) {
            setCurrentItemCount(getInitItemCount() + AUTO_LOAD_PAGE)
        }
        MyLog.e("123", "updateListWithNotify size=" + list.size)
        super.updateListWithNotify(list)
    }

    /**
     * This applies the same page-count adjustment as the notifying version, but the base class is
     * asked not to notify, so the caller must refresh the view itself.
     */
    override fun updateListWithoutNotify(list: List<DeviceDataSet?>) {
        if (getCurrentItemCount() < AUTO_LOAD_PAGE && list.size >= AUTO_LOAD_PAGE) {
            setCurrentItemCount(getInitItemCount() + AUTO_LOAD_PAGE)
        }
        MyLog.e("123", "updateListWithoutNotify 0 size=" + list.size)
        super.updateListWithoutNotify(list)
    }

    /**
     * Header rows use the recommendation card layout, which has the distance and direction views
     * that the header binder fills in.
     */
    override fun onCreateHeaderViewHolderImp(parent: ViewGroup): BaseRecyclerViewHolder {
        val baseRecyclerViewHolder = BaseRecyclerViewHolder(
            CustomViewUtils.inflateView(
                context,
                parent,
                R.layout.pm_recommendation_device_content_small,
                false
            )
        )
        baseRecyclerViewHolder.setOnItemClickListener(instance)
        return baseRecyclerViewHolder
    }

    /**
     * Body rows use the device list layout, which includes the loading progress bar that the body
     * binder toggles for the last row.
     */
    override fun onCreateBodyViewHolderImp(
        parent: ViewGroup
    ): BaseRecyclerViewHolder {
        val baseRecyclerViewHolder = BaseRecyclerViewHolder(
            CustomViewUtils.inflateView(
                context,
                parent,
                R.layout.pm_device_list_content,
                false
            )
        )
        baseRecyclerViewHolder.setOnItemClickListener(instance)
        return baseRecyclerViewHolder
    }

    /**
     * The footer is an empty View with no layout, which matches the no-op footer binder.
     */
    override fun onCreateFooterViewHolderImp(
        parent: ViewGroup
    ): BaseRecyclerViewHolder {
        return BaseRecyclerViewHolder(View(context))
    }

    init {
        instance = WeakReference(
            favoriteListFragment
        ).get()
    }
}
