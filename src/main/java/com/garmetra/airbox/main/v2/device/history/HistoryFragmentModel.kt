/*
 * Fetches an air box's history from the cloud, turns its PM2.5, temperature and humidity series
 * into chart data sets, and hands each one to the presenter to draw; it also edits and uploads the
 * user's favorite-device profile. On a good response the shared label list is filled first, then
 * each series builder reads it, then isQuery becomes true for getDataSets to report. Profile
 * changes go through lifeAPI first and are then uploaded as favJson, and the presenter is told
 * only when an upload returns OK. The presenter must be set before any query or upload callback
 * arrives, since most callbacks reach it through !!.
 */
package com.garmetra.airbox.main.v2.device.history

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.QueryApi
import com.normerel.cloud.tsc.query.data.AirBoxHistoryData
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.AppData
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.Arith
import com.garmetra.airbox.tools.MyLog
import java.util.Arrays

class HistoryFragmentModel(deviceDataSet: DeviceDataSet, lifeAPI: LifeService, viewPager: CustomViewPager) {

    var presenter: IHistoryContract.IHistoryFragmentPresenter? = null
    val deviceDataSet = deviceDataSet
    val lifeAPI = lifeAPI
    val viewPager = viewPager
    private var ryData = HashMap<String, Any>()

    private val queryApi: QueryApi = AppData.queryApi

    /**
     * Becomes true once all three charts of a response have been drawn; nothing in this class sets
     * it back to false.
     */
    private var isQuery = false
    private val labels = ArrayList<String>()

    /**
     * Keeps only non-empty labels, so ["10:00", "", "12:00"] gives two x-axis entries; the list is
     * cleared in place rather than replaced.
     */
    private fun setXAxisLabel(aryLabel: List<String>) {
        labels.clear()
        for (label in aryLabel) {
            if (label.isNotEmpty())
                labels.add(label)
        }
        MyLog.e("123", "setXAxisLabel" + Arrays.toString(labels.toTypedArray()))
    }

    /**
     * Returns the live list, not a copy, so data sets built from one response share it and a later
     * setXAxisLabel changes what they hold.
     */
    private fun getXAxisLabels(): MutableList<String> {
        return labels
    }

    fun updateDataSet(isQuery: Boolean?) {
        // A null argument throws a NullPointerException here.
        this.isQuery = isQuery!!
    }

    fun getDataSets(): Boolean {
        return isQuery
    }

    fun queryHistoryDataFromCloud() {
        MyLog.e("123", "Web map queryHistoryDataFromCloud id " + deviceDataSet.deviceID ?: "null")
        queryApi.queryOutdoorAirBoxHistoryData(
            when (deviceDataSet.deviceID) {
                null -> null
                else -> if (deviceDataSet.deviceID?.length != 12 && deviceDataSet.deviceID?.length != 64) {
                    // Update device id
                    deviceDataSet.mac
                } else deviceDataSet.deviceID
            } ?: deviceDataSet.mac ?: "",
            deviceDataSet.odm ?: ""
            , object : ResponseListener1<String, AirBoxHistoryData> {
                override fun onNotify(
                    message: String,
                    airBoxHistoryData: AirBoxHistoryData?,
                    requestStatus: RequestStatus,
                    e: Exception?
                ) {
                    // The response is passed to TimeUtils.convertHistoryUTC before its labels are
                    // read.
                    if (airBoxHistoryData != null && (airBoxHistoryData.status == "ok")) {
                        TimeUtils.convertHistoryUTC(airBoxHistoryData)
                        try {
                            // Labels must be set first because each data set takes the label list.
                            // A null array throws here and is caught. Charts already drawn stay,
                            // updateDataSet(true) is skipped and the query counts as failed.
                            setXAxisLabel(airBoxHistoryData.utcLabels!!.toList())
                            setPM25Data(airBoxHistoryData)
                            setTempData(airBoxHistoryData)
                            setHumidityData(airBoxHistoryData)
                            updateDataSet(true)
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                            presenter?.queryDataFailed()
                        }
                    } else {
                        // A null payload or any status other than "ok" counts as a failed query as
                        // well.
                        presenter!!.queryDataFailed()
                    }
                }
            })
    }

    fun updateUserProfile() {
        val json = lifeAPI.favJson
        MyLog.e("yoyo", "updateUserProfile, json length = ${json?.length}")
        if (json != null) {
            // Only a successful upload is logged; a failed one is ignored without retry.
            Safety.Plugin_2.userApi().setProfile(json) { _, status, e ->
                if (e == null && status == RequestStatus.OK) {
                    MyLog.e("yoyo", "uploadUserProfile success")
                }
            }
        }
    }

    fun removeFromProfile() {
        val allList = lifeAPI.favoriteAllList()
        // A null or empty favorites list means no change, no upload and no icon update.
        if (allList != null && allList.size > 0) {
            val newList = mutableListOf<UserFavData>()
            for (item in allList) {
                // Drops only entries for this device whose ownDevice is 0; with [A own 0, B own 0,
                // B own 1] and current device B, A and B own 1 are kept.
                if ((item.deviceID != deviceDataSet.deviceID) || (item.ownDevice != 0)) {
                    newList.add(item)
                }
            }

            // The local list is replaced before the upload, so it stays changed even if setProfile
            // fails.
            lifeAPI.setFavoriteDeviceListData(newList)

            val json = lifeAPI.favJson
            if (json != null) {
                Safety.Plugin_2.userApi().setProfile(json) { _, status, e ->
                    if (e == null && status == RequestStatus.OK) {
                        presenter!!.updateUpdateIcon(HistoryFragment.UNADDED_ICON)
                    }
                }
            }
        }
    }

    fun updatePnvNewPassword(deviceID: String, newPassword: String) {
        val fav = lifeAPI.getFavoriteData(deviceID)
        if (fav != null) {
            // Edits the object returned by getFavoriteData; the profile is uploaded only when
            // updateFavoriteList reports true.
            fav.pwd = newPassword
            if (lifeAPI.updateFavoriteList(fav)) {
                //update profile
                val json = lifeAPI.favJson
                if (json != null) {
                    MyLog.e("yoyo", "updatePnvNewPassword,  json length = ${json.length}")
                    Safety.Plugin_2.userApi().setProfile(json) { _, status, e ->
                        if (e == null && status == RequestStatus.OK) {
                            MyLog.e("yoyo", " uploadUserProfile success")

                            // The presenter hears of success only after the upload returns OK; a
                            // failed upload leaves the new password stored locally with no notice.
                            presenter!!.updatePnvNewPasswordSuccess()
                        }
                    }
                }
            }
        }
    }

    private fun setPM25Parameters(aryPM25: List<Float>): HistoryDataSet {
        val dataSet = HistoryDataSet(0)

        dataSet.dataList = aryPM25
        dataSet.xAxisLabels = getXAxisLabels()
        dataSet.minMaxValues = Arith.findMinAndMax(aryPM25)

        // Starts as "5" down to "0"; Arith receives this array itself, and whatever it writes into
        // it is what yAxisValues keeps.
        val yAxisValue = Array(6) {
            ""
        }
        for (i in yAxisValue.indices)
            yAxisValue[i] = (5 - i).toString()
        Arith.setYAxisValueWithDeltaAsInteger(
            dataSet.minMaxValues!!,
            yAxisValue,
            false
        )
        dataSet.yAxisValues = yAxisValue

        return dataSet
    }

    private fun setTempParameters(aryTemperature: List<Float>): HistoryDataSet {
        val dataSet = HistoryDataSet(2)

        dataSet.dataList = aryTemperature
        dataSet.xAxisLabels = getXAxisLabels()
        dataSet.minMaxValues = Arith.findMinAndMax(aryTemperature)

        val yAxisValue = Array(6) {
            ""
        }
        for (i in yAxisValue.indices)
            yAxisValue[i] = (5 - i).toString()
        // Temperature is the only series that passes true here; PM2.5 and humidity pass false.
        Arith.setYAxisValueWithDeltaAsInteger(
            dataSet.minMaxValues!!,
            yAxisValue,
            true
        )
        dataSet.yAxisValues = yAxisValue

        return dataSet
    }

    private fun setHumidityParameters(artHumidity: List<Float>): HistoryDataSet {
        val dataSet = HistoryDataSet(3)

        dataSet.dataList = artHumidity
        dataSet.xAxisLabels = getXAxisLabels()
        dataSet.minMaxValues = Arith.findMinAndMax(artHumidity)

        val yAxisValue = Array(6) {
            ""
        }

        for (i in yAxisValue.indices)
            yAxisValue[i] = (5 - i).toString()
        Arith.setYAxisValueWithDeltaAsInteger(
            dataSet.minMaxValues!!,
            yAxisValue, false
        )
        dataSet.yAxisValues = yAxisValue

        return dataSet
    }

    private fun setPM25Data(airBoxHistoryData: AirBoxHistoryData) {
        // A null series throws here, and the catch in queryHistoryDataFromCloud turns that into
        // queryDataFailed.
        val pm25DataSet = setPM25Parameters(airBoxHistoryData.pm25!!.toList())
        presenter!!.drawView(pm25DataSet)
    }

    private fun setTempData(airBoxHistoryData: AirBoxHistoryData) {
        val tempDataSet = setTempParameters(airBoxHistoryData.temp!!.toList())
        presenter!!.drawView(tempDataSet)
    }

    private fun setHumidityData(airBoxHistoryData: AirBoxHistoryData) {
        val humidityDataSet = setHumidityParameters(airBoxHistoryData.hum!!.toList())
        presenter!!.drawView(humidityDataSet)
    }
}
