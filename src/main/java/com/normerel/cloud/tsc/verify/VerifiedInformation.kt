/*
 * Holds the PEM client certificate, EC private key and CA for mutual TLS.
 */
package com.normerel.cloud.tsc.verify

data class VerifiedInformation(
        val certPem: String,
        val privateKeyPem: String,
        val caPem: String
) {
    var falvor: String = ""
}
