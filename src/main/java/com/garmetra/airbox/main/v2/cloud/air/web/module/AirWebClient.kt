/*
 * Lets the WebView continue past an SSL error only when the presented certificate matches one
 * pinned SHA-256 fingerprint. onReceivedSslError hands the error's certificate to
 * checkCertificate. checkCertificate rebuilds it as X.509, hashes its encoded bytes and compares
 * the result with the stored digest. A match proceeds with the load, and anything else cancels it.
 */
package com.garmetra.airbox.main.v2.cloud.air.web.module

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Arrays

open class AirWebClient : WebViewClient() {
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val pass = checkCertificate(error.certificate)
        if (pass) {
            handler.proceed()
        } else {
            handler.cancel()
        }
    }

    // Accepts the certificate only if its SHA-256 fingerprint matches the pinned one
    private fun checkCertificate(certificate: SslCertificate): Boolean {
        // saveState exposes the raw certificate bytes in a Bundle under the x509-certificate key,
        // and if they are missing the check fails at once.
        val bundle = SslCertificate.saveState(certificate)
        val bytes = bundle.getByteArray("x509-certificate") ?: return false
        try {
            val cert: Certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytes))
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            return Arrays.equals(digest, SHA_256)
        } catch (e: Exception) {
            return false
        }

    }

    companion object {
        /**
         * Thirty-two bytes, the length of a SHA-256 digest, compared byte for byte by
         * Arrays.equals.
         */
        private val SHA_256 = byteArrayOf(
            0x15.toByte(),
            0x49.toByte(),
            0x79.toByte(),
            0xA0.toByte(),
            0x41.toByte(),
            0x2B.toByte(),
            0xE4.toByte(),
            0x03.toByte(),
            0x90.toByte(),
            0xA7.toByte(),
            0x20.toByte(),
            0x3C.toByte(),
            0x87.toByte(),
            0x76.toByte(),
            0x20.toByte(),
            0x11.toByte(),
            0xD5.toByte(),
            0x10.toByte(),
            0x13.toByte(),
            0xD9.toByte(),
            0xAF.toByte(),
            0x50.toByte(),
            0x3B.toByte(),
            0x21.toByte(),
            0x8E.toByte(),
            0xAA.toByte(),
            0xF8.toByte(),
            0x80.toByte(),
            0xAB.toByte(),
            0x88.toByte(),
            0x2C.toByte(),
            0x2E.toByte()
        )
    }
}
