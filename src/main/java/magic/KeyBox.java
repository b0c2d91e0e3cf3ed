/*
 * Makes random 32-byte key pairs and seals messages. generateKeyPair draws a private key,
 * multiplies it by basePoint through Curve25519Math and copies both keys into caller arrays. seal
 * fills the instance's sharedKey through SharedKey.deriveKey from a peer public key and a private
 * key, then encrypts with SharedKey.streamCrypt.
 */
package magic;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class KeyBox
{
	private byte[] sharedKey;

	/**
	 * basePoint is 32 bytes encoding the number 9 little-endian, with byte 0 set and the rest
	 * zero.
	 */
	static final byte[] basePoint;

	static
	{
		basePoint = new byte[32];
		basePoint[0] = 9;
	}

	/**
	 * Only checks that both keys are at least 32 bytes and allocates sharedKey; it keeps neither
	 * key, and seal takes them again.
	 */
	public KeyBox(byte[] privateKey, byte[] publicKey) throws Exception
	{
		this.sharedKey = new byte[32];

		if (privateKey.length < 32)
		{
			throw new Exception("Private key too short");
		}

		if (publicKey.length < 32)
		{
			throw new Exception("Public key too short");
		}
	}

	public byte[] seal(byte[] in, byte[] nonce, byte[] peersPublicKey,
			byte[] priv)
	{
		byte[] c;
		byte[] m;
		byte[] out;

		// m is 32 zero bytes followed by the message; out keeps c from index 16 on, so a 10-byte
		// message gives m and c of 42 bytes and out of 26.
		m = new byte[in.length + 32];
		c = new byte[in.length + 32];
		out = new byte[in.length + 16];

		Arrays.fill(out, (byte) 0);

		System.arraycopy(in, 0, m, 32, in.length);

		SharedKey.deriveKey(sharedKey, peersPublicKey, priv);

		SharedKey.streamCrypt(c, m, m.length, nonce, sharedKey);

		System.arraycopy(c, 16, out, 0, c.length - 16);

		return out;
	}

	public static boolean generateKeyPair(byte[] pk, byte[] sk)
	{
		byte[] priv;
		byte[] pub;

		priv = KeyBox.randomBytes();

		if (priv == null || priv.length != 32)
			return false;

		pub = new byte[32];
		Arrays.fill(pub, (byte) 0);

		Curve25519Math.scalarMult(pub, priv, basePoint);

		// will fail if arrays are not of the size specified.
		if (pk == null || sk == null || pk.length != 32 || sk.length != 32)
			return false;

		System.arraycopy(priv, 0, sk, 0, 32);
		System.arraycopy(pub, 0, pk, 0, 32);

		return true;
	}

	public static byte[] randomBytes()
	{
		Random cRNG;
		
		try
		{
			// When NoSuchAlgorithmException is thrown here, the platform default SecureRandom is
			// used instead.
			cRNG = SecureRandom.getInstance("");
		}
		catch (NoSuchAlgorithmException e)
		{
			cRNG = new SecureRandom();
		}

		byte[] output = new byte[32];

		cRNG.nextBytes(output);

		return output;
	}

}
