package com.garmetra.airbox.main.v2.cloud.air.web

/**
 * Map type of the web map (page function app_switch_show) from the enabled filters of
 * PM25Helper.getWebFilters: 0 all devices, 1 the devices with an ADF state, 2 those and the
 * offline ones.
 */
object AdfUtils {
    fun getAdfType(filters: List<String>): Int {
        return when {
            !filters.contains("adf") -> 0
            filters.contains("offline") -> 2
            else -> 1
        }
    }
}
