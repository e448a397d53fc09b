/*
 * Wraps the receiver UserApiImp's userRefresher as a mutable property reference. Get returns it;
 * set casts the value to UserTokenRefresher first.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.user.internal.UserTokenRefresher
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class UserTokenRefresherProperty : MutablePropertyReference0Impl(null, null, null, 0) {
    override fun set(value: Any?) {
        (receiver as UserApiImp).userRefresher = value as UserTokenRefresher
    }

    override fun get(): Any? {
        return (receiver as UserApiImp).userRefresher
    }
}
