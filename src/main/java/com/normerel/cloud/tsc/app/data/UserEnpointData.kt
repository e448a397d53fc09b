/*
 * Holds the pair of endpoint strings read from one entry's "User" and "Portal" keys, either of
 * which may be null.
 */
package com.normerel.cloud.tsc.app.data

import com.google.gson.annotations.SerializedName

class UserEnpointData constructor(
        @SerializedName("User") val userEndpoint: String? = null,
        @SerializedName("Portal") val portalEndpoint: String? = null
)
