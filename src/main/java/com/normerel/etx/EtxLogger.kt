package com.normerel.etx

import android.util.Log

class EtxLogger {
    companion object {
        private var debug: Boolean = false
        private var dumper: ((message: String) -> Unit)? = null

        @JvmStatic
        @JvmOverloads
        fun log(className: String, functionName: String = "", message: String = "") {
            // Nothing reaches Logcat or the dumper unless debug is true. Empty parts are skipped,
            // so one call writes zero to three lines.
            if (debug) {
                if (className.isNotEmpty()) {
                    val contextLog = "[${className}]"
                    Log.d("EtxLogger", contextLog)
                    // The dumper gets the same formatted line that Logcat gets, one call per part.
                    dumper?.invoke(contextLog)
                }
                if (functionName.isNotEmpty()) {
                    val funcLog = "--> ${functionName}"
                    Log.d("EtxLogger", funcLog)
                    dumper?.invoke(funcLog)
                }
                if (message.isNotEmpty()) {
                    val messageLog = "└-- ${message}"
                    Log.d("EtxLogger", messageLog)
                    dumper?.invoke(messageLog)
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun logE(className: String, functionName: String, message: String) {
            // This mirrors log at error level, but message has no default here.
            if (debug) {
                if (className.isNotEmpty()) {
                    val contextLog = "[${className}]"
                    Log.e("EtxLogger", contextLog)
                    dumper?.invoke(contextLog)
                }
                if (functionName.isNotEmpty()) {
                    val funcLog = "--> ${functionName}"
                    Log.e("EtxLogger", funcLog)
                    dumper?.invoke(funcLog)
                }
                if (message.isNotEmpty()) {
                    val messageLog = "└-- ${message}"
                    Log.e("EtxLogger", messageLog)
                    dumper?.invoke(messageLog)
                }
            }
        }
    }
}
