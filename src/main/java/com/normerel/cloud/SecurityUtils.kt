package com.normerel.cloud

import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * PEM parsing and the mutual-TLS pieces NormerelSslSocketFactory builds from them: the client's
 * certificate and key as a PKCS12 key store, key managers over it, a trust manager that trusts
 * only the given CA certificates, and the socket factory joining them.
 */
object SecurityUtils {

    fun parseCertificatePem(pem: String?): X509Certificate =
        CertificateFactory.getInstance("X.509")
            .generateCertificate(pem!!.byteInputStream()) as X509Certificate

    /** The key must be PKCS#8 ("-----BEGIN PRIVATE KEY-----"); alg is its algorithm, e.g. "EC". */
    fun parserPrivateKeyPem(pem: String?, alg: String): PrivateKey {
        val base64 = pem!!.replace(Regex("-----[A-Z ]+-----|\\s"), "")
        return KeyFactory.getInstance(alg).generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)))
    }

    fun exportPkcs12(privateKey: PrivateKey, password: String, certificate: X509Certificate): KeyStore =
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("client", privateKey, password.toCharArray(), arrayOf<Certificate>(certificate))
        }

    fun addClientCertificate(keyStore: KeyStore, password: String): Array<KeyManager>? =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password.toCharArray()) }.keyManagers

    fun addServerCa(vararg certificates: Certificate): X509TrustManager {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        certificates.forEachIndexed { index, certificate -> keyStore.setCertificateEntry("ca$index", certificate) }
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun getSslSocketFactory(protocol: String, keyManagers: Array<KeyManager>?,
                            trustManagers: Array<X509TrustManager>): SSLSocketFactory? =
        SSLContext.getInstance(protocol).apply { init(keyManagers, trustManagers, null) }.socketFactory
}
