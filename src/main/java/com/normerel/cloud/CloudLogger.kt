package com.normerel.cloud

import android.util.Log

/**
 * The cloud SDK's debug switch and log. Nothing is written unless debug is true; with it on, the
 * HTTP clients built afterwards also log their JSON bodies.
 */
class CloudLogger {
    companion object Functions {
        var debug: Boolean = false

        fun log(className: String, functionName: String, message: String = "") {
            if (debug) {
                Log.d("CloudLogger", "[$className] $functionName $message")
            }
        }
    }
}
