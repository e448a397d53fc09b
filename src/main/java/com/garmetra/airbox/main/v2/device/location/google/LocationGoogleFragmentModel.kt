/*
 * Keeps the state of the set-location page and sends a chosen position to a cloud device. The
 * presenter registers with setPresenter, then moves the marker through updateDataSet and sets the
 * accuracy choice with setFuzzyEnabled. sendLocationConfigTSC reads those values, sends a
 * configuration request and reports back to the presenter, hiding its waiting page first. If no
 * presenter is set when the answer arrives, the answer is dropped and the stored position stays as
 * it was.
 */
package com.garmetra.airbox.main.v2.device.location.google

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.LocationHelper
import com.google.android.gms.maps.model.LatLng
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.ConfigurationData
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.etx.handle.api.Safety
import java.io.IOException

/**
 * State of the set-location page: the device, the marker position (starting at the device's
 * position), the accuracy choice and whether a device login has already succeeded.
 */
class LocationGoogleFragmentModel(deviceDataSet: DeviceDataSet, lifeService: LifeService, customViewPager: CustomViewPager) {
    /**
     * Receives every outcome of sendLocationConfigTSC; while this is null, results are dropped.
     */
    private var presenter: ILocationGoogleContract.ILocationFragmentPresenter? = null
    /**
     * Accuracy choice as sent to the cloud; only the value 1 makes the sent coordinates fuzzed.
     */
    private var fuzzy = 0
    private var loginOnce = false

    val deviceDataSet: DeviceDataSet? = deviceDataSet
    val lifeAPI: LifeService? = lifeService
    val viewPager: CustomViewPager? = customViewPager

    /**
     * Starts at the device's stored coordinates. It follows the marker, and after a successful
     * send it holds the values actually sent.
     */
    var dataSets: LatLng? = LatLng(deviceDataSet.latitude, deviceDataSet.longitude)
        private set

    /**
     * A device ID of exactly 64 characters marks a cloud device; a null ID gives false.
     */
    val isTSCDevice: Boolean
        get() = deviceDataSet?.deviceID?.length == 64

    val isLoginOnce: Boolean
        get() = loginOnce

    val fuzzyEnabled: Int
        get() = fuzzy

    fun setPresenter(presenter: ILocationGoogleContract.ILocationFragmentPresenter?) {
        this.presenter = presenter
    }

    fun updateDataSet(position: LatLng) {
        dataSets = position
    }

    fun setLoginOnce() {
        loginOnce = true
    }

    fun setFuzzyEnabled(enabled: Int) {
        fuzzy = enabled
    }

    /**
     * A cloud device gets its (fuzzed when inaccurate) position through the cloud's configuration
     * call; the presenter shows the outcome.
     */
    fun sendLocationConfigTSC() {
        // With no position there is nothing to send, so the presenter gets no callback at all.
        val position = dataSets ?: return
        // The same fuzzy flag is applied to both axes; for example, fuzzy 0 sends the marker
        // position unchanged.
        val latitude = LocationHelper.fuzzy(position.latitude, fuzzy == 1)
        val longitude = LocationHelper.fuzzy(position.longitude, fuzzy == 1)
        // Throws if the device or its ID is null; the catch below turns that into a failure
        // message.
        val builder = ConfigurationData.Builder(deviceDataSet!!.deviceID!!)
            .setLatitude(latitude)
            .setLongitude(longitude)
            .setFuzzy(fuzzy)
        try {
            Safety.Plugin_2.userApi().deviceApi().setConfiguration(builder,
                object : ResponseListener1<String, ResponseData> {
                    // Runs when the cloud answers. The waiting page is hidden first, whatever the
                    // outcome.
                    override fun onNotify(tag: String, data: ResponseData?, status: RequestStatus, e: Exception?) {
                        val p = presenter ?: return
                        p.hideWaitingPage()
                        // Success needs both no exception and a status of "ok", compared without
                        // regard to case.
                        if (e == null && status.value.equals("ok", ignoreCase = true)) {
                            // Keeps the coordinates that were sent, so the model matches what the
                            // cloud now holds.
                            dataSets = LatLng(latitude.toDouble(), longitude.toDouble())
                            p.showSetLocationSuccess()
                        } else if (e is IOException) {
                            p.showNoInternet()
                        } else {
                            p.showSetLocationFail(e?.message)
                        }
                    }
                })
        } catch (e: Exception) {
            // A synchronous throw from building or sending the request ends the same way as a
            // failed answer.
            presenter?.hideWaitingPage()
            presenter?.showSetLocationFail(e.message)
        }
    }
}
