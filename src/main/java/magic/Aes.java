/*
 * Encrypts and decrypts whole byte arrays with AES through javax.crypto, using the raw key bytes
 * and the provider's default transformation for the name "AES". Both methods return null when the
 * key or data is null. Both also catch every exception, print its stack trace and return null, so
 * callers must test for null instead of catching.
 */
package magic;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

	public static byte[] decrypt(byte[] key,byte[] enByte) {
		byte[] result = null;
		try {
			if (null == key || null == enByte)
				return null;

			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			// doFinal handles all of enByte in one call, so a wrong key or bad padding throws here
			// and the method returns null.
			result=cipher.doFinal(enByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static byte[] encrypt(byte[] key,byte[]  clearContent) {
		if (null == key || null == clearContent)
			return null;
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");// 加密算法的关
		try {
			Cipher cipher = Cipher.getInstance("AES");// 创建密码器

			// 初始化
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] cipherByte = cipher.doFinal(clearContent);

			return cipherByte;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

}
