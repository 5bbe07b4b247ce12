/*
 * Computes the MD5 digest of a string or byte array and returns it as 32 upper-case hex digits.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Each byte gives two digits, high nibble then low, so 0x0A becomes 0A with its leading zero
     * kept.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes
                ) {
            sb.append(Integer.toHexString((b & 0xf0) >>> 4));
            sb.append(Integer.toHexString(b & 0x0f));
        }
        return sb.toString().toUpperCase();
    }

    public static String md5OfString(String src) {
        // Uses the platform default charset, so non-ASCII text can hash differently under
        // different defaults.
        return md5(src.getBytes());
    }

    public static String md5(byte [] bytes) {
        try {
            MessageDigest messageDigest =
                    MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            byte[] resultByteArray = messageDigest.digest();
            return toHex(resultByteArray);
        } catch (NoSuchAlgorithmException ex) {
            return "";
        }
    }
}
