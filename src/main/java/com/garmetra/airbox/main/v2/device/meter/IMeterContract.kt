/*
 * Declares the meter page's presenter. It covers setup, the LAN connection and its shutdown,
 * top-bar clicks, the device name and LifeService results.
 */
package com.garmetra.airbox.main.v2.device.meter

interface IMeterContract {

    interface IMeterPresenter {
        fun initData()

        fun onLifeCallback(strDUID: String, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int)

        fun onRightButtonClicked()

        fun onLeftButtonClicked()

        fun getDeviceName(): String?

        fun connect2Device()

        fun disconnect2Device()

        fun shutDownAirBoxRemoter()
    }
}
