/*
 * Contract of the Google map page. The view finds its widgets, builds map items from device lists,
 * shows messages and handles touches with the top bar's height. The presenter takes device lists,
 * rebuilds the map, stores the QuadItem items, handles item and top-bar clicks, switches to the
 * web map and keeps a query token.
 */
package com.garmetra.airbox.main.v2.whole.map.google

import android.view.MotionEvent
import android.view.View
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.tools.maputils.google.QuadItem

interface IWholeGoogleMapContract {

    interface IWholeMapFragmentView {
        var presenter: IWholeMapFragmentPresenter?

        fun findView(view: View)

        fun createMapItemsFromModel()

        fun showMessageDialog(message: String?)

        fun dispatchTouchEvent(ev: MotionEvent?, topBarHeight: Int): Boolean

        fun buildMapItems(dataSetList: List<DeviceDataSet>?)
    }

    interface IWholeMapFragmentPresenter {
        fun updateDeviceList(list: List<DeviceDataSet>)

        fun updateMap()

        val isNCTU: Boolean

        fun queryAirBoxes(includeOffLine: Boolean)

        fun onMapItemClicked(item: GoogleMapItem)

        val mapItems: Collection<QuadItem<GoogleMapItem>>?

        fun saveMapItems(items: List<QuadItem<GoogleMapItem>>)

        fun onRightButtonClicked()

        fun onLeftButtonClicked()

        fun changeToWebView(from: Int)

        fun setQueryToken(token: String)
    }
}
