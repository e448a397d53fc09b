package com.garmetra.airbox

import com.normerel.cloud.tsc.query.QueryApi
import com.normerel.cloud.tsc.query.QueryApiImp
import com.normerel.etx.handle.api.Safety

/**
 * The app's server settings and the clients built from them.
 */
object AppData {
    /** The query server's API, from the cloud SDK's settings (Safety); read as queryApi or getQueryApi(). */
    @get:JvmName("queryApi")
    val queryApi: QueryApi by lazy {
        QueryApiImp(Safety.setting("normerel.query.url"), Safety.verifiedInformation, arrayOf("garmetra"))
    }

    fun getQueryApi(): QueryApi = queryApi
}
