/*
 * Offers d, e and w log calls with empty bodies, and returns an object's simple class name.
 */
package com.garmetra.airbox.tools

object MyLog {
    @JvmStatic
    fun d(tag: String?, msg: String?) {
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
    }

    fun w(tag: String?, msg: String?) {
    }

    fun getClassName(c: Any): String {
        return c.javaClass.simpleName
    }
}
