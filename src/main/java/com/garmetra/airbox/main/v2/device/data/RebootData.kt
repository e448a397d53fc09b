/*
 * Gson shape for a "feature" object holding a "reboot" key; nothing in this class assigns nReboot,
 * so it stays null.
 */
package com.garmetra.airbox.main.v2.device.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RebootData {
    @Expose
    @SerializedName("feature")
    private var objFeature: ClsFeature = ClsFeature()

    class ClsFeature {
        @Expose
        @SerializedName("reboot")
        private var nReboot: String? = null
    }
}
