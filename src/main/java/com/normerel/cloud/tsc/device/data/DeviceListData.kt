/*
 * Gson model for a device listing, holding plain device ids and detailed entries, plus a readable
 * dump of both.
 */
package com.normerel.cloud.tsc.device.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Device ID List class
 */
class DeviceListData : ResponseData() {

    fun getDeviceDetailList(): ArrayList<DeviceDetailList>? {
        return deviceDetailList
    }

    @SerializedName("device_list")
    private var deviceList: ArrayList<String>? = null

    @SerializedName("device_detail_list")
    private var deviceDetailList: ArrayList<DeviceDetailList>? = null

    /**
     * Each non-null list adds one line, for example ["a","b"] gives "deviceList: a, b\n". An empty
     * list gives just the label and a newline, and a null list adds nothing.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        deviceList?.let {
            sb.append("deviceList: ")
            // The first item goes in without a separator and the loop prefixes later ones with ",
            // ", so no trailing comma appears.
            if (it.isNotEmpty()) sb.append(it[0])
            for (i in 1 until it.size) {
                sb.append(", " + it[i])
            }
            sb.append('\n')
        }

        deviceDetailList?.let {
            sb.append("detailList: ")
            if (it.isNotEmpty()) sb.append(it[0])
            for (i in 1 until it.size) {
                sb.append(", " + it[i])
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * One detailed device entry whose fields Gson sets by reflection. If the JSON lacks a key,
     * reading that property, including through toString, throws
     * UninitializedPropertyAccessException.
     */
    class DeviceDetailList {

        @SerializedName("devid")
        lateinit var id: String
            private set

        @SerializedName("model")
        lateinit var model: String
            private set

        @SerializedName("path")
        lateinit var path: String
            private set

        override fun toString(): String {
            return "[$id, $model, $path]"
        }
    }
}
