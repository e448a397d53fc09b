package com.garmetra.airbox.main.v2.cloud.air

import android.os.Handler
import android.os.Looper
import com.garmetra.airbox.main.v2.cloud.air.data.AirCloudHistoryData
import com.garmetra.airbox.main.v2.cloud.air.listener.SimpleAirCloudListener
import com.garmetra.airbox.main.v2.cloud.air.post.PushBean
import com.garmetra.airbox.main.v2.cloud.air.post.PushSetting
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Client of the air cloud at baseUrl (from AppData): POST JSON to baseUrl/history and
 * baseUrl/push through AirCloudHttpConnection, off the main thread. The answers reach the
 * listener on the main thread: onHistoryQuery with the history, or null when the request failed;
 * onQuery(ACTION_PUSH_SETTING, reply text or null).
 */
class AirCloudManager private constructor(
    private val baseUrl: String,
    private val token: String?,
    private val listener: SimpleAirCloudListener<*>?
) {

    /**
     * Asks for the history of a device: {"token", "device_id"} to baseUrl/history.
     */
    fun getHistoryData(deviceId: String?, action: Int) {
        val body = JsonObject()
        body.addProperty("token", token)
        body.addProperty("device_id", deviceId)
        post("history", body.toString()) { reply ->
            listener?.onHistoryQuery(action, reply?.let { GsonHelper.parse(it, AirCloudHistoryData::class.java) })
        }
    }

    /**
     * Registers a device for push with its temperature bounds: PushSetting to baseUrl/push.
     */
    fun setPushSetting(mac: String, tMin: String, tMax: String) {
        val pushSetting = PushSetting(token ?: "")
        pushSetting.addPushBean(PushBean(mac, tMin, tMax))
        post("push", pushSetting.json()) { reply -> listener?.onQuery(ACTION_PUSH_SETTING, reply) }
    }

    private fun post(path: String, json: String, answer: (String?) -> Unit) {
        EXECUTOR.execute {
            val reply = try {
                AirCloudHttpConnection(HTTP_CLIENT, baseUrl.trimEnd('/') + "/" + path, json).call()
                    .takeUnless { it == "Error" }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            Handler(Looper.getMainLooper()).post { answer(reply) }
        }
    }

    class Builder(private val baseUrl: String) {
        private var token: String? = null
        private var listener: SimpleAirCloudListener<*>? = null

        fun setToken(token: String): Builder {
            this.token = token
            return this
        }

        fun setListener(listener: SimpleAirCloudListener<*>): Builder {
            this.listener = listener
            return this
        }

        fun build(): AirCloudManager {
            return AirCloudManager(baseUrl, token, listener)
        }
    }

    companion object {
        const val ACTION_PUSH_SETTING = 6

        private val HTTP_CLIENT = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        private val EXECUTOR = Executors.newCachedThreadPool()
    }
}
