/*
 * Computes the HSalsa20 function. It loads a 4×4 word state from a 16-byte constant c, a 32-byte
 * key k and a 16-byte input (all zeros when in is null), runs 20 Salsa20 rounds, and writes eight
 * of the resulting words to out as 32 bytes. readInt and writeInt move words little-endian. Unlike
 * the Salsa20 core, no input is added back to the output.
 */
package magic;

public class HSalsa20
{
    /**
     * Java masks shift counts to five bits; the rounds only use 7, 9, 13 and 18.
     */
    static int rotateLeft(final int input, final int places)
    {
        return input << places | input >>> 32 - places;
    }

    static int readInt(final byte[] buffer, final int offset)
    {
        int result = (buffer[offset] & 0xff);
        result |= ((buffer[offset + 1] & 0xff) <<  8);
        result |= ((buffer[offset + 2] & 0xff) << 16);
        result |= ((buffer[offset + 3] & 0xff) << 24);
        return result;
    }

    static void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)value;
        value >>>= 8;
        buffer[offset + 1]= (byte)value;
        value >>>= 8;
        buffer[offset + 2]= (byte)value;
        value >>>= 8;
        buffer[offset + 3]= (byte)value;
    }

    public static int hSalsa20(byte[] out, byte[] in, byte[] k, byte[] c)
    {
        int x0, x1, x2, x3, x4, x5, x6, x7;
        int x8, x9, x10, x11, x12, x13, x14, x15;
        int t0, t1, t2, t3, t4, t5, t6, t7;
        int t8, t9, t10, t11, t12, t13, t14, t15;

        // c fills the diagonal words 0, 5, 10 and 15, k fills words 1–4 and 11–14, and in fills
        // words 6–9.
        x0 = readInt(c, 0);
        x1 = readInt(k, 0);
        x2 = readInt(k, 4);
        x3 = readInt(k, 8);
        x4 = readInt(k, 12);
        x5 = readInt(c, 4);
        if (in != null){
            x6 = readInt(in, 0);
            x7 = readInt(in, 4);
            x8 = readInt(in, 8);
            x9 = readInt(in, 12);
        } else {
            x6 = x7 = x8 = x9 = 0;
        }
        x10 = readInt(c, 8);
        x11 = readInt(k, 16);
        x12 = readInt(k, 20);
        x13 = readInt(k,  24);
        x14 = readInt(k, 28);
        x15 = readInt(c, 12);

        t0 = x0; t1 = x1; t2 = x2; t3 = x3;
        t4 = x4; t5 = x5; t6 = x6; t7 = x7;
        t8 = x8; t9 = x9; t10 = x10; t11 = x11;
        t12 = x12; t13 = x13; t14 = x14; t15 = x15;

        // Ten double rounds: the first sixteen lines mix the columns and the next sixteen the
        // rows. They work on the copies t0–t15, so x keeps the input.
        for (int i = 20; i > 0; i -= 2) {
            t4 ^= rotateLeft(t0 + t12, 7);
            t8 ^= rotateLeft(t4 + t0, 9);
            t12 ^= rotateLeft(t8 + t4, 13);
            t0 ^= rotateLeft(t12 + t8, 18);
            t9 ^= rotateLeft(t5 + t1, 7);
            t13 ^= rotateLeft(t9 + t5, 9);
            t1 ^= rotateLeft(t13 + t9, 13);
            t5 ^= rotateLeft(t1 + t13, 18);
            t14 ^= rotateLeft(t10 + t6, 7);
            t2 ^= rotateLeft(t14 + t10, 9);
            t6 ^= rotateLeft(t2 + t14, 13);
            t10 ^= rotateLeft(t6 + t2, 18);
            t3 ^= rotateLeft(t15 + t11, 7);
            t7 ^= rotateLeft(t3 + t15, 9);
            t11 ^= rotateLeft(t7 + t3, 13);
            t15 ^= rotateLeft(t11 + t7, 18);
            t1 ^= rotateLeft(t0 + t3, 7);
            t2 ^= rotateLeft(t1 + t0, 9);
            t3 ^= rotateLeft(t2 + t1, 13);
            t0 ^= rotateLeft(t3 + t2, 18);
            t6 ^= rotateLeft(t5 + t4, 7);
            t7 ^= rotateLeft(t6 + t5, 9);
            t4 ^= rotateLeft(t7 + t6, 13);
            t5 ^= rotateLeft(t4 + t7, 18);
            t11 ^= rotateLeft(t10 + t9, 7);
            t8 ^= rotateLeft(t11 + t10, 9);
            t9 ^= rotateLeft(t8 + t11, 13);
            t10 ^= rotateLeft(t9 + t8, 18);
            t12 ^= rotateLeft(t15 + t14, 7);
            t13 ^= rotateLeft(t12 + t15, 9);
            t14 ^= rotateLeft(t13 + t12, 13);
            t15 ^= rotateLeft(t14 + t13, 18);
        }

        // Adding t and then subtracting the loaded input words leaves exactly t for the eight
        // words that are written, so there is no feed-forward. For example, x0 becomes readInt(c,
        // 0) + t0 − readInt(c, 0) = t0.
        x0 += t0; x5 += t5; x10 += t10; x15 += t15;
        x6 += t6; x7 += t7; x8 += t8; x9 += t9;

        x0 -= readInt(c, 0);
        x5 -= readInt(c, 4);
        x10 -= readInt(c, 8);
        x15 -= readInt(c, 12);

        if (in != null) {
            x6 -= readInt(in, 0);
            x7 -= readInt(in, 4);
            x8 -= readInt(in, 8);
            x9 -= readInt(in, 12);
        }

        // out gets words 0, 5, 10, 15, 6, 7, 8 and 9 in that order and must hold 32 bytes; the
        // return value is always 0.
        writeInt(out, 0, x0);
        writeInt(out, 4, x5);
        writeInt(out, 8, x10);
        writeInt(out, 12, x15);
        writeInt(out, 16, x6);
        writeInt(out, 20, x7);
        writeInt(out, 24, x8);
        writeInt(out, 28, x9);

        return  0;
    }
}
