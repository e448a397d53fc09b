/*
 * Request body that turns the device's AP mode on or off through network/apmode.enable;
 * AP_MODE_DISABLE lacks @Expose, so DataMaker never writes it to the JSON.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APModeCloseData {
    @Expose
    @SerializedName("network")
    private val objNetwork: ClsNetwork = ClsNetwork()

    inner class ClsNetwork {
        @Expose
        @SerializedName("apmode.enable")
        var nEnable = 0
    }

    val AP_MODE_DISABLE = 0

    fun setEnable(nEnable: Int) {
        objNetwork.nEnable = nEnable
    }
}
