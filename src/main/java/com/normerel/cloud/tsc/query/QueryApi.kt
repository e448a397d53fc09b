package com.normerel.cloud.tsc.query

import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.cloud.tsc.query.data.AirBoxHistoryData

/**
 * The query server: the latest readings of the air boxes of the given types (and ids, when any
 * are given), and the recent history of one box.
 */
interface QueryApi {
    fun queryOutdoorAirBoxOpenData(requestType: RequestType, airboxType: Array<String>, ids: Array<String>,
                                   listener: ResponseListener1<Array<String>, in AirBoxDataOutdoor>)

    fun queryOutdoorAirBoxHistoryData(id: String, odm: String, listener: ResponseListener1<String, in AirBoxHistoryData>)
}
