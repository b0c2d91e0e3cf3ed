/*
 * Wraps each request in a framed, compressed and encrypted message, sends it through a Transport
 * and unwraps the reply. process calls encode, transport.process and parse in turn, and returns
 * null if any step yields null. encode and parse share the instance's key and a four-byte checksum
 * of the uncompressed plaintext. parse also records the reply's version, which getVersion returns.
 */
package magic;

public class FrameCodec
{
    Transport transport = null;
    private byte[] key;
    private byte[] sessionId;
    private byte flags;
    private int version = 0x00;


    FrameCodec(Transport transport, byte[] sharedKey, byte[] sessionId, byte flags)
    {
        this.transport = transport;
        this.key = sharedKey;
        this.sessionId = sessionId;
        this.flags = flags;
    }

    byte[] process(byte[] data)
    {
        byte[] input = encode(data);
        if (input == null) {
            return null;
        }

        byte[] output = transport.process(input);
        if (output == null) {
            return output;
        }

        byte[] plain = parse(output);

        return plain;
    }

    int getVersion()
    {
        return version;
    }

    /**
     * Frame layout is: bytes 0–3 a fixed marker, 4–5 the first two sessionId bytes, 6–9 the
     * checksum of the uncompressed input, 10 flags, 11 zero, then the gzip-then-AES body from byte
     * 12. Any exception yields null.
     */
    private byte[] encode(byte[] plain)
    {
        byte[] output = null;
        try {
            byte[] temp = Gzip.gzip(plain);
            byte[] cipher = Aes.encrypt(key, temp);
            if (cipher == null) {
                return null;
            }
            int totalLength = cipher.length + 12;

            output = new byte[totalLength];

            output[0] = 0x0c;
            output[1] = 0x0b;
            output[2] = 0x02;
            output[3] = 0x03;

            output[4] = sessionId[0];
            output[5] = sessionId[1];

            byte[] checksum = Envelope.intToBytes(Checksum.compute(plain), true);
            for (int i = 0; i < checksum.length; ++i) {
                output[i+6] = checksum[i];
            }

            output[10] = flags;
            output[11] = 0x00;

            for (int i = 0; i < cipher.length; ++i) {
                output[i+12] = cipher[i];
            }
        } catch (Exception e) {
            output = null;
        }

        return output;
    }

    private byte[] parse(byte[] raw)
    {
        byte[] output = null;
        if (raw == null || raw.length < 12) {
            return null;
        }

        try {
            byte b0 = raw[0];
            byte b1 = raw[1];
            byte b2 = raw[2];
            byte b3 = raw[3];

            // Set from the high nibble of byte 2 before the header is checked, so rejected replies
            // still update it; an accepted reply's byte 2 of 0x02 gives 0.
            version = b2 >> 4;

            if (b0 == 0x0c &&  b1 == 0x0b && b2 == 0x02) {
                // Byte 0 (12) doubles as the body offset, so a 40-byte reply yields a 28-byte
                // ciphertext. Byte 3 is not checked, and a checksum mismatch returns null.
                byte[] temp = new byte[raw.length - b0];
                for (int i = b0; i < raw.length; ++i) {
                    temp[i-b0] = raw[i];
                }

                byte[] checksum = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    checksum[i] = raw[i+6];
                }


                byte[] zip = Aes.decrypt(key, temp);
                byte[] plain = Gzip.gunzip(zip);

                int checksumActual = Checksum.compute(plain);
                int checksumExpected = Envelope.bytesToInt(checksum, true);
                if (checksumActual == checksumExpected) {
                    output = plain;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return output;
    }
}
