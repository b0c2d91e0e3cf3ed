/*
 * Computes a 16-byte Poly1305 tag from a 32-byte key. Numbers are 17 little-endian 8-bit limbs.
 * authenticate masks r from key bytes 0..15, then for each 16-byte block adds it with a 1 appended
 * and multiplies by r modulo 2^130-5. Finally it reduces fully and adds key bytes 16..31.
 */
package magic;

public class Poly1305 
{
	static final int[] table = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 252};

	static void addLimbs(int[] h, int[] c)
	{
		int u = 0;

		for (int j = 0; j < 17; j++)
		{
			u += (h[j] + c[j]);
			h[j] = u & 0xFF;
			u >>>= 8;
		}
	}

	static void reduceLimbs(int[] h)
	{
		int j;
		int u;

		u = 0;

		for (j = 0; j < 16; j++)
		{
			u += h[j];
			h[j] = u & 255;
			u >>>= 8;
		}

		u += h[16];
		h[16] = u & 3;
		// Bits from 2^130 up are folded back times 5 because 2^130 is 5 modulo 2^130-5.
		u = 5 * (u >>> 2);

		for (j = 0; j < 16; j++)
		{
			u += h[j];
			h[j] = u & 255;
			u >>>= 8;
		}

		u += h[16];
		h[16] = u;
	}

	static void finalizeLimbs(int[] h)
	{
		int j;
		int negative;
		int[] tmp = new int[17];

		for (j = 0; j < 17; j++)
			tmp[j] = h[j];

		addLimbs(h, table);

		// table is 5 plus 252*2^128, so h+table equals h-p+2^136 with p=2^130-5. Bit 135 stays set
		// only when h<p, which makes negative all ones and restores tmp; otherwise h keeps h-p.
		negative = -(h[16] >>> 7);

		for (j = 0; j < 17; j++)
			h[j] ^= negative & (tmp[j] ^ h[j]);
	}

	static void multiplyLimbs(int[] h, int[] r)
	{
		int i;
		int j;
		int u;
		int[] c = new int[17];

		for (i = 0; i < 17; i++)
		{
			u = 0;

			for (j = 0; j <= i; j++)
				if (j <= i)
					u += h[j] * r[i - j];

			for (j = i + 1; j < 17; j++)
				u += h[j] * 320 * r[i + 17 - j];

			c[i] = u;
		}

		for (i = 0; i < 17; i++)
			h[i] = c[i];

		reduceLimbs(h);
	}

	public static int authenticate(byte[] out, int outpos, byte[] in, int inpos,
			long inlen, byte[] k)
	{
		int i;
		int[] r = new int[17];
		int[] h = new int[17];
		int[] c = new int[17];

		r[0] = k[0] & 0xFF;
		r[1] = k[1] & 0xFF;
		r[2] = k[2] & 0xFF;
		r[3] = k[3] & 0xF;
		r[4] = k[4] & 0xFC;
		r[5] = k[5] & 0xFF;
		r[6] = k[6] & 0xFF;
		r[7] = k[7] & 0xF;
		r[8] = k[8] & 0xFC;
		r[9] = k[9] & 0xFF;
		r[10] = k[10] & 0xFF;
		r[11] = k[11] & 0xF;
		r[12] = k[12] & 0xFC;
		r[13] = k[13] & 0xFF;
		r[14] = k[14] & 0xFF;
		r[15] = k[15] & 0xF;
		r[16] = 0;

		for (i = 0; i < 17; i++)
			h[i] = 0;

		while (inlen > 0)
		{
			for (i = 0; i < 17; i++)
				c[i] = 0;

			for (i = 0; (i < 16) && (i < inlen); ++i)
				c[i] = in[inpos + i] & 0xFF;

			// Marks the block end: five leftover bytes give c[0..4] as data and c[5] as 1.
			c[i] = 1;

			inpos += i;
			inlen -= i;

			addLimbs(h, c);
			multiplyLimbs(h, r);
		}

		finalizeLimbs(h);

		for (i = 0; i < 16; ++i)
			c[i] = k[i + 16] & 0xFF;

		c[16] = 0;

		addLimbs(h, c);

		for (i = 0; i < 16; ++i)
			out[i + outpos] = (byte) h[i];

		return 0;
	}
}
