/*
 * Each call loads or creates the keystore RSA key pair via the manager.
 */
package com.normerel.etx.totalsecurity.user

import android.content.Context
import java.security.KeyPair

internal class TscUserManagerKeyPairLambda(val context: Context, val manager: TscUserManager<*>): () -> KeyPair {
    override fun invoke(): KeyPair =
        manager.initKeyPair(context)
}
