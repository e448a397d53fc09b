package com.garmetra.airbox.main.v2.cloud.air.listener

/**
 * Answer of the air cloud's other requests: the reply text, or null when the request failed.
 */
interface IAirCloudListener<T> {
    fun onQuery(action: Int, response: String?)
}
