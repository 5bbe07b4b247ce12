/*
 * Computes an MD5 digest of a string or byte array and returns it as hex text via HexCodec; a
 * string is first encoded with the platform default charset.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String data) {
        return md5Hex(data.getBytes());
    }

    public static String md5Hex(byte data[]) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(data);

            return HexCodec.encode(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // If the digest algorithm is unavailable, an empty string is returned instead of an
            // exception.
            return "";
        }
    }
}
