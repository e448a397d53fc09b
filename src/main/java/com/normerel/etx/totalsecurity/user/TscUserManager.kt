package com.normerel.etx.totalsecurity.user

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar
import javax.security.auth.x500.X500Principal
import standin.AndroidKeyStoreProvider

abstract class TscUserManager<T: TscUser<*>>{

    /**
     * Returns the pair stored under USER_GUARD. Any failure while reading it, including a missing
     * alias, falls through to generating a new pair.
     */
    internal fun initKeyPair(context: Context): KeyPair {
        val keyStoreKeyAlias = "USER_GUARD"
        // Android installs its AndroidKeyStore provider at start; where none is installed (Robolectric),
        // the stand-in takes the name. addProvider does nothing when the name is taken.
        Security.addProvider(AndroidKeyStoreProvider())
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null)

            // getCertificate returns null for an unknown alias, so this throws and control lands
            // in the catch block.
            val publicKey =
                keyStore.getCertificate(keyStoreKeyAlias).publicKey
            val privateKey =
                keyStore.getKey(keyStoreKeyAlias, null) as PrivateKey

            return KeyPair(publicKey, privateKey)
        } catch (e: Exception) {
            // Create an RSA key pair in AndroidKeyStore under the alias.
            val generator = createGenerator(context, keyStoreKeyAlias)
            // Generating also stores the pair under the alias, so the next call loads it instead
            // of generating again.
            return generator.genKeyPair()
        }
    }

    private fun createGenerator(context: Context, address: String): KeyPairGenerator {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"
        )
        val builder: AlgorithmParameterSpec
        // From API 23 the key needs explicit purposes, modes and paddings. Older releases need a
        // self-signed certificate description instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Use a padding that only works with asymmetric keys and only for
            // encryption and decryption.
            builder = KeyGenParameterSpec.Builder(
                address,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build()
        } else {
            val startDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            // The certificate stays valid for twenty years from the time the key is generated.
            endDate.add(Calendar.YEAR, 20)
            val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(address)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(X500Principal("CN=$address CA Certificate"))
                .setStartDate(startDate.time)
                .setEndDate(endDate.time)
                .build()
            builder = spec
        }
        generator.initialize(builder)
        return generator
    }

    companion object Constants {
        const val SP_SOURCE = "ts.user.manager"
    }
}
