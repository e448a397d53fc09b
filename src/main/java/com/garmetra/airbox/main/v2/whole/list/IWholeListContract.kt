/*
 * Contract of the whole-list presenter: search and filter settings, the cloud query and its
 * outcomes (visible list, map list, empty, failed), item and right-button clicks, and access to
 * the view pager and the activity.
 */
package com.garmetra.airbox.main.v2.whole.list

import android.app.Activity
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

interface IWholeListContract {

    interface IWholeListFragmentPresenter {
        fun generateRecommendationDevice()

        fun setSearchCondition(condition: String?)

        fun setFilterConditions(filterList: List<FilterDataSet>)

        val wholeList: List<DeviceDataSet>?

        fun queryDataFromCloud(immediately: Boolean)

        fun queryDataEmpty()

        fun onRightButtonClick()

        fun onItemClick(dataSet: DeviceDataSet)

        val viewPager: CustomViewPager

        fun updateCurrentVisibleList(list: List<DeviceDataSet>?)

        fun updateWholoMapList(list: List<DeviceDataSet>)

        fun queryDataFailed()

        fun hideWaiting()

        val activity: Activity?
    }
}
