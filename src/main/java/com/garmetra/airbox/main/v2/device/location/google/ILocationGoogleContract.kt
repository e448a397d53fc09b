/*
 * Declares the set-location page's presenter. It handles clicks (the right one carries the marker
 * position), device results and the accuracy choice, and shows the waiting, success, failure and
 * no-network outcomes.
 */
package com.garmetra.airbox.main.v2.device.location.google

import com.google.android.gms.maps.model.LatLng

interface ILocationGoogleContract {

    interface ILocationFragmentPresenter {
        fun getCurrentLocation()

        fun onRightButtonClicked(position: LatLng)

        fun onLeftButtonClicked()

        fun onLifeCallback(strDUID: String, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int)

        fun setFuzzyEnabled(enabled: Int)

        fun hideWaitingPage()

        fun showSetLocationSuccess()

        fun showSetLocationFail(msg: String?)

        fun showNoInternet()
    }
}
