package com.garmetra.airbox.main.v2.cloud.air.listener

import com.garmetra.airbox.main.v2.cloud.air.data.AirCloudHistoryData

/**
 * Answer of AirCloudManager.getHistoryData: the history, or null when the request failed.
 */
interface IAirCloudHistoryListener {
    fun onHistoryQuery(action: Int, response: AirCloudHistoryData?)
}
