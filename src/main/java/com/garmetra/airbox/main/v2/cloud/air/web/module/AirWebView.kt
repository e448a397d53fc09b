package com.garmetra.airbox.main.v2.cloud.air.web.module

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView that shows the web map page (layout pm_web_map_fragment).
 */
class AirWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
