/*
 * Declares the V2 history page's presenter. It covers connecting and disconnecting the device,
 * drawing one HistoryV2DataSet chart, top-bar clicks and LifeService device results.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet

interface IHistoryV2Contract {

    interface IHistoryV2FragmentPresenter {
        fun connect2Device()

        fun disconnect2Device()

        fun queryDataFailed()

        fun drawView(historyDataSet: HistoryV2DataSet?)

        fun getDeviceDataSet(): DeviceDataSet?

        fun getDeviceName(): String?

        fun onRightButtonClicked()

        fun onLeftButtonClicked()

        fun onLifeCallback(strDUID: String, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int)
    }
}
