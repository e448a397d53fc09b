/*
 * Each call returns a new RSA cipher with PKCS1 padding.
 */
package com.normerel.etx.totalsecurity.user

import javax.crypto.Cipher

internal object TscUserManagerCipherLambda: () -> Cipher {
    override fun invoke(): Cipher =
        Cipher.getInstance("RSA/ECB/PKCS1Padding")
}
