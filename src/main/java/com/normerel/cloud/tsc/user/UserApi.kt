/*
 * Declares the user server's operations as asynchronous calls. None returns its result: each takes
 * a listener that receives the typed reply. The account flows come in pairs. forgetPassword or
 * register yields a VerifyData, and its activity id must be passed with the PIN to the matching
 * verify call. changePassword likewise takes an activity id. Devices are reached through
 * getDeviceList, startProvisioning, deleteDevice and getDeviceToken. deviceApi and deviceApiDns
 * are declared to throw IllegalAccessException, so callers must handle it.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.DeviceApi
import com.normerel.cloud.tsc.device.data.DeviceListData
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.LoginData
import com.normerel.cloud.tsc.user.data.ProvisioningData
import com.normerel.cloud.tsc.user.data.UserGetData
import com.normerel.cloud.tsc.user.data.UserTokenData
import com.normerel.cloud.tsc.user.data.VerifyData

/**
 * The user server: accounts, the user's profile and devices, and the device API once logged in.
 */
interface UserApi {
    fun getProperty(listener: ResponseListener<UserGetData>)

    fun refreshUserToken(userId: String, refreshToken: String, listener: ResponseListener<UserTokenData>)

    fun login(userId: String, password: String, listener: ResponseListener<LoginData>)

    fun logout(listener: ResponseListener<ResponseData>)

    fun forgetPassword(userId: String, listener: ResponseListener<VerifyData>)

    /**
     * Needs the activity id from forgetPassword's VerifyData. The listener takes no typed reply,
     * only the outcome.
     */
    fun verifyForgetPassword(userId: String, activityId: String, pin: String, listener: NonResponseListener)

    fun register(userId: String, password: String, role: String, path: String, profile: String,
                 listener: ResponseListener<VerifyData>)

    fun verifyRegister(userId: String, activityId: String, pin: String, listener: NonResponseListener)

    fun changePassword(userId: String, activityId: String, newPassword: String, listener: NonResponseListener)

    fun setProfile(profile: String, listener: ResponseListener<ResponseData>)

    fun getDeviceList(listener: ResponseListener<DeviceListData>)

    /**
     * vendor and project are nullable and may be left out; the other arguments are required.
     */
    fun startProvisioning(model: String, country: String, vendor: String?, project: String?,
                          listener: ResponseListener<ProvisioningData>)

    @Throws(IllegalAccessException::class)
    fun deviceApi(): DeviceApi

    @Throws(IllegalAccessException::class)
    fun deviceApiDns(): String

    fun deleteDevice(deviceId: String, listener: ResponseListener<ResponseData>)

    fun getDeviceToken(deviceId: String, listener: ResponseListener<String>)
}
