/*
 * Immutable user payload serialized by Gson, which can only be created through the nested Builder
 * because the constructor is private. Callers set whichever fields a request needs and leave the
 * rest null; Builder setters return the builder itself so calls chain, and build passes the
 * current values in constructor order.
 */
package com.normerel.cloud.tsc.user.data

import com.google.gson.annotations.SerializedName

class UserData private constructor(
    @SerializedName("userid") val userId: String?,
    @SerializedName("password") private val password: String?,
    @SerializedName("newpwd") private val newPassword: String?,
    @SerializedName("activityid") private val activityId: String?,
    @SerializedName("pincode") private val pin: String?,
    @SerializedName("role") val role: String?,
    @SerializedName("path") val path: String?,
    @SerializedName("profile") val profile: String?,
    @SerializedName("token") private val token: String?,
    @SerializedName("appid") private val appId: String?
) {

    /**
     * Prints only the public identity fields, leaving password, new password, pin, activity id,
     * token and app id out of the text.
     */
    override fun toString(): String {
        return """
    |user: $userId
    |profile: $profile
    |role: $role
    |path: $path
  """.trimMargin()
    }

    class Builder {
        private var userId: String? = null
        private var password: String? = null
        private var newPassword: String? = null
        private var activityId: String? = null
        private var pin: String? = null
        private var role: String? = null
        private var path: String? = null
        private var profile: String? = null
        private var token: String? = null
        private var appId: String? = null

        /**
         * Each setter takes a non-null value; a field never set stays null in the built object,
         * e.g. Builder().userId(u).password(p).build() yields null role, path and token.
         */
        fun userId(userId: String) = apply { this.userId = userId }

        fun password(password: String) = apply { this.password = password }

        fun newPassword(newPassword: String) = apply { this.newPassword = newPassword }

        fun pin(pin: String) = apply { this.pin = pin }

        fun activityId(activityId: String) = apply { this.activityId = activityId }

        fun role(role: String) = apply { this.role = role }

        fun path(path: String) = apply { this.path = path }

        fun profile(profile: String) = apply { this.profile = profile }

        fun token(token: String) = apply { this.token = token }

        fun appId(appId: String) = apply { this.appId = appId }

        /**
         * Can be called repeatedly; each call produces a new UserData from the builder's present
         * values.
         */
        fun build(): UserData {
            return UserData(
                userId,
                password,
                newPassword,
                activityId,
                pin,
                role,
                path,
                profile,
                token,
                appId
            )
        }
    }
}
