package com.garmetra.airbox

import com.garmetra.airbox.main.v2.cloud.air.AirCloudManager
import com.normerel.cloud.tsc.query.QueryApi
import com.normerel.cloud.tsc.query.QueryApiImp
import com.normerel.etx.handle.api.Safety

/**
 * The app's server settings and the clients built from them. The addresses are the SDK's settings
 * (Safety: safety.properties, each overridable by a JVM system property of the same name).
 */
object AppData {
    /** The query server's API, from the cloud SDK's settings (Safety); read as queryApi or getQueryApi(). */
    @get:JvmName("queryApi")
    val queryApi: QueryApi by lazy {
        QueryApiImp(Safety.setting("normerel.query.url"), Safety.verifiedInformation, arrayOf("garmetra"))
    }

    fun getQueryApi(): QueryApi = queryApi

    /** The page that the web map (WholeWebMapFragment) loads. */
    fun getWebViewUrl(): String = Safety.setting("airbox.web.url")

    /** A builder of the air cloud's client (history, push settings), pointed at the air cloud. */
    fun getDefaultCloudManagerBuilder(): AirCloudManager.Builder =
        AirCloudManager.Builder(Safety.setting("airbox.aircloud.url"))
}
