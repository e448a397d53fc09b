/*
 * Names four history periods, each built from a lowercase string.
 */
package com.normerel.cloud.tsc.query

enum class RequestTypeHistory(value: String) {
    DAY("day"),
    HOUR("hour"),
    WEEK("week"),
    MONTH("month")
}
