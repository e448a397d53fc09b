package com.normerel.cloud.tsc.device.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Reply of /DevGetConf: the device's stored configuration under "configuration".
 */
class ConfigurationGetData : ResponseData() {
    @SerializedName("configuration")
    var configuration: ConfigurationData? = null
        private set
}
