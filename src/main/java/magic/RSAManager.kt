package magic

import android.app.Application
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

internal object RSAManager {

    /** Reads a PEM public key ("-----BEGIN PUBLIC KEY-----", X.509; text before it is skipped) from the app's assets. */
    fun loadPublicKey(app: Application, assetName: String): PublicKey {
        val pem = app.assets.open(assetName).use { it.reader().readText() }
        // All whitespace, including line breaks inside the Base64, is stripped before decoding.
        val body = pem.substringAfter("-----BEGIN PUBLIC KEY-----").substringBefore("-----END").replace(Regex("\\s"), "")
        val spec = X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT))
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    /** RSA (PKCS#1 v1.5) encryption of the UTF-8 text, as Base64 without line breaks. */
    fun encrypt(text: String, key: PublicKey): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // PKCS#1 v1.5 limits the input to the key size in bytes minus 11, e.g. 245 bytes for a
        // 2048-bit key; longer text makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
