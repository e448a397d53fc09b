package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Body of /refresh_token (the user id and its refresh token) and its reply: a new access token
 * valid for expiry seconds.
 */
class UserTokenData(
    @SerializedName("userid") private val id: String,
    @SerializedName("refresh_token") private val refreshToken: String
) : ResponseData() {
    @SerializedName("access_token")
    var accessToken: String? = null
        private set

    @SerializedName("expiry")
    var expiry: Int = 0
        private set
}
