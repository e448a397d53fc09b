/*
 * Turns optional failure reasons into an Exception, or null when absent.
 */
package com.normerel.cloud.tsc.utils

internal class TscPreconditions {
    companion object Functions {

        @JvmStatic
        fun checkException(reason: String?): Exception? {
            return reason?.let { Exception(it) }
        }

        @JvmStatic
        fun checkException(reasons: List<String>?): Exception? {
            // An empty list still gives an Exception, with a null message.
            return reasons?.let { Exception(it.firstOrNull()) }
        }
    }
}
