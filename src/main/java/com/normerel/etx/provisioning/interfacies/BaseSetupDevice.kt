/*
 * Holds the state of one device under setup: id, certificate, nonce, signature, typed access-point
 * and provisioning data, a provisioning timeout and a reason. Equality and hashing use only the id
 * bytes by content, so two devices with equal ids match in sets and maps.
 */
package com.normerel.etx.provisioning.interfacies

abstract class BaseSetupDevice<A : Any, P : Any>(
    id: ByteArray? = null,
    var certificate: ByteArray? = null,
    var nonce: ByteArray? = null,
    var signature: ByteArray? = null,
    var apInfo: A? = null,
    var provisioningInfo: P? = null,
    apConnectionTimeout: Long = AP_CONNECTION_TIMEOUT,
    val provisioningTimeout: Long = PROVISIONING_TIMEOUT,
    var reason: String? = null
) {
    /**
     * Mutable yet used by hashCode, so changing it while the device sits in a hash-based
     * collection leaves it under the wrong bucket.
     */
    var id: ByteArray? = id

    companion object Constants {
        const val AP_CONNECTION_TIMEOUT = 60_000L
        const val PROVISIONING_TIMEOUT = 120_000L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BaseSetupDevice<*, *>

        // Kotlin's nullable contentEquals treats two null ids as equal.
        if (!id.contentEquals(other.id)) return false

        return true
    }

    override fun hashCode(): Int {
        return id.contentHashCode()
    }
}
