package com.garmetra.airbox.main.v2.cloud.air.web.data

import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.google.gson.annotations.SerializedName

/**
 * The enabled filters (statuses and odms) that the web map shows, sent to app_update_map as
 * {"filters":[...]}.
 */
class WebFilterData(@SerializedName("filters") var filters: List<String>) {
    fun json(): String {
        return GsonHelper.create(this)
    }
}
