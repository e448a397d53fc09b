/*
 * Gson model of a login reply. Besides ResponseData's fields, the session (user id, tokens, expiry
 * and endpoints) is read from the nested "tsc" object. Every property is nullable with a private
 * setter, so only deserialization fills it.
 */
package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * A login reply whose session sits under "tsc", with the user id the server gives.
 */
class NewLoginData : ResponseData() {
    @SerializedName("tsc")
    var tscData: LoginDataExtra? = null
        private set

    class LoginDataExtra {
        @SerializedName("userid")
        var tscUserId: String? = null
            private set

        @SerializedName("access_token")
        var accessToken: String? = null
            private set

        @SerializedName("refresh_token")
        var refreshToken: String? = null
            private set

        @SerializedName("expiry")
        var expiry: Int? = null
            private set

        @SerializedName("endpoints")
        var endPoints: List<LoginData.EndPoint>? = null
            private set
    }
}
