package com.garmetra.airbox.main.v2

/**
 * A tab whose data the host can refresh.
 */
interface IUpdateFeatures {
    fun update()
}
