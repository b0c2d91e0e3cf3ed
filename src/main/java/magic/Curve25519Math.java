/*
 * Performs X25519-style scalar multiplication over integers modulo 2^255 − 19, holding each field
 * element as 32 int limbs of one byte each, least significant first. scalarMult clamps the secret,
 * scalarLadder turns the peer's x-coordinate into a projective pair (X, Z), fieldInvert and
 * fieldMul form X·Z⁻¹, and fieldCanonicalize applies a final correction. The helpers take
 * array-plus-offset arguments so one buffer can hold several elements. fieldMul and fieldSquare
 * finish with fieldReduce, while fieldAdd and fieldSub leave the top limb unreduced.
 */
package magic;

public class Curve25519Math {
    static byte[] emptyBytes = {};
    static int[] prime = new int[] {
            0x13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (int) 0x80
    };

    /**
     * Carries through limbs 0–30 so they come out as bytes, while the top limb takes the last
     * carry unmasked and may exceed 255. Each limb is read before it is written, so out may equal
     * a or b at the same offset.
     */
    static void fieldAdd(int[] out, int outOffset, int[] a, int aOffset, int[] b, int bOffset) {
        int c = 0;
        for (int i = 0; i < 31; ++i) {
            c += a[aOffset + i] + b[bOffset + i];
            out[outOffset + i] = c & 0xff;
            c >>>= 8;
        }
        c += a[aOffset + 31] + b[bOffset + 31];
        out[outOffset + 31] = c;
    }

    /**
     * Adds 0xff00 to each lower limb and starts the carry at 0xda, which keeps the running value
     * non-negative for byte-sized limbs so the unsigned shift still carries; the top limb is left
     * unmasked as in fieldAdd.
     */
    static void fieldSub(int[] out, int outOffset, int[] a, int aOffset, int[] b, int bOffset) {
        int c = 0xda;

        for (int i = 0; i < 31; ++i) {
            c += 0xff00 + a[aOffset + i] - b[bOffset + i];
            out[outOffset + i] = c & 0xff;
            c >>>= 8;
        }
        c += a[aOffset + 31] - b[bOffset + 31];
        out[outOffset + 31] = c;
    }

    static void fieldReduce(int[] x, int offset) {
        int c = 0;
        for (int i = 0; i < 31; ++i) {
            c += x[offset + i];
            x[offset + i] = c & 0xff;
            c >>>= 8;
        }
        c += x[offset + 31];
        x[offset + 31] = c & 0x7f;
        // Everything above bit 255 is cut from the top limb and added back times 19, since 2^255 ≡
        // 19 modulo 2^255 − 19. The second pass may leave a small carry on the top limb, so the
        // result is not guaranteed to be below the modulus.
        c = 19 * (c >>> 7);
        for (int i = 0; i < 31; ++i) {
            c += x[offset + i];
            x[offset + i] = c & 0xff;
            c >>>= 8;
        }
        x[offset + 31] += c;
    }

    /**
     * Saves a copy, adds prime in place, then restores the copy if bit 7 of the sum's top limb is
     * 1 and keeps the sum if it is 0. The choice is made with an all-ones or all-zero mask, not a
     * branch.
     */
    static void fieldCanonicalize(int[] x, int offset) {
        int[] minusP = new int[32];
        for (int i = 0; i < 32; ++i) {
            minusP[i] = x[offset + i];
        }
        fieldAdd(x, offset, x, offset, prime, 0);
        int mask = -((x[offset + 31] >>> 7) & 1);
        for (int i = 0; i < 32; ++i) {
            x[offset + i] ^= (mask & (x[offset + i] ^ minusP[i]));
        }
    }

    /**
     * A product a[j]·b[k] with j + k ≥ 32 is folded into limb j + k − 32 times 38, because 2^256 ≡
     * 38. For i = 0 that is a[0]·b[0] + 38·(a[1]·b[31] + … + a[31]·b[1]). Limbs of out are written
     * while a and b are still read, so out must not overlap them.
     */
    static void fieldMul(int[] out, int outOffset, int[] a, int aOffset, int[] b, int bOffset) {
        for (int i = 0; i < 32; ++i) {
            int c = 0;
            for (int j = 0; j <= i; ++j) {
                c += a[aOffset + j] * b[bOffset + i - j];
            }
            for (int j = i + 1; j < 32; ++j) {
                c += 38 * a[aOffset + j] * b[bOffset + 32 + i - j];
            }
            out[outOffset + i] = c;
        }
        fieldReduce(out, outOffset);
    }

    static void fieldMulSmall(int[] out, int[] x) {
        int c = 0;
        for (int i = 0; i < 31; ++i) {
            c += x[i] * 121665;
            out[i] = c & 0xff;
            c >>>= 8;
        }
        c += x[31] * 121665;
        out[31] = c & 0x7f;
        c = (c >>> 7) * 19;
        for (int i = 0; i < 31; ++i) {
            c += out[i];
            out[i] = c & 0xff;
            c >>>= 8;
        }
        out[31] += c;
    }

    /**
     * Counts each cross product once and doubles it, then adds the middle squares for even i. Limb
     * 4 gets 2(a0·a4 + a1·a3) + a2², plus 38 times 2(a5·a31 + … + a17·a19), plus 38·a18². out must
     * not overlap a.
     */
    static void fieldSquare(int[] out, int outOffset, int[] a, int aOffset) {
        for (int i = 0; i < 32; ++i) {
            int c = 0;
            for (int j = 0; j < i - j; ++j) {
                c += a[aOffset + j] * a[aOffset + i - j];
            }
            for (int j = i + 1; j < i + 32 - j; ++j) {
                c += 38 * a[aOffset + j] * a[aOffset + i + 32 - j];
            }
            c *= 2;
            if ((i & 1) == 0) {
                c += a[aOffset + i / 2] * a[aOffset + i / 2];
                c += 38 * a[aOffset + i / 2 + 16] * a[aOffset + i / 2 + 16];
            }
            out[outOffset + i] = c;
        }
        fieldReduce(out, outOffset);
    }

    /**
     * With mask = b − 1, b = 1 gives mask 0 and sends q to outP and p to outQ, while b = 0 gives
     * all ones and copies p and q straight through. b must be 0 or 1, and all 64 limbs (X and Z)
     * are handled.
     */
    static void conditionalSwap(int[] outP, int[] outQ, int[] p, int[] q, int b) {
        int mask = b - 1;
        for (int i = 0; i < 64; ++i) {
            int t = mask & (p[i] ^ q[i]);
            outP[i] = t ^ q[i];
            outQ[i] = t ^ p[i];
        }
    }

    /**
     * Points are 64 ints, with X in limbs 0–31 and Z in 32–63. pointA starts as (1, 0) and pointB
     * as (x, 1). For each bit the pair is swapped by the bit, one point is doubled, the two are
     * added using the base x from p, and the swap is undone. p must keep x until the loop ends,
     * when pointA is copied out.
     */
    static void scalarLadder(int[] p, byte[] e) {
        int[] pointB = new int[64];
        int[] pointA = new int[64];
        int[] swapA = new int[64];
        int[] swapB = new int[64];
        int[] doubled = new int[64];
        int[] summed = new int[64];
        int[] addSubA = new int[64];
        int[] addSubB = new int[64];
        int[] squaredA = new int[64];
        int[] crossMul = new int[64];
        int[] crossAddSub = new int[64];
        int[] t = new int[32];
        int[] u = new int[32];
        int[] v = new int[32];
        int[] w = new int[32];

        for (int i = 0; i < 32; ++i) {
            pointB[i] = p[i];
        }
        pointB[32] = 1;
        for(int i = 33; i < 64; ++i) {
            pointB[i] = 0;
        }

        pointA[0] = 1;
        for(int i = 1; i < 64; ++i) {
            pointA[i] = 0;
        }

        // Scans bits 254 down to 0 and never reads bit 255; j = 254 reads bit 6 of e[31].
        for (int j = 254; j >= 0; --j) {
            int b = (0xff & e[j / 8]) >>> (j & 7);
            b &= 1;
            conditionalSwap(swapA, swapB, pointA, pointB, b);

            fieldAdd(addSubA, 0, swapA, 0, swapA, 32);
            fieldSub(addSubA, 32, swapA, 0, swapA, 32);
            fieldAdd(addSubB, 0, swapB, 0, swapB, 32);
            fieldSub(addSubB, 32, swapB, 0, swapB, 32);
            fieldSquare(squaredA, 0, addSubA, 0);
            fieldSquare(squaredA, 32, addSubA, 32);
            fieldMul(crossMul, 0, addSubB, 0, addSubA, 32);
            fieldMul(crossMul, 32, addSubB, 32, addSubA, 0);
            fieldAdd(crossAddSub, 0, crossMul, 0, crossMul, 32);
            fieldSub(crossAddSub, 32, crossMul, 0, crossMul, 32);
            fieldSquare(t, 0, crossAddSub, 32);
            fieldSub(u, 0, squaredA, 0, squaredA, 32);
            fieldMulSmall(v, u);
            fieldAdd(w, 0, v, 0, squaredA, 0);
            fieldMul(doubled, 0, squaredA, 0, squaredA, 32);
            fieldMul(doubled, 32, u, 0, w, 0);
            fieldSquare(summed, 0, crossAddSub, 0);
            fieldMul(summed, 32, t, 0, p, 0);
            conditionalSwap(pointA, pointB, doubled, summed, b);
        }

        for (int i = 0; i < 64; ++i) {
            p[i] = pointA[i];
        }
    }

    /**
     * Raises x to 2^255 − 21, its inverse modulo 2^255 − 19 by Fermat's little theorem. After z11
     * = x^11 and z2_5_0 = x^31, runs of squarings grow the all-ones exponent to 2^250 − 1. Five
     * more squarings and the product with z11 then give 2^255 − 32 + 11. Squarings alternate
     * between t0 and t1 because fieldSquare cannot square in place.
     */
    static void fieldInvert(int [] out, int outOffset, int[] x, int xOffset) {
        int[] z2 = new int[32];
        int[] z9 = new int[32];
        int[] z11 = new int[32];
        int[] z2_5_0 = new int[32];
        int[] z2_10_0 = new int[32];
        int[] z2_20_0= new int[32];
        int[] z2_50_0 = new int[32];
        int[] z2_100_0 = new int[32];
        int[] t0 = new int[32];
        int[] t1 = new int[32];

        fieldSquare(z2, 0, x, xOffset);

        fieldSquare(t1, 0, z2, 0);
        fieldSquare(t0, 0, t1, 0);

        fieldMul(z9, 0, t0, 0, x, xOffset);
        fieldMul(z11, 0, z9, 0, z2, 0);

        fieldSquare(t0, 0, z11, 0);
        fieldMul(z2_5_0, 0, t0, 0, z9, 0);

        fieldSquare(t0, 0, z2_5_0, 0);
        fieldSquare(t1, 0, t0, 0);
        fieldSquare(t0, 0, t1, 0);
        fieldSquare(t1, 0, t0, 0);
        fieldSquare(t0, 0, t1, 0);

        fieldMul(z2_10_0, 0, t0, 0, z2_5_0, 0);
        fieldSquare(t0, 0, z2_10_0, 0);
        fieldSquare(t1, 0, t0, 0);

        for (int i = 2; i < 10; i += 2) {
            fieldSquare(t0, 0, t1, 0);
            fieldSquare(t1, 0, t0, 0);
        }
        fieldMul(z2_20_0, 0, t1, 0, z2_10_0, 0);

        fieldSquare(t0, 0, z2_20_0, 0);
        fieldSquare(t1, 0, t0, 0);

        for (int i = 2; i < 20; i += 2) {
            fieldSquare(t0, 0, t1, 0);
            fieldSquare(t1, 0, t0, 0);
        }
        fieldMul(t0, 0, t1, 0, z2_20_0, 0);

        fieldSquare(t1, 0, t0, 0);
        fieldSquare(t0, 0, t1, 0);

        for (int i = 2; i < 10; i += 2) {
            fieldSquare(t1, 0, t0, 0);
            fieldSquare(t0, 0, t1, 0);
        }
        fieldMul(z2_50_0, 0, t0, 0, z2_10_0, 0);

        fieldSquare(t0, 0, z2_50_0, 0);
        fieldSquare(t1, 0, t0, 0);

        for (int i = 2; i < 50; i += 2) {
            fieldSquare(t0, 0, t1, 0);
            fieldSquare(t1, 0, t0, 0);
        }
        fieldMul(z2_100_0, 0, t1, 0, z2_50_0, 0);

        fieldSquare(t1, 0, z2_100_0, 0);
        fieldSquare(t0, 0, t1, 0);

        for (int i = 2; i < 100; i += 2) {
            fieldSquare(t1, 0, t0, 0);
            fieldSquare(t0, 0, t1, 0);
        }
        fieldMul(t1, 0, t0, 0, z2_100_0, 0);

        fieldSquare(t0, 0, t1, 0);
        fieldSquare(t1, 0, t0, 0);

        for (int i = 2; i < 50; i += 2) {
            fieldSquare(t0, 0, t1, 0);
            fieldSquare(t1, 0, t0, 0);
        }
        fieldMul(t0, 0, t1, 0, z2_50_0, 0);

        fieldSquare(t1, 0, t0, 0);
        fieldSquare(t0, 0, t1, 0);
        fieldSquare(t1, 0, t0, 0);
        fieldSquare(t0, 0, t1, 0);
        fieldSquare(t1, 0, t0, 0);

        fieldMul(out, outOffset, t1, 0, z11, 0);
    }

    /**
     * Clamps a copy of the secret, clearing the low three bits and bit 255 and setting bit 254, so
     * the caller's array is unchanged. Always returns 0. temp holds X at 0–31, Z at 32–63 and
     * X·Z⁻¹ at 64–95, whose limbs are truncated to the 32 output bytes.
     */
    public static int scalarMult(byte[] out, byte[] secret, byte[] pub) {
        int[] temp = new int[96];
        byte[] t = new byte[32];
        for (int i = 0; i < 32; ++i) {
            t[i] = secret[i];
        }
        t[0] &= 0xf8;
        t[31] &= 0x7f;
        t[31] |= 0x40;
        for (int i = 0; i < 32; ++i) {
            temp[i] = pub[i] & 0xff;
        }
        scalarLadder(temp, t);
        fieldInvert(temp, 32, temp, 32);
        fieldMul(temp, 64, temp, 0, temp, 32);
        fieldCanonicalize(temp, 64);
        for (int i = 0; i < 32; ++i) {
            out[i] = (byte) temp[i + 64];
        }
        return 0;
    }
}
