/*
 * Builds a push request body from a token and a devices list of PushBean entries. Entries are
 * added one at a time, and json() serializes the whole object through GsonHelper.
 */
package com.garmetra.airbox.main.v2.cloud.air.post

import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.google.gson.annotations.SerializedName

class PushSetting(@SerializedName(value = "token") private val token: String) {

    @SerializedName(value = "devices")
    private val pushBeans: MutableList<PushBean> = mutableListOf()

    fun addPushBean(pushBean: PushBean) {
        // Locks on the list itself so concurrent adds don't interleave.
        synchronized(pushBeans) {
            pushBeans.add(pushBean)
        }
    }

    fun json(): String {
        return GsonHelper.create(this)
    }
}
