package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.ClipListData
import com.normerel.cloud.tsc.device.data.ConfigurationData
import com.normerel.cloud.tsc.device.data.ConfigurationGetData
import com.normerel.cloud.tsc.device.data.InformationGetData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.user.data.UserTokenData

/**
 * The device API server, reached after a login (UserApi.deviceApi()). Each reply is tagged with
 * the device id.
 */
interface DeviceApi {
    fun setConfiguration(builder: ConfigurationData.Builder, listener: ResponseListener1<String, ResponseData>)

    fun refreshUserToken(id: String, refreshToken: String, listener: ResponseListener<UserTokenData>)

    fun getInformation(id: String, listener: ResponseListener1<String, InformationGetData>)

    fun reboot(id: String, listener: ResponseListener1<String, ResponseData>)

    fun recordClip(id: String, channel: String, listener: ResponseListener1<String, ResponseData>)

    fun getClipList(id: String, channel: String, offset: Int?, limit: Int?, listener: ResponseListener1<String, ClipListData>)

    fun deleteClips(id: String, clipIds: List<String>, listener: ResponseListener1<String, ResponseData>)

    fun getConfiguration(id: String, listener: ResponseListener1<String, ConfigurationGetData>)
}
