/*
 * Encrypts with XSalsa20, writes a Poly1305 tag of bytes 32 on into bytes 16..31 and zeroes bytes
 * 0..15. A length below 32 returns -1.
 */
package magic;

public class SecretBox 
{
	public static int seal(byte[] output, byte[] input, long length,
			byte[] nonce, byte[] k)
	{
		if (length < 32)
			return -1;

		XSalsa20.xsalsa20Xor(output, input, length, nonce, k);

		Poly1305.authenticate(output, 16, output, 32, length - 32, output);

		for (int i = 0; i < 16; ++i)
			output[i] = 0;

		return 0;
	}
}
