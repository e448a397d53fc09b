/*
 * Reads and changes the saved PM2.5 standard for the picker fragment. The current value is shown
 * on request. A click on the unselected option saves it, redraws the checks, notifies the main
 * view model and empties the icon cache.
 */
package com.garmetra.airbox.main.v2.standard

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.whole.map.IconLruCache

class StandardFragmentPresenter(private val standardFragment: StandardFragment, private val standardFragmentModel: StandardFragmentModel) : IStandardContract.IStandardFragmentPresenter {
    override fun getCurrentStandard() {
        val dataSets = standardFragmentModel.dataSets
        // A null standard from the model throws here; the fragment catches it when this runs from
        // findView.
        standardFragment.updateStandardView(dataSets!!)
    }

    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(standardFragmentModel.viewPager)
    }

    override fun onPM25DefaultClicked() {

//         Skip if already selected
        val dataSets = standardFragmentModel.dataSets
        // A null saved value counts as not selected, so the default is written.
        if (null == dataSets || dataSets != 0) {
//             Save standard
            standardFragmentModel.updateDataSet(0)

//             Update UI
            standardFragment.updateStandardView(0)
            // The view model stays null until the fragment's view is built, so the notification is
            // skipped before then.
            if (standardFragment.mainViewModel != null) standardFragment.mainViewModel!!.standChange()

//             Clear Cache
            IconLruCache.getInstance(AirBoxApplication.getAirBoxApplicationContext()).evictAll()
        }
    }

    override fun onPM25AqiClicked() {

//         Skip if already selected
        val dataSets = standardFragmentModel.dataSets
        if (null == dataSets || dataSets != 1) {
//             Save standard
            standardFragmentModel.updateDataSet(1)

//             Update UI
            standardFragment.updateStandardView(1)
            if (standardFragment.mainViewModel != null) standardFragment.mainViewModel!!.standChange()

//             Clear Cache
            IconLruCache.getInstance(AirBoxApplication.getAirBoxApplicationContext()).evictAll()
        }
    }

}
