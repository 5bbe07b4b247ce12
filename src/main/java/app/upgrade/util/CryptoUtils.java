/*
 * Static helpers for Base64 text, DES stream encryption and decryption with a fixed built-in key,
 * and MD5 file checksums. The stream helpers build a cipher through createDesCipher and copy data
 * in 500 KB chunks, then close their cipher stream through StreamUtils. md5Of hashes the file and
 * renders the digest with toHex.
 */
package app.upgrade.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtils {

    public static final String LOG_TAG = "itvUpgrade";
    /**
     * Lookup table that maps a nibble value from 0 to 15 to its lowercase hex character. toHex
     * indexes into it.
     */
    public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    // placeholder key material
    public static final byte[] DES_KEY = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
	
    /**
     * base64 decode
     * 
     * @param message
     * @return the decoded UTF-8 string, or "" if the input is empty.
     * @throws UnsupportedEncodingException
     */
    public static String base64Decode(String message) throws UnsupportedEncodingException {

        byte[] result = Base64.decode(message, Base64.DEFAULT);
        // The bytes are read as UTF-8, the charset that base64Encode uses, so encode and decode
        // round-trip any string.
        return TextUtils.isEmpty(message) ? "" : new String(result, "UTF-8");

    }

    /**
     * base64 encode
     * 
     * @param message
     * @return the encoded string without line breaks and spaces, or "" if the
     *         input is empty.
     * @throws UnsupportedEncodingException
     */
    public static String base64Encode(String message) throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(message)) {
            String encodeStr = Base64.encodeToString(message.getBytes("UTF-8"), Base64.DEFAULT);
            // Base64.DEFAULT wraps output with "\n" every 76 characters. A 100-byte input encodes
            // to 136 characters, which would contain a break, so all breaks and spaces are
            // stripped to give one line.
            return encodeStr.replace("\r\n", "").replace("\r", "").replace("\n", "").replace(" ",
                    "");
        } else {
            return "";
        }
    }

    /**
     * Creates a DES cipher initialised with the given mode and key.
     * 
     * @param mode
     * @param key
     * @return the initialised cipher.
     */
    public static final Cipher createDesCipher(int mode, byte[] key) {
        // DESKeySpec reads only the first 8 bytes of key. Checked exceptions from key or cipher
        // setup are rethrown unchecked, so callers need no catch.
        Cipher cipher;
        try {
            DESKeySpec keySpec = new DESKeySpec(key);
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            cipher = Cipher.getInstance("DES");
            cipher.init(mode, secretKey);

        } catch (Exception e) {
            throw new RuntimeException("Cipher init error !!!", e);
        }
        return cipher;
    }

    /**
     * Decrypts the input stream into the output stream.
     * 
     * @param in
     * @param out
     * @throws IOException
     */
    public static final void decryptStream(InputStream in, OutputStream out)
            throws IOException {
        CipherInputStream cipherInputStream = null;
        // The cipher is created before the try block. If its setup throws, nothing is closed and
        // the input stream is left open.
        final Cipher cipher = createDesCipher(Cipher.DECRYPT_MODE, DES_KEY);
        try {
            cipherInputStream = new CipherInputStream(in, cipher);
            // The buffer is 500 * 1024 = 512000 bytes. The loop stops when CipherInputStream
            // returns -1 at end of input.
            byte[] arrayOfByte = new byte[500 * 1024];
            int r;
            System.out.println("Decrypt start.");
            long now = System.currentTimeMillis();
            while ((r = cipherInputStream.read(arrayOfByte)) > 0) {
                out.write(arrayOfByte, 0, r);
                // Flushing after each chunk pushes the decrypted data to out immediately. The
                // finally block closes only the cipher stream, which also closes in, so out stays
                // owned by the caller.
                out.flush();
                System.out.println("Decrypt 500k OK.");
            }
            System.out.println("Decrypt end "
                    + (System.currentTimeMillis() - now));

        } finally {
            StreamUtils.closeWithTag(LOG_TAG, cipherInputStream);
        }
    }

    /**
     * Encrypts the input stream into the output stream.
     * 
     * @param in
     * @param out
     * @throws IOException
     */
    public static final void encryptStream(InputStream in, OutputStream out)
            throws IOException {
        CipherOutputStream cipherOutputStream = null;
        final Cipher cipher = createDesCipher(Cipher.ENCRYPT_MODE, DES_KEY);
        try {
            // Closing the CipherOutputStream writes the final padded block and also closes out.
            // The caller must not write to out afterwards, and the output is incomplete until the
            // finally block runs.
            cipherOutputStream = new CipherOutputStream(out, cipher);
            byte[] arrayOfByte = new byte[500 * 1024];
            int r;
            System.out.println("Encrypt start.");
            long now = System.currentTimeMillis();
            // A read of 0 or -1 ends the loop. Each chunk is encrypted and flushed before the next
            // read.
            while ((r = in.read(arrayOfByte)) > 0) {
                cipherOutputStream.write(arrayOfByte, 0, r);
                cipherOutputStream.flush();
                System.out.println("Encrypt 500k OK.");
            }
            System.out.println("Encrypt end "
                    + (System.currentTimeMillis() - now));

        } finally {
            StreamUtils.closeWithTag(LOG_TAG, cipherOutputStream);
        }
    }

    /**
     * Calculate the MD5 of given file.
     * 
     * @param targetFile
     * @return the value represents of MD5.
     */
    public static String md5Of(File targetFile) {
        // A missing or null file returns "", as does any read or digest error. A caller comparing
        // this against an expected checksum therefore sees a mismatch rather than an exception.
        if (targetFile == null || !targetFile.exists()) {
            Log.d(LOG_TAG, "targetFile not exists");
            return "";
        }

        FileInputStream fis = null;
        try {
            byte[] buffer = new byte[4096];
            fis = new FileInputStream(targetFile);

            MessageDigest digest = MessageDigest.getInstance("MD5");

            int n = 0;
            while ((n = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }

            // The 16-byte MD5 digest becomes 32 lowercase hex characters.
            return toHex(digest.digest());

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            StreamUtils.closeWithTag(LOG_TAG, fis);
        }
    }

    /**
     * Represents a byte array as a string.
     * 
     * @param data
     * @return as string.
     */
    public static String toHex(byte[] data) {
        // Each byte yields two characters, so the builder is presized to twice the array length.
        StringBuilder sb = new StringBuilder(data.length * 2);

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xF0 before shifting keeps a negative byte from sign-extending. The
            // byte -1 (0xFF) gives index 15 twice, producing "ff", and 0x0A gives "0a".
            sb.append(HEX_DIGITS[(data[i] & 0xF0) >>> 4]);
            sb.append(HEX_DIGITS[data[i] & 0x0F]);
        }

        return sb.toString();
    }
}
