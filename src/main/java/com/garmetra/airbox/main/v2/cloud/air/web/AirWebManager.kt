/*
 * Drives a map page inside a WebView by calling named JavaScript functions with arguments. Each
 * public setter picks a function name and hands its values to post. post builds a javascript:
 * call, encodes each argument through toScriptArgument and runs it with evaluateJavascript.
 * Strings that parse as JSON objects reach the page as objects, and every other value arrives as a
 * quoted string.
 */
package com.garmetra.airbox.main.v2.cloud.air.web

import android.webkit.WebView
import com.garmetra.airbox.main.v2.cloud.air.data.AirCloudInformationData
import com.garmetra.airbox.main.v2.cloud.air.web.data.WebFilterData
import com.garmetra.airbox.tools.MyLog
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

class AirWebManager(private val webView: WebView) {

    fun setWindy(enable: String?) {
        // A null enable throws NullPointerException here, before anything reaches the page.
        post("app_switch_windy", enable!!)
    }

    fun setStandard(enable: String?) {
        post("app_switch_aqi", enable!!)
    }

    fun setStandardColor(color: Int) {
        post("app_switch_color", color)
    }

    fun updateMap(webFilterData: WebFilterData) {
        post("app_update_map", webFilterData.json())
    }

    fun updateMap(airCloudInfoData: AirCloudInformationData<*>) {
        post("app_update_map", airCloudInfoData.toString())
    }

    fun setLocation(latitude: Double, longitude: Double) {
        post("app_set_center", latitude, longitude)
    }

    fun setMapType(enable: Int) {
        post("app_switch_show", enable)
    }

    /**
     * Example: post("app_set_center", 25.0, 121.5) produces
     * javascript:app_set_center("25.0","121.5"), because numbers are quoted too.
     */
    private fun post(function: String, vararg parameters: Any) {
        val builder = StringBuilder()
        builder.append("javascript:").append(function).append("(")
        val size = parameters.size
        if (size > 0) {
            var i = 0
            do {
                val obj = parameters[i]
                // JSON objects are passed as objects, everything else as a quoted string
                builder.append(toScriptArgument(obj))
                if (i < size - 1) {
                    builder.append(",")
                }
                i++
            } while (i < size)
        }
        builder.append(")")
        MyLog.e("123", "update loadUrl  size==" + builder.length + ",--------------------->")
        MyLog.e("123", "update loadUrl  ==" + builder + ",--------------------->")
        if (builder.indexOf("windver") != -1) {
            MyLog.e(
                "123",
                "update WindVersion index  ==" + builder.indexOf("windver") + ",str=" + builder
            )
        }
        // The result callback is null, so any value the script returns is dropped.
        webView.evaluateJavascript(builder.toString(), null)
    }

    private fun toScriptArgument(obj: Any): String {
        // Only strings starting with { are tried as JSON. A string like {bad fails to parse, the
        // exception is swallowed, and the value falls through to the quoted form.
        if (obj is String && obj.startsWith("{")) {
            try {
                val element = GSON.fromJson(obj, JsonElement::class.java)
                if (element != null && element.isJsonObject) {
                    return GSON.toJson(element)
                }
            } catch (e: JsonParseException) {
            }
        }
        return GSON.toJson(obj.toString())
    }

    companion object {
        private val GSON = Gson()
    }
}
