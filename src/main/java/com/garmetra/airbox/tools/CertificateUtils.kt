/*
 * Builds an SSLSocketFactory that trusts the X.509 certificates stored as the given raw resources.
 * All resources are opened first, then parsed one by one into an empty in-memory key store and
 * closed. A TrustManagerFactory over that store supplies an SSLContext for the requested protocol.
 * Each caught exception is printed and makes the method return null, so callers must handle a null
 * factory.
 */
package com.garmetra.airbox.tools

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object CertificateUtils {
    fun addCertificates(context: Context, protocol: String?, vararg certificates: Int): SSLSocketFactory? {
        try {
            val caInput = ArrayList<InputStream>();
            for (rawInt in certificates) {
                val rawInput = context.resources.openRawResource(rawInt)
                caInput.add(rawInput)
            }
            val cf = CertificateFactory.getInstance("X.509")
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // load(null) creates an empty store; entries cannot be set on an unloaded KeyStore.
            keyStore.load(null);
            var i = 0
            for (input in caInput) {
                val ca = cf.generateCertificate(input)
                // Aliases are the running index, so repeated resource ids still add separate
                // entries.
                keyStore.setCertificateEntry((i++).toString(), ca)
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore);
            // This local shadows the Context parameter.
            val context = SSLContext.getInstance(protocol)
            context.init(null, tmf.trustManagers, SecureRandom())
            return context.socketFactory
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        }
        return null
    }
}
