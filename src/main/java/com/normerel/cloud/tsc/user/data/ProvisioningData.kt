/*
 * Provisioning request and response in one object: the constructor fields, of which vendor and
 * project may be null, are serialized outward, and the nbiot data, endpoint and activity id are
 * filled from the reply.
 */
package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

class ProvisioningData(
    @SerializedName("token") private val token: String,
    @SerializedName("userid") private val userId: String,
    @SerializedName("appid") private val appId: String,
    @SerializedName("model") private val model: String,
    @SerializedName("country") private val country: String,
    @SerializedName("vendor") private val vendor: String?,
    @SerializedName("project") private val project: String?
) : ResponseData() {
    @SerializedName("nbiot")
    var nbiot: NbiotData? = null
        private set

    @SerializedName("endpoint")
    var endpoint: String? = null
        private set

    @SerializedName("activityid")
    var activityId: String? = null
        private set
}
