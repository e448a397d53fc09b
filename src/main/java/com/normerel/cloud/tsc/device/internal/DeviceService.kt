/*
 * Retrofit interface for the device endpoints. Each method POSTs its argument as the JSON request
 * body and returns a Call that does nothing until the caller runs execute or enqueue. The reply is
 * parsed into the declared response type by whatever converter the Retrofit instance was built
 * with.
 */
package com.normerel.cloud.tsc.device.internal

import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.ClipListData
import com.normerel.cloud.tsc.device.data.ConfigurationData
import com.normerel.cloud.tsc.device.data.ConfigurationGetData
import com.normerel.cloud.tsc.device.data.DeleteClipsData
import com.normerel.cloud.tsc.device.data.DeviceData
import com.normerel.cloud.tsc.device.data.InformationGetData
import com.normerel.cloud.tsc.device.data.NotifyCameraData
import com.normerel.cloud.tsc.user.data.UserTokenData

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface DeviceService {

    /**
     * Each path starts with a slash, so Retrofit resolves it against the host root and drops any
     * path segment in the base URL.
     */
    @POST("/DeleteClips")
    fun deleteClips(
            @Body body: DeleteClipsData
    ): Call<ResponseData>

    @POST("/ListClips")
    fun getClipList(
            @Body body: DeviceData
    ): Call<ClipListData>

    @POST("/DevGetConf")
    fun getConfiguration(
            @Body body: DeviceData
    ): Call<ConfigurationGetData>

    @POST("/DevGetInfo")
    fun getInformation(
            @Body body: DeviceData
    ): Call<InformationGetData>

    @POST("/DevSend")
    fun notifyDevice(
            @Body body: NotifyCameraData
    ): Call<ResponseData>

    /**
     * The same UserTokenData type is used for both the request body and the parsed reply.
     */
    @POST("/refresh_token")
    fun refreshToken(
            @Body body: UserTokenData
    ): Call<UserTokenData>

    @POST("/DevSetConf")
    fun setConfiguration(
            @Body body: ConfigurationData
    ): Call<ResponseData>
}
