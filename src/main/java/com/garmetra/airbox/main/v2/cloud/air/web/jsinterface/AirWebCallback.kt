package com.garmetra.airbox.main.v2.cloud.air.web.jsinterface

import android.webkit.JavascriptInterface
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.utils.GsonHelper
import java.lang.ref.WeakReference

/**
 * The web map's JavaScript object: the page calls onDeviceClick(json) with the tapped device,
 * which reaches onCallbackImp as a DeviceBean (null when the JSON can't be read). The page's
 * owner is held weakly. Runs on the WebView's JavaScript thread.
 */
abstract class AirWebCallback<T>(reference: T) {
    private val weakReference = WeakReference(reference)

    fun getInstance(): T? {
        return weakReference.get()
    }

    @JavascriptInterface
    fun onDeviceClick(json: String?) {
        onCallbackImp(GsonHelper.parse(json, DeviceBean::class.java))
    }

    abstract fun onCallbackImp(devicesBean: DeviceBean?)
}
