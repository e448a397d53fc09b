/*
 * Retrofit declarations of the user server's POST calls. Most account and device-list calls share
 * UserData as the request body, so which of its fields the server reads depends on the endpoint.
 * Provisioning, clip keys, device deletion and device tokens use their own body types.
 * startProvisioning and retrieveDeviceToken reply with the same class they send; the rest reply
 * with ResponseData or a subtype of it.
 */
package com.normerel.cloud.tsc.user.internal

import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.DeviceData
import com.normerel.cloud.tsc.device.data.DeviceListData
import com.normerel.cloud.tsc.user.data.ClipKeyData
import com.normerel.cloud.tsc.user.data.ClipKeyPairData
import com.normerel.cloud.tsc.user.data.DeviceTokenData
import com.normerel.cloud.tsc.user.data.LoginData
import com.normerel.cloud.tsc.user.data.ProvisioningData
import com.normerel.cloud.tsc.user.data.UserData
import com.normerel.cloud.tsc.user.data.UserGetData
import com.normerel.cloud.tsc.user.data.VerifyData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The user server's calls, each a JSON POST relative to the user server's base URL.
 */
internal interface UserService {
    @POST("login")
    fun login(@Body body: UserData): Call<LoginData>

    /**
     * login, forceLogin and forcePortalLogin take the same body and reply type and differ only in
     * the path.
     */
    @POST("force_login")
    fun forceLogin(@Body body: UserData): Call<LoginData>

    @POST("force_portal_login")
    fun forcePortalLogin(@Body body: UserData): Call<LoginData>

    @POST("logout")
    fun logout(@Body body: UserData): Call<ResponseData>

    @POST("forget_password")
    fun forgetPassword(@Body body: UserData): Call<VerifyData>

    @POST("verify_forget_password")
    fun verifyForgetPassword(@Body body: UserData): Call<ResponseData>

    @POST("register")
    fun register(@Body body: UserData): Call<VerifyData>

    @POST("verify")
    fun verify(@Body body: UserData): Call<ResponseData>

    @POST("change_password")
    fun changePassword(@Body body: UserData): Call<ResponseData>

    @POST("set_profile")
    fun setProfile(@Body body: UserData): Call<ResponseData>

    @POST("get_property")
    fun getProperty(@Body body: UserData): Call<UserGetData>

    @POST("get_device_list")
    fun getDeviceList(@Body body: UserData): Call<DeviceListData>

    @POST("start_provisioning")
    fun startProvisioning(@Body body: ProvisioningData): Call<ProvisioningData>

    @POST("get_clip_key_pair")
    fun getClipKeyPair(@Body body: ClipKeyData): Call<ClipKeyPairData>

    @POST("delete_device")
    fun deleteDevice(@Body body: DeviceData): Call<ResponseData>

    /**
     * The reply is read into DeviceTokenData, the same class as the request body.
     */
    @POST("retrieve_device_token")
    fun retrieveDeviceToken(@Body body: DeviceTokenData): Call<DeviceTokenData>
}
