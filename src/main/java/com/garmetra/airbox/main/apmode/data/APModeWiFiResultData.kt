/*
 * Device reply to a Wi-Fi settings request; nResult stays -1 when the reply has no
 * wifi.settings.result key.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APModeWiFiResultData {
    class ClsNetwork {
        @Expose
        @SerializedName("wifi.settings.result")
        var nResult = -1
            private set
    }

    @Expose
    @SerializedName("network")
    val objNetwork = ClsNetwork()
}
