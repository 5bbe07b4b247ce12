/*
 * Static cipher helpers. decryptAes decrypts raw AES/CBC bytes with a caller-given IV and key, and
 * the DESede pair converts between plain strings and Base64 ciphertext. Every helper returns null
 * instead of throwing when it fails.
 */
package app.server;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class CryptoUtil {

    /**
     * Returns null when iv, key or bytes is null, or when any cipher step throws; the error is
     * then logged under the "m3u8" tag.
     */
    public static byte[] decryptAes(byte[] iv, byte[] key, byte[] bytes) {

        byte[] inf = null;
        if (iv != null && key != null && bytes != null) {

            try {

                SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
                // The padding is picked from the input length. Lengths that are not a multiple of
                // 188 use PKCS5Padding, so 32 bytes is unpadded. A multiple such as 376 uses
                // NoPadding and keeps every decrypted byte.
                Cipher cipher = Cipher.getInstance("AES/CBC/" + ((bytes.length % 188 != 0) ? "PKCS5Padding" : "NoPadding"));
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv, 0, iv.length));
                inf = cipher.doFinal(bytes);
            } catch (Exception ex) {
                Logger2.error("m3u8", ex.toString());
            }
        }

        return inf;
    }

    /**
     * Base64-decodes data, decrypts it with DESede and turns the bytes into a string through
     * StringUtils. Any exception, such as bad Base64 or a wrong key length, gives null and is not
     * logged.
     */
    public static String decryptDes(String data, byte[] key) {

        String info = null;

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            info = StringUtils.bytesToString(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)));
        } catch (Exception ex) {


        }

        return info;
    }

    public static String encryptDes(String data, byte[] key) {

        String inf = null;
        SecretKeySpec skeySpec;

        try {

            skeySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            // NO_WRAP keeps the Base64 output on one line with no line breaks.
            inf = new String(Base64.encode(cipher.doFinal(StringUtils.toBytes(data)), Base64.NO_WRAP));
        } catch (Exception ex) {


        }

        return inf;
    }

}
