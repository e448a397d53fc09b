/*
 * Request body that sets a new device name and password under the basic object.
 */
package com.garmetra.airbox.main.apmode.data

import android.util.Base64

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChangeDefaultData {
    inner class ClsBasic {
        @Expose
        @SerializedName("name")
        var strDevName: String? = null

        @Expose
        @SerializedName("password")
        var strPassword: String? = null
    }

    @Expose
    @SerializedName("basic")
    private val objBasic: ClsBasic = ClsBasic()

    fun setDevName(strName: String?) {
        objBasic.strDevName = strName
    }

    /**
     * The password is stored as Base64 of its UTF-8 bytes with no line breaks, so "abc" becomes
     * "YWJj".
     */
    fun setPassword(strPassword: String?) {
        objBasic.strPassword =
            Base64.encodeToString(strPassword?.toByteArray(), Base64.NO_WRAP)
    }
}
