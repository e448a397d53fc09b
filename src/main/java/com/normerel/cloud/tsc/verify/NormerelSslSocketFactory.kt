/*
 * Builds a mutual-TLS socket factory from one VerifiedInformation. The client certificate and EC
 * private key are exported into a PKCS#12 store that yields key managers, and the CA PEM becomes
 * the only trusted server certificate. Both parts are built lazily on first use and then reused.
 * getSslSocketFactory combines them into a TLS factory, and getX509TrustManger returns the same
 * trust manager instance that factory uses.
 */
package com.normerel.cloud.tsc.verify

import com.normerel.cloud.SecurityUtils
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.LazyThreadSafetyMode

class NormerelSslSocketFactory(private val verifiedInformation: VerifiedInformation? = null) {

    private val keyManagers: Array<KeyManager>? by lazy(LazyThreadSafetyMode.NONE) {
        val clientCert: X509Certificate = SecurityUtils.parseCertificatePem(verifiedInformation?.certPem)
        val clientPrivateKey: PrivateKey =
            SecurityUtils.parserPrivateKeyPem(verifiedInformation?.privateKeyPem, "EC")

        val pkcs12 = SecurityUtils.exportPkcs12(
            clientPrivateKey,
            PFX_PASSWORD,
            clientCert
        )

        SecurityUtils.addClientCertificate(pkcs12, PFX_PASSWORD)
    }

    private val x509TrustManager: X509TrustManager by lazy(LazyThreadSafetyMode.NONE) {
        val serverCertificate: Certificate = SecurityUtils.parseCertificatePem(verifiedInformation?.caPem)
        val certificates: Array<out Certificate> = arrayOf(serverCertificate)
        SecurityUtils.addServerCa(*certificates)
    }

    fun getX509TrustManger(): X509TrustManager {
        return x509TrustManager
    }

    fun getSslSocketFactory(): SSLSocketFactory {
        return SecurityUtils.getSslSocketFactory(
            "TLS",
            keyManagers,
            arrayOf(x509TrustManager)
        )!!
    }

    companion object {
        /**
         * Used both to export the PKCS#12 store and to load it back into key managers, so the two
         * calls must share it.
         */
        private const val PFX_PASSWORD = "pfx-password"
    }
}
