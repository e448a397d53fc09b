/*
 * Serves as both request and response for a device token: the constructor fields form the request
 * body, and the access token, expiry and inherited status are read back from the reply.
 */
package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

class DeviceTokenData(
    @SerializedName("token") private val userToken: String,
    @SerializedName("devid") private val deviceId: String,
    @SerializedName("appid") private val appId: String
) : ResponseData() {
    @SerializedName("access_token")
    var accessToken: String? = null
        private set

    @SerializedName("refresh_token")
    private var refreshToken: String? = null

    @SerializedName("scope")
    private var scope: String? = null

    @SerializedName("token_type")
    private var tokenType: String? = null

    @SerializedName("expiry")
    val expiry: Int? = 3600
}
