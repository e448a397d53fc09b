/*
 * Request body that adds a "clips" list of clip ids to the inherited token and device id.
 */
package com.normerel.cloud.tsc.device.data

import com.google.gson.annotations.SerializedName

class DeleteClipsData : DeviceData {

    /**
     * Serialized under the JSON key "clips" and set only by the constructor.
     */
    @SerializedName("clips")
    private val clipIds: List<String>

    constructor(token: String, id: String, clipIds: List<String>) : super(token, id) {
        this.clipIds = clipIds
    }
}
