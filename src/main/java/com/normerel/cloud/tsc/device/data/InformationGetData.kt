package com.normerel.cloud.tsc.device.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Reply of /DevGetInfo: the device's information under "information".
 */
class InformationGetData : ResponseData() {
    @SerializedName("information")
    var information: InformationData? = null
        private set
}
