/*
 * When invoked, logs a user-token request with the value hidden, passes the refresher's token to
 * the listener as OK, and returns a fixed operation name.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.CloudLogger
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.internal.UserTokenRefresher

private class UserTokenLambda() : Function0<String> {
    /**
     * Both listener and refresher must be set before invoke.
     */
    var listener: ResponseListener<String>? = null
    var refresher: UserTokenRefresher? = null

    override fun invoke(): String {
        CloudLogger.log("UserApi", "GET USER TOKEN", "<hidden>")

        listener!!.onNotify(refresher!!.token, RequestStatus.OK, null)
        return "getUserToken"
    }
}
