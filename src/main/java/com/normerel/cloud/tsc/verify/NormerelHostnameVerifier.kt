/*
 * Verifies a TLS peer by checking its certificate chain against a PEM CA and then matching the
 * configured endpoint's host. That host is parsed once, on first use. degree sets how many chain
 * certificates, counted from the leaf at index 0, must link back to the CA. Zero, a missing
 * endpoint host or a missing CA skips every check.
 */
package com.normerel.cloud.tsc.verify

import android.util.Log
import androidx.annotation.IntRange
import com.normerel.cloud.SecurityUtils
import java.security.PublicKey
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession
import kotlin.LazyThreadSafetyMode
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class NormerelHostnameVerifier(
    endPoint: String? = null,
    private val caPem: String? = null,
    @IntRange(from = 0, to = 2) private val degree: Int = 2
) : HostnameVerifier {

    private val dns: String? by lazy(LazyThreadSafetyMode.NONE) {
        endPoint?.toHttpUrlOrNull()?.host
    }

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        if (dns == null || caPem == null || degree == 0) {
            return true
        }
        session ?: return false
        val chainsX509 = session.peerCertificates ?: return false
        if (degree > chainsX509.size) {
            Log.d("HostnameVerifier", "chain size is not correctly")
            return false
        }

        var ca: X509Certificate? = SecurityUtils.parseCertificatePem(caPem)

        // Walk the chain from the top, each certificate must be signed by the previous one
        for (index in (degree-1) downTo 0) {
            val publicKey = ca!!.publicKey
            ca = isValid(publicKey, chainsX509[index] as X509Certificate)
            if (ca == null) {
                Log.d("HostnameVerifier", "invalid ca")
                return false
            }
        }

        // Case-insensitive match against the endpoint's host, not against any name inside the
        // certificate.
        val valid = dns.equals(hostname, true)

        if (!valid) {
            Log.d("HostnameVerifier", "invalid hostname dns=$dns hostname=$hostname")
        }
        return valid
    }

    private fun isValid(publicKey: PublicKey, certificate: X509Certificate): X509Certificate? {
        return try {
            certificate.verify(publicKey)
            certificate
        } catch (ex: Exception) {
            null
        }
    }
}
