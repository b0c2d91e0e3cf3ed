/*
 * Turns a byte array into lowercase hex, two characters per byte; null gives null.
 */
package magic;

public class Hex
{
    final private static String DIGITS  = "0123456789abcdef";
    
    public static String toHex(byte[] bs)
    {
        if(bs == null) return null;
        
        StringBuilder hs = new StringBuilder(bs.length * 2);
        
        for (byte b : bs)
        {
            // Masking with 0xF drops sign extension: byte -1 gives bm 15 and bl 15, which is "ff".
            int bm = (b >> 4) & 0xF, bl = (b & 0xF);
            hs.append(DIGITS.charAt(bm));
            hs.append(DIGITS.charAt(bl));
        }
        return hs.toString();
    }
}
