/*
 * Holds the token state a refresher shares with its subclasses: current and refresh tokens, an
 * absolute expiry time, and a flag marking a refresh in progress.
 */
package com.normerel.cloud.tsc.user.internal

import java.util.concurrent.atomic.AtomicBoolean

internal abstract class BaseTokenRefresher(
    protected val appId: String,
    val id: String,
    protected val userService: UserService
) {
    lateinit var token: String
    lateinit var refreshToken: String
    private var expiredTime: Long = 0
    protected val atomicRefreshingToken = AtomicBoolean()

    fun expiredTime(expiry: Int) {
        expiredTime = System.currentTimeMillis() + expiry * 1000L
    }

    protected companion object Constants {
        const val REFRESH_OFFSET: Long = 5 * 60 * 1000 //5 mins
    }

    /**
     * Treats a token as expired five minutes early, e.g. expiry 3600 gives expired once 55 minutes
     * have passed.
     */
    open fun isTokenExpired(): Boolean = System.currentTimeMillis() > expiredTime - Constants.REFRESH_OFFSET
}
