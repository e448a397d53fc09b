/*
 * Requests a device's history from the air cloud and turns each measurement list into a chart
 * dataset for the presenter. queryHistoryData sends a request with action 5 unless one is already
 * pending, and the manager reports back through onHistoryQuery because this model is its listener.
 * On an "ok" response the x-axis labels are stored first, then seven HistoryV2DataSet objects,
 * numbered 0 to 6, are built and each passed to presenter.drawView. After that hasHistoryData is
 * set. The presenter is dereferenced with !! on most paths, so it has to be assigned before a
 * response arrives.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2

import com.garmetra.airbox.AppData
import com.garmetra.airbox.main.v2.cloud.air.AirCloudManager
import com.garmetra.airbox.main.v2.cloud.air.data.AirCloudHistoryData
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.cloud.air.listener.SimpleAirCloudListener
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.Arith
import com.ns.greg.library.fancy_logger.FancyLogger
import java.util.concurrent.atomic.AtomicBoolean

class HistoryV2FragmentModel(val deviceDataSet: DeviceDataSet, val lifeAPI: LifeService,
                             private val customViewPager: CustomViewPager) : SimpleAirCloudListener<DeviceBean> {
    /**
     * The manager is built with this model as its listener, so history results come back through
     * onHistoryQuery below.
     */
    private val airCloudManager: AirCloudManager = AppData.getDefaultCloudManagerBuilder().apply {
        this.setListener(this@HistoryV2FragmentModel)
    }.build()

    var presenter: IHistoryV2Contract.IHistoryV2FragmentPresenter? = null
    /**
     * True while a history request is pending. queryHistoryData sets it, and onHistoryQuery clears
     * it for action 5 before looking at the response, so even a failed response allows the next
     * query.
     */
    private val atomicBoolean: AtomicBoolean = AtomicBoolean()
    /**
     * True only after all seven datasets have been built without an exception. Read through
     * dataSets, which returns this flag rather than any list.
     */
    private var hasHistoryData: Boolean = false
    /**
     * Holds one set of x-axis labels for every chart. getXAxisLabels returns this list itself, and
     * setXAxisLabel clears and refills it on each response.
     */
    private val labels = mutableListOf<String>()

    val viewPager get() = this.customViewPager
    val dataSets get() = hasHistoryData

    /**
     * A null argument throws on !! here.
     */
    fun updateDataSet(isQuery: Boolean?) {
        hasHistoryData = isQuery!!
    }

    fun queryHistoryData() {
        // Only the caller that flips the flag from false to true sends a request. A call made
        // while a request is pending is dropped, not queued.
        if (atomicBoolean.compareAndSet(false, true)) {
            // The action code 5 must match the value that onHistoryQuery checks, or the flag is
            // never cleared.
            airCloudManager.getHistoryData(deviceDataSet.deviceID, 5)
        }
    }

    override fun onHistoryQuery(action: Int, response: AirCloudHistoryData?) {
        FancyLogger.e("HistoryV2FragmentModel", "action : $action, response : $response", 2)
        // Callbacks with any other action are ignored and leave the flag untouched.
        if (action == 5) {
            atomicBoolean.set(false)
            // A null response or any status other than "ok" skips parsing and reports failure.
            if (response != null && response.status == "ok") {
                // Any missing list throws on !!. The exception is caught here, hasHistoryData is
                // cleared and the presenter is told the query failed.
                try {
                    // Labels are set before the datasets because every set*Parameters method reads
                    // them.
                    setXAxisLabel(response.labels!!)
                    setPM25Data(response)
                    setPM10Data(response)
                    setTempData(response)
                    setHumidityData(response)
                    setCO2Data(response)
                    setHCHOData(response)
                    setTVOCData(response)
                    // Reached only if all seven lists were present and built. Datasets sent to
                    // drawView before an exception stay sent.
                    updateDataSet(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    updateDataSet(false)
                    presenter?.queryDataFailed()
                }
            } else {
                // Unlike the catch branch, this path dereferences presenter with !!.
                presenter!!.queryDataFailed()
            }
        }
    }

    /**
     * Empty strings are dropped, so there can be fewer labels than data points. For example,
     * ["10:00", "", "11:00"] leaves two labels.
     */
    private fun setXAxisLabel(aryLabel: List<String>) {
        labels.clear()
        for (label in aryLabel) {
            if (label.isEmpty()) {
                continue
            } else {
                labels.add(label)
            }
        }

    }

    private fun getXAxisLabels(): List<String> = labels

    private fun setPM25Data(airBoxHistoryData: AirCloudHistoryData) {
        val aryPM25 = airBoxHistoryData.pm25List!!
        presenter!!.drawView(setPM25Parameters(aryPM25))
    }

    private fun setPM25Parameters(aryPM25: List<Float>): HistoryV2DataSet {
        // The index passed to the constructor runs from 0 to 6 across the seven builders, in the
        // order onHistoryQuery calls them.
        val historyDataSet = HistoryV2DataSet(0)
        historyDataSet.dataList = aryPM25
        historyDataSet.xAxisLabels = getXAxisLabels()
        // The !! on the next call assumes findMinAndMax returns a non-null value for this list.
        historyDataSet.minMaxValues = Arith.findMinAndMax(aryPM25)
        // Six labels, from the top of the axis down, all filled in by Arith; the chart reads six.
        val yAxisValues = Array(6) { "" }
        Arith.setYAxisValueWithDeltaAsInteger(historyDataSet.minMaxValues!!, yAxisValues, false)
        historyDataSet.yAxisValues = yAxisValues
        return historyDataSet
    }

    private fun setPM10Data(airBoxHistoryData: AirCloudHistoryData) {
        val aryPM10 = airBoxHistoryData.pm10List!!
        presenter!!.drawView(setPM10Parameters(aryPM10))
    }

    private fun setPM10Parameters(aryPM10: List<Float>): HistoryV2DataSet {
        val historyDataSet = HistoryV2DataSet(1)
        historyDataSet.dataList = aryPM10
        historyDataSet.xAxisLabels = getXAxisLabels()
        historyDataSet.minMaxValues = Arith.findMinAndMax(aryPM10)
        val yAxisValues = Array(6) { "" }
        Arith.setYAxisValueWithDeltaAsInteger(historyDataSet.minMaxValues!!, yAxisValues, false)
        historyDataSet.yAxisValues = yAxisValues
        return historyDataSet
    }

    private fun setTempData(airBoxHistoryData: AirCloudHistoryData) {
        val aryTemperature = airBoxHistoryData.temperatureList!!
        presenter!!.drawView(setTempParameters(aryTemperature))
    }

    private fun setTempParameters(aryTemperature: List<Float>): HistoryV2DataSet {
        val historyDataSet = HistoryV2DataSet(2)
        historyDataSet.dataList = aryTemperature
        historyDataSet.xAxisLabels = getXAxisLabels()
        historyDataSet.minMaxValues = Arith.findMinAndMax(aryTemperature)
        val yAxisValues = Array(6) { "" }
        // The temperature dataset is the only one that passes true as the last argument. The other
        // integer-scaled charts pass false.
        Arith.setYAxisValueWithDeltaAsInteger(historyDataSet.minMaxValues!!, yAxisValues, true)
        historyDataSet.yAxisValues = yAxisValues
        return historyDataSet
    }

    private fun setHumidityData(airBoxHistoryData: AirCloudHistoryData) {
        val aryHumidity = airBoxHistoryData.humidityList!!
        presenter!!.drawView(setHumidityParameters(aryHumidity))
    }

    private fun setHumidityParameters(artHumidity: List<Float>): HistoryV2DataSet {
        val historyDataSet = HistoryV2DataSet(3)
        historyDataSet.dataList = artHumidity
        historyDataSet.xAxisLabels = getXAxisLabels()
        historyDataSet.minMaxValues = Arith.findMinAndMax(artHumidity)
        val yAxisValues = Array(6) { "" }
        Arith.setYAxisValueWithDeltaAsInteger(historyDataSet.minMaxValues!!, yAxisValues, false)
        historyDataSet.yAxisValues = yAxisValues
        return historyDataSet
    }

    private fun setCO2Data(airBoxHistoryData: AirCloudHistoryData) {
        val aryCo2 = airBoxHistoryData.co2List!!
        presenter!!.drawView(setCO2Parameters(aryCo2))
    }

    private fun setCO2Parameters(aryCo2: List<Float>): HistoryV2DataSet {
        val historyDataSet = HistoryV2DataSet(4)
        historyDataSet.dataList = aryCo2
        historyDataSet.xAxisLabels = getXAxisLabels()
        historyDataSet.minMaxValues = Arith.findMinAndMax(aryCo2)
        val yAxisValues = Array(6) { "" }
        Arith.setYAxisValueWithDeltaAsInteger(historyDataSet.minMaxValues!!, yAxisValues, false)
        historyDataSet.yAxisValues = yAxisValues
        return historyDataSet
    }

    private fun setHCHOData(airBoxHistoryData: AirCloudHistoryData) {
        val aryHcho = airBoxHistoryData.hchoList!!
        presenter!!.drawView(setHCHOParameters(aryHcho))
    }

    private fun setHCHOParameters(aryHcho: List<Float>): HistoryV2DataSet {
        val historyDataSet = HistoryV2DataSet(5)
        historyDataSet.dataList = aryHcho
        historyDataSet.xAxisLabels = getXAxisLabels()
        historyDataSet.minMaxValues = Arith.findMinAndMax(aryHcho)
        val yAxisValues = Array(6) { "" }
        // HCHO is the only dataset that uses the float variant to fill its six y-axis labels. The
        // others use the integer one.
        Arith.setYAxisValueWithDeltaAsFloat(historyDataSet.minMaxValues!!, yAxisValues)
        historyDataSet.yAxisValues = yAxisValues
        return historyDataSet
    }

    private fun setTVOCData(airBoxHistoryData: AirCloudHistoryData) {
        val aryTvoc = airBoxHistoryData.tvocList!!
        presenter!!.drawView(setTVOCParameters(aryTvoc))
    }

    private fun setTVOCParameters(aryTvoc: List<Float>): HistoryV2DataSet {
        val historyDataSet = HistoryV2DataSet(6)
        historyDataSet.dataList = aryTvoc
        historyDataSet.xAxisLabels = getXAxisLabels()
        historyDataSet.minMaxValues = Arith.findMinAndMax(aryTvoc)
        val yAxisValues = Array(6) { "" }
        Arith.setYAxisValueWithDeltaAsInteger(historyDataSet.minMaxValues!!, yAxisValues, false)
        historyDataSet.yAxisValues = yAxisValues

        return historyDataSet
    }

    override fun onQuery(action: Int, response: String?) {

    }
}
