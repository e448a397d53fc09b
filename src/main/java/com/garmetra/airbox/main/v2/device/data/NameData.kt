/*
 * Wraps a device name for Gson as {"basic":{"name":text}}; the init block copies the argument into
 * the nested object.
 */
package com.garmetra.airbox.main.v2.device.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NameData(text: String) {

    @Expose
    @SerializedName("basic")
    private var objBasic: ClsBasic = ClsBasic()

    init {
        objBasic.strName = text
    }

    class ClsBasic {
        @Expose
        @SerializedName("name")
        var strName = ""
    }
}
