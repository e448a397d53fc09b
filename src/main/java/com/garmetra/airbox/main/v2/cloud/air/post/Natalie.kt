/*
 * Carries four string fields that Gson writes under the keys na, lie, akey and ta, and json()
 * turns the object into JSON text through GsonHelper.
 */
package com.garmetra.airbox.main.v2.cloud.air.post

import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.google.gson.annotations.SerializedName

class Natalie {

    @SerializedName(value = "na")
    private lateinit var na: String

    @SerializedName(value = "lie")
    private lateinit var lie: String

    @SerializedName(value = "akey")
    private lateinit var akey: String

    @SerializedName(value = "ta")
    private lateinit var ta: String

    fun json(): String {
        return GsonHelper.create(this)
    }
}
