/*
 * A Gson model for the device list wrapper (windver, status, devices); toString serialises it to
 * JSON through GsonHelper.
 */
package com.garmetra.airbox.main.v2.cloud.air.data

import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.google.gson.annotations.SerializedName

// "windver": "2",
//"status": "ok",
//"devices": []
class AirCloudInformationData<T:DeviceBean> {
    @SerializedName("windver")     // 版號
    private val ver: String

    @SerializedName("status")     // 狀態
    private var status: String? = null

    @SerializedName("devices")     // 裝置列表
    private var devicesBeen: List<T>? = null

    /**
     * The no-argument constructor sets only ver; status and devicesBeen stay null until Gson fills
     * them.
     */
    constructor() {
        ver = "2"
    }

    /**
     * 設置 devicesBeen
     *
     * @param devices List<T>
     */
    constructor(devices: List<T>?) {
        ver = "2"
        status = "ok"
        this.devicesBeen = devices
    }

    override fun toString(): String {
        return GsonHelper.create(this)
    }

}
