/*
 * Uses HSalsa20.hSalsa20 to derive a 32-byte subkey from the nonce and key. Salsa20.streamXor then
 * encrypts with nonce bytes 16..23 and that subkey.
 */
package magic;

public class XSalsa20
{
	public static final byte[] sigma = {'e', 'x', 'p', 'a', 'n', 'd', ' ', '3', '2', '-', 'b', 'y', 't', 'e', ' ', 'k'};

	public static int xsalsa20Xor(byte[] output, byte[] input, long len,
			byte[] nonce, byte[] k)
	{
		byte[] subkey = new byte[32];
		HSalsa20.hSalsa20(subkey, nonce, k, sigma);
		return Salsa20.streamXor(output, input, (int) len, nonce, 16, subkey);
	}
}
