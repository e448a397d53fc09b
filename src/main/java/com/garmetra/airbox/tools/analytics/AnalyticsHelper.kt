package com.garmetra.airbox.tools.analytics

import android.app.Activity
import android.util.Log

/**
 * Records the app's usage events. There is no analytics service: each event is written to the
 * log with the parameters put before it.
 */
class AnalyticsHelper private constructor() {

    fun analyser(): Analyser = Analyser()

    class Analyser {
        private val parameters = LinkedHashMap<String, String>()

        fun put(key: String, value: String): Analyser {
            parameters[key] = value
            return this
        }

        fun logEvent(name: String) {
            Log.i(TAG, "$name $parameters")
        }
    }

    companion object {
        private const val TAG = "AnalyticsHelper"
        private val instance = AnalyticsHelper()

        fun getInstance(activity: Activity): AnalyticsHelper = instance
    }
}
