/*
 * Derives a 32-byte key from a Curve25519 exchange and exposes sealing through SecretBox.
 */
package magic;

public class SharedKey
{
    private static byte[] zeroNonce = new byte[16];

    static {
        for (int i = 0; i < 16; ++i) {
            zeroNonce[i] = 0;
        }
    }

    public static int streamCrypt(
            byte[] c,
            byte[] m,
            long mlen,
            byte[] n,
            byte[] k
    )
    {
        return SecretBox.seal(c, m, mlen, n, k);
    }

    public static int deriveKey(byte[] k, byte[] theirPublicKey, byte[] ourSecretKey)
    {
        byte[] s = new byte[32];
        byte[] sigma = XSalsa20.sigma;

        Curve25519Math.scalarMult(s, ourSecretKey, theirPublicKey);

        // The shared point s is the HSalsa20 key, with zeroNonce as input and XSalsa20.sigma as
        // constant; k must hold 32 bytes.
        return HSalsa20.hSalsa20(k, zeroNonce, s, sigma);
    }
}
