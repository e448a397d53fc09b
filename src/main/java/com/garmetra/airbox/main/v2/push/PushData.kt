/*
 * Holds one push configuration (push on/off, a time string and pollution on/off) as read-only
 * properties that change only through setters returning the same instance, so calls can be
 * chained.
 */
package com.garmetra.airbox.main.v2.push

class PushData {
    var pushTime: String? = null
        private set
    var isPushEnable = false
        private set
    var isPollutionEnable = false
        private set

    fun setPushEnable(pushEnable: Boolean): PushData {
        isPushEnable = pushEnable
        return this
    }

    fun setPushTime(pushTime: String?): PushData {
        this.pushTime = pushTime
        return this
    }

    fun setPollutionEnable(pollutionEnable: Boolean): PushData {
        isPollutionEnable = pollutionEnable
        return this
    }

    // The pollution level is accepted but not stored
    fun setPollutionLevel(pollutionLevel: Int): PushData {
        return this
    }
}
