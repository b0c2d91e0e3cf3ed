package magic

import android.util.Base64
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {
    /**
     * The key length is the UTF-8 byte length of the password. AES accepts only 16, 24 or 32
     * bytes, so any other length makes cipher.init throw InvalidKeyException.
     */
    private fun toKeySpec(password: String): SecretKeySpec {
        val keyStr = password.toByteArray(Charset.forName("UTF-8"))
        val key = SecretKeySpec(keyStr, "AES")
        return key
    }

    /**
     * Encrypts [message] with AES/CBC; the UTF-8 bytes of [password] serve as both key and IV.
     *
     * @return the Base64 (no wrap) encoded cipher text
     */
    fun encrypt(password: String, message: String): String {
        val key = toKeySpec(password)
        // These bytes also serve as the IV, and CBC needs an IV of exactly 16 bytes. So only a
        // password of 16 UTF-8 bytes gets past init.
        val iv = password.toByteArray(Charset.forName("UTF-8"))
        val msg = message.toByteArray(Charset.forName("UTF-8"))
        val cipherText = encryptBytes(key, iv, msg)
        return Base64.encodeToString(cipherText, Base64.NO_WRAP)
    }

    fun encryptBytes(key: SecretKeySpec, iv: ByteArray, message: ByteArray): ByteArray {
        // PKCS7 always adds padding. The cipher text is the message length rounded up to the next
        // multiple of 16: 20 bytes give 32, and 16 bytes also give 32.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
        val cipherText = cipher.doFinal(message)
        return cipherText
    }

    /**
     *
     * @param password the key; its UTF-8 bytes are also used as the IV
     * @param base64EncodedCipherText a Base64 (no wrap) encoded cipher text
     * @return the decrypted clear text message, or an empty string if decryption fails
     */
    fun decrypt(password: String, base64EncodedCipherText: String): String? {
        // Any failure (bad Base64, a wrong key or IV length, bad padding) leaves this empty string
        // in place, so the result is never null.
        var clearText = ""
        try {
            val key = toKeySpec(password)
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below absorbs.
            val decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP)
            val iv = password.toByteArray(Charset.forName("UTF-8"))
            val decryptedBytes = decryptBytes(key, iv, decodedCipherText)
            clearText = String(decryptedBytes, Charset.forName("UTF-8"))
        } catch (ex: Exception) {
            // bad data
        }

        return clearText
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidKeyException::class, InvalidAlgorithmParameterException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun decryptBytes(key: SecretKeySpec, iv: ByteArray, decodedCipherText: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
        val decryptedBytes = cipher.doFinal(decodedCipherText)
        return decryptedBytes
    }
}
