/*
 * Produces random character strings. randomNumberString draws bytes from the RandomBytes
 * singleton, which holds one SHA1PRNG SecureRandom shared by every call. It then maps each byte
 * onto a sixteen-character alphabet. The output length therefore equals the requested size.
 */
package com.normerel.etx.provisioning.ble.internal.services

import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal class ServiceFactory {
    companion object Functions {
        // Builds a random string of hex characters, one per random byte.
        fun randomNumberString(size: Int): String {
            // A negative size is not caught here and fails later, when ByteArray is given a
            // negative length.
            if (size == 0) {
                throw IllegalStateException("Zero-length is useless.")
            }

            val output = StringBuilder()
            val bytes = RandomBytes.randomBytes(size)
            for (b in bytes) {
                // Masking maps each byte to 0..255, and 256 divides evenly by 16, so every
                // character is equally likely. For example, byte -1 gives 255, and 255 % 16 = 15,
                // which picks '9'.
                val c = CHARS[(b.toInt() and 0xFF) % CHARS.size]
                output.append(c)
            }

            return output.toString()
        }

        private val CHARS = "ABCDEF0123456789".toCharArray()
    }


    internal object RandomBytes {
        private var secureRandom: SecureRandom? = null

        init {
            // If SHA1PRNG is unavailable, the wrapped exception escapes object initialization, so
            // the first use of RandomBytes fails.
            secureRandom = try {
                SecureRandom.getInstance("SHA1PRNG")
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            }
        }

        /**
         * A length of 0 returns an empty array.
         */
        fun randomBytes(length: Int): ByteArray {
            val bytes = ByteArray(length)
            if (secureRandom === null) {
                throw RuntimeException("SecureRandom not instantiated!")
            }
            secureRandom!!.nextBytes(bytes)
            return bytes
        }
    }
}
