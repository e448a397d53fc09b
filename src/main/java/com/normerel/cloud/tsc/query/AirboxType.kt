package com.normerel.cloud.tsc.query

/**
 * Kinds of air box an open-data query asks for ("type").
 */
enum class AirboxType(val value: String) {
    AIRBOX("airbox"),
    PUBLIC("public"),
    TAIWANOFFICAL("taiwanoffical"),
    LASSAIRBOX("lassairbox")
}
