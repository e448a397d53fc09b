package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Reply of register and forgetPassword: the activity a PIN was sent for.
 */
class VerifyData : ResponseData() {
    @SerializedName("activityid")
    var activityId: String? = null
        private set
}
