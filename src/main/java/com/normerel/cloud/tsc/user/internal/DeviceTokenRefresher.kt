/*
 * Refreshes a device token while letting only one refresh run at a time. Each refreshToken caller
 * has its block wait in a coroutine on the shared flag; the caller that claims the flag starts the
 * task, which renews the user token first if needed and then requests a device token, and the
 * callback stores it and clears the flag.
 */
package com.normerel.cloud.tsc.user.internal

import com.normerel.cloud.CloudLogger
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.user.data.DeviceTokenData
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeviceTokenRefresher(
    appId: String,
    id: String,
    userService: UserService,
    private val userRefresher: UserTokenRefresher
) : BaseTokenRefresher(appId, id, userService) {

    private val refreshCallback by lazy(LazyThreadSafetyMode.NONE) { RefreshDeviceCallback(this) }

    override fun isTokenExpired(): Boolean = super.isTokenExpired().also {
        CloudLogger.Functions.log(
            "TokenRefresher",
            "IS DEVICE TOKEN EXPIRED",
            "$id, $it"
        )
    }

    /**
     * Two concurrent callers: the first wins compareAndSet and starts the task, the second skips
     * it, and both wait below before running their blocks.
     */
    fun refreshToken(block: () -> String) {
        if (atomicRefreshingToken.compareAndSet(false, true)) { // acquire the task
            CloudLogger.Functions.log("TokenRefresher", "REFRESH DEVICE TOKEN TASK", "start, id: $id")
            refreshTokenTask()
        }

        // wait for token refreshed, then continue
        GlobalScope.launch {
            // Polls every 100 ms; the block runs once the flag clears, whether or not the refresh
            // succeeded, and its returned string is logged.
            while (atomicRefreshingToken.get()) { // refreshing task not finished yet
                delay(100) // check status again later
            }

            CloudLogger.Functions.log("TokenRefresher", "EXECUTE QUEUED DEVICE TASK", block.invoke())
        }
    }

    protected fun refreshTokenTask() {
        // The device flag is not released here, so waiting blocks keep polling through the
        // user-token refresh.
        if (userRefresher.isTokenExpired()) { // try to refresh user token first, then start again
            userRefresher.refreshToken {
                refreshTokenTask()
                "retrieveDeviceToken"
            }
        } else {
            userService.retrieveDeviceToken(DeviceTokenData(userRefresher.token, id, appId))
                .enqueue(refreshCallback)
        }
    }

    private class RefreshDeviceCallback(reference: DeviceTokenRefresher) : Callback<DeviceTokenData> {
        private val instance by lazy(LazyThreadSafetyMode.NONE) { WeakReference(reference).get()!! }

        override fun onFailure(call: Call<DeviceTokenData>, t: Throwable) {
            instance.atomicRefreshingToken.set(false) // release refreshing task
            CloudLogger.Functions.log("TokenRefresher", "REFRESH DEVICE TOKEN TASK", "${instance.id}, $t")
        }

        /**
         * Token and expiry change only when the status is OK; other statuses still release the
         * flag and leave the old token in place.
         */
        override fun onResponse(call: Call<DeviceTokenData>, response: Response<DeviceTokenData>) {
            response.body()?.let {
                val status = RequestStatus.fromValue(it.status)
                if (status == RequestStatus.OK) {
                    instance.token = it.accessToken!!
                    instance.expiredTime(it.expiry!!)
                }

                instance.atomicRefreshingToken.set(false) // release refreshing task

                CloudLogger.Functions.log("TokenRefresher", "REFRESH DEVICE TOKEN TASK", "${instance.id}, $status")
            }
            // A missing body, as on an unsuccessful HTTP response, must also release the flag, or
            // waiting coroutines would poll forever.
            if (response.body() == null) {
                instance.atomicRefreshingToken.set(false) // release refreshing task
            }
        }
    }
}
