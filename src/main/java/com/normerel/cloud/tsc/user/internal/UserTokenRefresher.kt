/*
 * Keeps a user's access token fresh by letting only one refresh request run at a time through the
 * user API, while other work waits until it ends. The caller that wins the inherited refreshing
 * flag starts the request. Every caller, winner or not, then launches a coroutine that polls the
 * flag and runs its block once the flag clears. The response listener writes the new token and
 * expiry, or a short retry expiry on failure, and clears the flag only after that.
 */
package com.normerel.cloud.tsc.user.internal

import com.normerel.cloud.CloudLogger
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.UserApi
import com.normerel.cloud.tsc.user.data.UserTokenData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class UserTokenRefresher(
    appId: String,
    id: String,
    userService: UserService,
    password: String,
    private var userApiImp: UserApi?
) :
    BaseTokenRefresher(appId, id, userService) {

    override fun isTokenExpired(): Boolean {
        val isTokenExpired = super.isTokenExpired()
        CloudLogger.log(
            "TokenRefresher",
            "IS USER TOKEN EXPIRED",
            "$id, $isTokenExpired"
        )
        return isTokenExpired
    }

    fun refreshToken(block: () -> String) {
        // compareAndSet lets exactly one concurrent caller flip the flag from false to true and
        // start the request; the others only queue their block.
        if (atomicRefreshingToken.compareAndSet(false, true)) {
            CloudLogger.log(
                "TokenRefresher",
                "REFRESH USER TOKEN TASK",
                "start, id: $id"
            )
            refreshTokenTask()
        }
        // Wait until the running refresh has finished before executing the queued task
        GlobalScope.launch {
            while (true) {
                if (!atomicRefreshingToken.get()) {
                    // block runs here, inside the log call, and the string it returns is what gets
                    // logged.
                    CloudLogger.log(
                        "TokenRefresher",
                        "EXECUTE QUEUED USER TASK",
                        block()
                    )
                    break
                } else {
                    delay(100)
                }
            }
        }
    }

    protected fun refreshTokenTask() {
        userApiImp!!.refreshUserToken(
            id,
            refreshToken,
            object : ResponseListener<UserTokenData> {
                override fun onNotify(
                    response: UserTokenData?,
                    requestStatus: RequestStatus,
                    exception: Exception?
                ) {
                    if (null == exception) {
                        token = response!!.accessToken!!
                        expiredTime(response.expiry)
                    } else {
                        // Refused or unreachable: the queued calls go out with the old token and the
                        // server's answer reaches their listeners; a call a minute later refreshes again.
                        expiredTime((REFRESH_OFFSET / 1000).toInt() + 60)
                    }
                    // Cleared only after token and expiry are written, so a waiting block resumes
                    // only once the updated values are in place.
                    atomicRefreshingToken.set(false)
                    CloudLogger.log(
                        "TokenRefresher",
                        "REFRESH USER TOKEN TASK",
                        "$id, ${requestStatus.value}"
                    )
                }
            })
    }
}
