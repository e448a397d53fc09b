/*
 * Holds one UUID constant, which @JvmField exposes to Java as a plain static field.
 */
package com.normerel.etx.provisioning.ble.internal.services

class AdvertisingService {
    companion object {
        @JvmField
        val UUID: java.util.UUID = java.util.UUID.fromString("00007400-0000-1000-8000-00805F9B34FB")
    }
}
