/*
 * Checks the user manager's helper lambdas and MediaWriter under Robolectric. The key pair lambda
 * must return the same pair on repeated calls, the cipher lambda must round-trip a string from the
 * public key to the private key, and the shared preferences lambda must write into the file named
 * by TscUserManager.SP_SOURCE. MediaWriter must pass each written chunk to its stream in order and
 * close that stream.
 */
package com.normerel.etx.totalsecurity

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.normerel.etx.totalsecurity.media.utils.MediaWriter
import com.normerel.etx.totalsecurity.user.TscUser
import com.normerel.etx.totalsecurity.user.TscUserManager
import com.normerel.etx.totalsecurity.user.TscUserManagerCipherLambda
import com.normerel.etx.totalsecurity.user.TscUserManagerKeyPairLambda
import com.normerel.etx.totalsecurity.user.TscUserManagerSharedPreferencesLambda
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TotalSecurityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun userManagerKeepsItsKeyPairEncryptsDecryptsAndOpensItsPrefs() {
        val keyPair = TscUserManagerKeyPairLambda(context, object : TscUserManager<TscUser<Any>>() {})
        val keys = keyPair()
        val again = keyPair()
        // Equal public and private keys on a second call mean data encrypted with the first pair
        // can be decrypted with the second.
        assertEquals(keys.public, again.public)
        assertEquals(keys.private, again.private)

        val cipher = TscUserManagerCipherLambda()
        cipher.init(Cipher.ENCRYPT_MODE, keys.public)
        val secret = cipher.doFinal("token".toByteArray())
        // Decrypting with the second call's private key shows the two pairs can be used in place
        // of each other.
        cipher.init(Cipher.DECRYPT_MODE, again.private)
        assertEquals("token", String(cipher.doFinal(secret)))

        TscUserManagerSharedPreferencesLambda(context)().edit().putString("user", "a").commit()
        assertEquals("a", context.getSharedPreferences(TscUserManager.SP_SOURCE, Context.MODE_PRIVATE).getString("user", null))
    }

    @Test
    fun mediaWriterWritesFramesAndClosesTheStream() {
        var closed = false
        // close is overridden only to record the call, so the bytes stay readable afterwards
        // through toByteArray.
        val out = object : ByteArrayOutputStream() {
            override fun close() { closed = true }
        }
        MediaWriter(out).apply { write(byteArrayOf(1, 2)); write(byteArrayOf(3)); close() }
        assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
        assertTrue(closed)
    }
}
