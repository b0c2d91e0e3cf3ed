/*
 * Static byte helpers: a long to eight bytes, Base64 text to bytes, and AES-CBC decryption that
 * fits key and IV to fixed sizes. The last two log any failure and return null instead of
 * throwing.
 */
package magic;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * 加解密工具
 */
public class CryptoUtils {
    private static final String TAG = "eu";

    /**
     * ByteBuffer is big-endian by default, so 1L becomes seven zero bytes followed by 0x01.
     */
    public static byte[] toBytes(long v) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(v);
        return buffer.array();
    }

    public static byte[] base64Decode(String str) {
        try {
            return Base64.decode(str.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, e+"");
        }
        return null;
    }

    public static byte[] decryptAes(byte[] aesKey, byte[] aesIV, byte[] cipherText) {
        try {
            // The key is always 32 bytes, which selects AES-256. A 16-byte key is zero-padded on
            // the right, and a longer key keeps only its first 32 bytes.
            byte[] newKeySeed = new byte[32];
            Arrays.fill(newKeySeed, (byte)0);

            System.arraycopy(aesKey, 0, newKeySeed, 0,
                    aesKey.length < newKeySeed.length ? aesKey.length : newKeySeed.length);

            SecretKeySpec newKey = new SecretKeySpec(newKeySeed, "AES");

            // The IV is fitted the same way to exactly 16 bytes.
            byte[] newIv = new byte[16]; // AES_BLOCK_SIZE
            Arrays.fill(newIv, (byte)0);
            System.arraycopy(aesIV, 0, newIv, 0, aesIV.length < newIv.length ? aesIV.length : newIv.length);
            AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(newIv);

            // The IV only applies to a chained mode: CBC with PKCS5 padding (a bare "AES" means
            // ECB, which refuses an IV).
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, algorithmParameterSpec);
            // A wrong key or bad padding makes doFinal throw, which ends in the null return below.
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            Log.e(TAG, e+"");
        }
        return null;
    }

}
