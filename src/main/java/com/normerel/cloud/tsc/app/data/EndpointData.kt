/*
 * Gson model for a JSON object keyed by environment names, where each key maps to a
 * UserEnpointData. Any key missing from the input leaves its property null, so callers must
 * null-check before reading an entry.
 */
package com.normerel.cloud.tsc.app.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Each property's SerializedName is the exact JSON key it reads, so renaming a Kotlin property is
 * safe but changing the annotation string is not.
 */
class EndpointData constructor(
        @SerializedName("Prod") val prodUser: UserEnpointData? = null,
        @SerializedName("EdiProd") val prodUserEdi: UserEnpointData? = null,
        @SerializedName("VGProd") val prodUserVg: UserEnpointData? = null,
        @SerializedName("ORProd") val prodUserOr: UserEnpointData? = null,
        @SerializedName("QA") val qaUser: UserEnpointData? = null,
        @SerializedName("EdiQA") val qaUserEdi: UserEnpointData? = null,
        @SerializedName("SGQA") val qaUserSg: UserEnpointData? = null,
        @SerializedName("Dev") val devUser: UserEnpointData? = null,
        @SerializedName("SGDev") val devUserSg: UserEnpointData? = null,
        @SerializedName("Demo") val demoUser: UserEnpointData? = null,
        @SerializedName("SGDemo") val demoUserSg: UserEnpointData? = null) : ResponseData()
