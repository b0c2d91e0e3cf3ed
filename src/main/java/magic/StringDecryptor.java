/*
 * Decodes Base64 text and decrypts it with AES-CBC using the class key, returning the plaintext as
 * a string. Any failure is logged and returns null.
 */
package magic;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringDecryptor {
    private static final String TAG = "ev";
    private static final byte[] aesKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Passes the same array as both the IV and the key.
     */
    public static String decrypt(String data) {
        return decryptAesCbc(data, aesKey, aesKey);
    }

    private static String decryptAesCbc(String base64Str, byte[] aesIV, byte[] aesKey) {

        try {
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(aesIV));
            byte[] decryptBytes = Base64.decode(base64Str.getBytes(), Base64.DEFAULT);
            byte[] retBytes = cipher.doFinal(decryptBytes);
            // The bytes are turned into text with the platform default charset.
            return new String(retBytes);
        } catch (Exception e) {
            Log.e(TAG, "decode "+e);
        }
        return null;
    }

}
