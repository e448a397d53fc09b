/*
 * Holds one device entry for Gson, with each field mapped to a JSON key by @SerializedName and a
 * toString that prints every field, including the password.
 */
package com.garmetra.airbox.main.v2.userlogin.data

import com.google.gson.annotations.SerializedName

class UserFavData {
    @SerializedName("username")
    var acc: String? = null

    @SerializedName("password")
    var pwd: String? = null

    @SerializedName("id")
    var deviceID: String? = null

    @SerializedName("own_device")
    var ownDevice = 0

    @SerializedName("type")
    var type = 0

    override fun toString(): String {
        return "UserFavData, id = $deviceID, acc = $acc, pwd = $pwd, isOwn = $ownDevice, type = $type"
    }
}
