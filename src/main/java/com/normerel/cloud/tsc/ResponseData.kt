package com.normerel.cloud.tsc

import com.google.gson.annotations.SerializedName

/**
 * Base of every cloud reply: "status" ("ok" or "fail") and, on a failure, "reason".
 */
open class ResponseData {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("reason")
    var reason: String? = null
}
