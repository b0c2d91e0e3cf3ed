/*
 * Frames one request for a Transport and unwraps its reply. A random 16-byte value, kept in a
 * static field shared by all instances, is the AES key for the gzip-compressed body. That value is
 * also passed through Envelope.encrypt with one of two keys and sent in the same frame. decode
 * runs encode, transport.process and parse in order. parse decrypts with the same static value, so
 * it depends on encode having run first, and it fills the caller's Reply.
 */
package magic;

import android.text.format.Time;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SessionCodec
{
    private Transport transport;
    private byte[][] keys;
    private byte type;
    private static final byte[] emptyKey = {};
    private static final byte[] noSalt = {};
    /**
     * Created on the first encode and reused for every later request and reply in the process.
     */
    private static byte[] nonce = null;

    SessionCodec(Transport transport, byte[][] keys, byte type)
    {
        this.transport = transport;
        this.keys = keys;
        this.type = type;
    }

    static class Reply
    {
        public byte[] index;
        public byte[] data;
        public long expiresAt = 0;
    }

    byte[] decode(byte[] message, Reply out)
    {
        byte[] input = encode(message);
        if (input == null) {
            return null;
        }

        byte[] output = transport.process(input);
        if (output == null) {
            return output;
        }

        byte[] plain = parse(output, out);

        return plain;
    }

    private byte[] encode(byte[] plain)
    {
        byte[] output = null;
        if (nonce == null) {
            nonce = SessionCodec.generateNonce();
        }

        try {
            int flag;
            Time now = new Time();
            now.setToNow();
            // Even seconds pick keys[0] and flag 1, and odd seconds pick keys[1] and flag 2; at 37
            // seconds the flag is 2.
            flag = 1 + (now.second % 2);

            byte[] encryptedXor = Envelope.encrypt(keys[flag - 1], noSalt, nonce);
            byte[] compressed = Gzip.gzip(plain);
            byte[] encryptedGzip = Aes.encrypt(nonce, compressed);
            if (encryptedXor == null || encryptedGzip == null) {
                return null;
            }

            int xorLen = encryptedXor.length;
            int gzipLen = encryptedGzip.length;

            output = new byte[gzipLen + xorLen + 14];

            output[0] = 0x0e;
            output[1] = 0x06;
            output[2] = 0x34;
            output[3] = 0x32;

            if (flag == 1) {
                output[4] = 0x01;
            } else {
                output[4] = 0x02;
            }
            // Byte 5 stores the Envelope output length in units of eight, so 32 bytes gives 4. The
            // compressed body starts right after that output, at 14 + xorLen.
            output[5] = (byte)(xorLen / 8);

            byte[] checksum = Envelope.intToBytes(Checksum.compute(plain), true);
            for (int i = 0; i < checksum.length; ++i) {
                output[i+6] = checksum[i];
            }

            output[10] = 0x00;
            output[11] = 0x00;
            output[12] = type;
            output[13] = 0x00;

            for (int i = 0; i < xorLen; ++i) {
                output[i+14] = encryptedXor[i];
            }
            for (int i = 0; i < gzipLen; ++i) {
                output[i+14+xorLen] = encryptedGzip[i];
            }
        } catch (Exception e) {
        }
        return output;
    }

    private byte[] parse(byte[] raw, Reply out)
    {
        byte[] output = null;
        if (raw == null || raw.length < 16) {
            return null;
        }

        try {
            byte b0 = raw[0];
            byte b1 = raw[1];
            byte b2 = raw[2];
            byte b3 = raw[3];
            byte b11 = raw[11];

            if (b2 != 0) {
                Log.d("V6Protocol", "V6Protocol error:" + String.valueOf(b2));
            }

            // Reply layout: bytes 0–2 must be 0x10, 0x06, 0x00, and byte 0 (16) is reused as the
            // body offset. The checksum sits at 4–7, byte 11 is the length of the plaintext prefix
            // copied to out.data, the index is at 12–13 and the lifetime in minutes at 14–15. A
            // non-zero byte 2 is logged first.
            if (b0 == 0x10 && b1 == 0x06 && b2 == 0x00) {
                byte[] temp = new byte[raw.length - b0];
                for (int i = b0; i < raw.length; ++i) {
                    temp[i-b0] = raw[i];
                }

                byte[] checksum = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    checksum[i] = raw[i+4];
                }

                byte[] zip = Aes.decrypt(nonce, temp);
                byte[] plain = Gzip.gunzip(zip);

                int checksumActual = Checksum.compute(plain);
                int checksumExpected = Envelope.bytesToInt(checksum, true);
                if (checksumExpected != checksumActual) {
                    return output;
                }

                // Byte 11 is signed, so a value above 127 makes the array size negative and the
                // exception path returns null.
                out.data = new byte[b11];
                for (int i = 0; i < b11; ++i) {
                    out.data[i] = plain[i];
                }

                // The rest of the plaintext after the prefix is what decode returns.
                int realPayloadLen = plain.length - b11;
                output = new byte[realPayloadLen];
                for (int i = 0; i < realPayloadLen; ++i) {
                    output[i] = plain[i+b11];
                }

                out.index = new byte[2];
                out.index[0] = raw[12];
                out.index[1] = raw[13];

                byte[] temp2 = new byte[2];
                temp2[0] = raw[14];
                temp2[1] = raw[15];

                // A lifetime of 30 minutes sets expiresAt to now plus 1,800,000 ms.
                long minutes = Envelope.bytesToInt(temp2, true);
                out.expiresAt = System.currentTimeMillis();
                out.expiresAt += minutes * 60 * 1000;
            }
        } catch (Exception e) {
        }
        return output;
    }

    private static byte[] generateNonce()
    {
        try {
            // If getInstance throws NoSuchAlgorithmException, the default SecureRandom constructor
            // supplies the 16 bytes instead.
            SecureRandom secureRandom = SecureRandom.getInstance("");
            byte[] nonce = new byte[16];
            secureRandom.nextBytes(nonce);
            return nonce;
        } catch (NoSuchAlgorithmException e) {
            SecureRandom rng = new SecureRandom();
            byte[] nonce = new byte[16];
            rng.nextBytes(nonce);
            return nonce;
        }
    }
}
