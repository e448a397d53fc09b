/*
 * Converts a DatabaseData to an encrypted blob and back. encrypt writes the @Expose fields as JSON
 * with Gson, AES/CBC-encrypts the UTF-8 bytes with the IV and key given at construction, and
 * Base64-encodes the result. decrypt reads the "data" and "indexkey" columns of the cursor's
 * current row and reverses those steps.
 */
package com.garmetra.airbox.service.db

import android.database.Cursor
import android.util.Base64
import com.google.gson.GsonBuilder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class DatabaseCodec(
        private var m_strIV: String?,
        private var m_strKey: String?
) {

    /**
     * Returns null if the cipher step fails, for example when the key is not 16, 24 or 32 bytes or
     * the IV is not 16 bytes. Example: 20 bytes of JSON pad to 32 bytes of ciphertext, which
     * Base64 turns into 44 characters.
     */
    fun encrypt(data: DatabaseData?): ByteArray? {
        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()
        val strJSON = gson.toJson(data)
        return encryptAES(m_strIV!!.toByteArray(), m_strKey!!.toByteArray(), strJSON.toByteArray())
    }

    fun decrypt(cursor: Cursor): DatabaseData {
        val dbData: DatabaseData
        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()
        val nIdxKey = cursor.getInt(cursor.getColumnIndex("indexkey"))
        val baEncrypted = cursor.getBlob(cursor.getColumnIndex("data"))
        val data = decryptAES(m_strIV!!.toByteArray(), m_strKey!!.toByteArray(), baEncrypted)
        val strJSON = String(data!!)
        dbData = gson.fromJson(strJSON, DatabaseData::class.java)
        dbData.nIdxKey = nIdxKey
        return dbData
    }

    private fun encryptAES(bpIv: ByteArray, bpKey: ByteArray, bpData: ByteArray): ByteArray? {
        var baEncrypted: ByteArray? = null

        try {
            val ivParameterSpec = IvParameterSpec(bpIv)
            val skeySpec = SecretKeySpec(bpKey, "AES")

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec)

            baEncrypted = Base64.encode(cipher.doFinal(bpData), Base64.DEFAULT)
        } catch (ex: Exception) {
            // Failure yields null
        }

        return baEncrypted
    }

    private fun decryptAES(bpIv: ByteArray, bpKey: ByteArray, bpData: ByteArray): ByteArray? {
        var baDecrypted: ByteArray? = null

        try {
            // Undoes the Base64 step of encryptAES, so this only reads blobs written by encrypt
            // with the same IV and key.
            val baEncrypted = Base64.decode(bpData, Base64.DEFAULT)
            val ivParameterSpec = IvParameterSpec(bpIv)
            val skeySpec = SecretKeySpec(bpKey, "AES")

            val eCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            eCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec)

            baDecrypted = eCipher.doFinal(baEncrypted)
        } catch (ex: Exception) {
            // Failure yields null
        }

        return baDecrypted
    }

}
