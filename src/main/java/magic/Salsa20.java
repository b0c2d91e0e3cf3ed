/*
 * Produces the Salsa20 keystream. salsa20Core maps a 16-byte input (8 nonce bytes and an 8-byte
 * block counter), a 32-byte key and a 16-byte constant to a 64-byte block. streamXor XORs data
 * with consecutive blocks and advances the counter in its private nonce copy after each full
 * block. All words are little-endian 32-bit values.
 */
package magic;

public class Salsa20 
{
	/**
	 * Masking each byte with 0xFF stops sign extension, so bytes 01 02 03 04 read as 0x04030201.
	 */
	static int readLe32(byte[] in, int pos)
	{
		return (in[pos] & 0xFF) | ((in[pos + 1] & 0xFF) << 8)
				| ((in[pos + 2] & 0xFF) << 16) | ((in[pos + 3] & 0xFF) << 24);
	}

	static void writeLe32(byte[] output, int pos, int value)
	{
		output[pos] = (byte) value;
		value >>>= 8;
		output[pos + 1] = (byte) value;
		value >>>= 8;
		output[pos + 2] = (byte) value;
		value >>>= 8;
		output[pos + 3] = (byte) value;
	}

	/**
	 * Shifts used are 7, 9, 13 and 18, and bits pushed out on the left return on the right.
	 */
	static int rotl(int value, int shift)
	{
		return ((value >>> (32 - shift)) | (value << shift));
	}

	public static int salsa20Core(byte[] output, byte[] input, byte[] k,
			byte[] Sigma)
	{
		// The constant words sit at positions 0, 5, 10 and 15, the key at 1..4 and 11..14, and the
		// input at 6..9.
		int x0 = readLe32(Sigma, 0);
		int x1 = readLe32(k, 0);
		int x2 = readLe32(k, 4);
		int x3 = readLe32(k, 8);
		int x4 = readLe32(k, 12);
		int x5 = readLe32(Sigma, 4);
		int x6 = readLe32(input, 0);
		int x7 = readLe32(input, 4);
		int x8 = readLe32(input, 8);
		int x9 = readLe32(input, 12);
		int x10 = readLe32(Sigma, 8);
		int x11 = readLe32(k, 16);
		int x12 = readLe32(k, 20);
		int x13 = readLe32(k, 24);
		int x14 = readLe32(k, 28);
		int x15 = readLe32(Sigma, 12);

		int u;

		// Each pass is a column round then a row round, so ten passes give twenty rounds.
		for (int i = 20; i > 0; i -= 2)
		{
			u = x0 + x12;
			x4 ^= rotl(u, 7);
			u = x4 + x0;
			x8 ^= rotl(u, 9);
			u = x8 + x4;
			x12 ^= rotl(u, 13);
			u = x12 + x8;
			x0 ^= rotl(u, 18);
			u = x5 + x1;
			x9 ^= rotl(u, 7);
			u = x9 + x5;
			x13 ^= rotl(u, 9);
			u = x13 + x9;
			x1 ^= rotl(u, 13);
			u = x1 + x13;
			x5 ^= rotl(u, 18);
			u = x10 + x6;
			x14 ^= rotl(u, 7);
			u = x14 + x10;
			x2 ^= rotl(u, 9);
			u = x2 + x14;
			x6 ^= rotl(u, 13);
			u = x6 + x2;
			x10 ^= rotl(u, 18);
			u = x15 + x11;
			x3 ^= rotl(u, 7);
			u = x3 + x15;
			x7 ^= rotl(u, 9);
			u = x7 + x3;
			x11 ^= rotl(u, 13);
			u = x11 + x7;
			x15 ^= rotl(u, 18);
			u = x0 + x3;
			x1 ^= rotl(u, 7);
			u = x1 + x0;
			x2 ^= rotl(u, 9);
			u = x2 + x1;
			x3 ^= rotl(u, 13);
			u = x3 + x2;
			x0 ^= rotl(u, 18);
			u = x5 + x4;
			x6 ^= rotl(u, 7);
			u = x6 + x5;
			x7 ^= rotl(u, 9);
			u = x7 + x6;
			x4 ^= rotl(u, 13);
			u = x4 + x7;
			x5 ^= rotl(u, 18);
			u = x10 + x9;
			x11 ^= rotl(u, 7);
			u = x11 + x10;
			x8 ^= rotl(u, 9);
			u = x8 + x11;
			x9 ^= rotl(u, 13);
			u = x9 + x8;
			x10 ^= rotl(u, 18);
			u = x15 + x14;
			x12 ^= rotl(u, 7);
			u = x12 + x15;
			x13 ^= rotl(u, 9);
			u = x13 + x12;
			x14 ^= rotl(u, 13);
			u = x14 + x13;
			x15 ^= rotl(u, 18);
		}

		// Each starting word is added back modulo 2^32 before output; this feed-forward stops the
		// rounds being run backwards from the output to the key.
		x0 += readLe32(Sigma, 0);
		x1 += readLe32(k, 0);
		x2 += readLe32(k, 4);
		x3 += readLe32(k, 8);
		x4 += readLe32(k, 12);
		x5 += readLe32(Sigma, 4);
		x6 += readLe32(input, 0);
		x7 += readLe32(input, 4);
		x8 += readLe32(input, 8);
		x9 += readLe32(input, 12);
		x10 += readLe32(Sigma, 8);
		x11 += readLe32(k, 16);
		x12 += readLe32(k, 20);
		x13 += readLe32(k, 24);
		x14 += readLe32(k, 28);
		x15 += readLe32(Sigma, 12);
		writeLe32(output, 0, x0);
		writeLe32(output, 4, x1);
		writeLe32(output, 8, x2);
		writeLe32(output, 12, x3);
		writeLe32(output, 16, x4);
		writeLe32(output, 20, x5);
		writeLe32(output, 24, x6);
		writeLe32(output, 28, x7);
		writeLe32(output, 32, x8);
		writeLe32(output, 36, x9);
		writeLe32(output, 40, x10);
		writeLe32(output, 44, x11);
		writeLe32(output, 48, x12);
		writeLe32(output, 52, x13);
		writeLe32(output, 56, x14);
		writeLe32(output, 60, x15);
		return 0;
	}

	/**
	 * Returns 0 at once when len is 0. Only nonce bytes noncePos..noncePos+7 are used, and the
	 * counter starts at 0. For len 150, blocks with counters 0 and 1 cover 128 bytes, and block 2
	 * covers the last 22. input and output must each hold len bytes.
	 */
	public static int streamXor(byte[] output, byte[] input, int len, byte[] nonce,
			int noncePos, byte[] k)
	{
		byte[] nonceCopy = new byte[16];
		byte[] block = new byte[64];

		int u;
		int i;
		int rin;
		int rout;

		if (len == 0)
			return 0;

		for (i = 0; i < 8; i++)
			nonceCopy[i] = nonce[noncePos + i];

		for (i = 8; i < 16; i++)
			nonceCopy[i] = 0;

		rin = 0;
		rout = 0;

		while (true)
		{
			if (len < 64)
				break;

			salsa20Core(block, nonceCopy, k, XSalsa20.sigma);

			for (i = 0; i < 64; i++)
				output[rout + i] = (byte) (input[rin + i] ^ block[i]);

			// increment the 64-bit block counter in bytes 8..15
			u = 1;

			// Adds 1 with carry from byte 8 upward, so byte 8 at 0xFF becomes 0x00 and byte 9
			// gains one.
			for (i = 8; i < 16; i++)
			{
				u += nonceCopy[i] & 0xFF;
				nonceCopy[i] = (byte) u;
				u >>>= 8;
			}

			len -= 64;
			rout += 64;
			rin += 64;
		}

		// For the leftover bytes only the first len bytes of the block are used, and the counter
		// is not advanced because no block follows.
		if (len != 0)
		{
			salsa20Core(block, nonceCopy, k, XSalsa20.sigma);

			for (i = 0; i < len; i++)
				output[rout + i] = (byte) (input[rin + i] ^ block[i]);
		}

		return 0;
	}

}
