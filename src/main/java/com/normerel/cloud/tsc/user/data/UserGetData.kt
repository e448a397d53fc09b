package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Reply of getProperty: the logged-in user's record, profile included, under "user".
 */
class UserGetData : ResponseData() {
    @SerializedName("user")
    var userData: UserData? = null
        private set
}
