/*
 * Declares what the history page's presenter offers its fragment. It covers connecting to the
 * device and stopping its remoter, reacting to top-bar and location clicks, handling LifeService
 * device results and drawing one HistoryDataSet chart. It also exposes read-only device facts the
 * page reads.
 */
package com.garmetra.airbox.main.v2.device.history

interface IHistoryContract {

    interface IHistoryFragmentPresenter {
        fun historyData()

        fun queryDataFailed()

        fun connectToDevice()

        fun disconnect2Device()

        fun shutDownAirBoxRemoter()

        fun updateUpdateIcon(iconID: Int)

        val isTSCDevice: Boolean

        fun updatePnvNewPasswordSuccess()

        /**
         * Receives a LifeService result: the job, a custom command ID, a payload whose first
         * nDataSize bytes count, and a return code.
         */
        fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int)

        fun onLeftButtonClicked()

        fun onRightButtonClicked(currentMode: Int)

        fun onLocationButtonClicked()

        val deviceName: String?

        val adfStatus: Int

        val deviceDataSetODM: String?

        fun updateDeviceName()

        val isDeviceAdded: Boolean

        fun meterPageAdded()

        fun drawView(historyV2DataSet: HistoryDataSet?)
    }
}
