package com.normerel.cloud.tsc

import com.google.gson.annotations.SerializedName

/**
 * Body of a non-2xx cloud reply: "status" and the list "reasons".
 */
class NewResponseData {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("reasons")
    var reasons: List<String>? = null
}
