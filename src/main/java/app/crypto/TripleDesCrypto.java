/*
 * Encrypts and decrypts strings with Triple DES in ECB mode with PKCS5 padding. encryptWithKey and
 * decryptWithKey carry ciphertext as hex via HexCodec, while decryptWithLoginKey reads Base64.
 * buildToken joins credentials with the formatted device model and encrypts them under the key
 * from AESCoder.create_AAA_Login_KEY. Every cipher method returns null instead of throwing when
 * any step fails.
 */
package app.crypto;

import android.annotation.TargetApi;
import android.util.Base64;

import app.device.DeviceInfo;

import cn.drarito.framework.base.encode.AESCoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCrypto {
    public static final byte keyData[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final byte seedData[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Forces an id to exactly 24 characters. Shorter ids are right-padded with '0', so "abc"
     * becomes "abc" followed by 21 zeros. Longer ids keep only their first 24 characters. A null
     * id throws.
     */
    public static String padTo24(String id) {
        String key = null;
        StringBuffer buffer = new StringBuffer();

        if (id.length() < 24) {
            int add = 24 - id.length();
            buffer.append(id);
            for (int i = 0; i < add; i++)
                buffer.append("0");

            key = buffer.toString();
        } else if (id.length() > 23) {
            key = id.substring(0, 24);
        }

        return key;
    }

    public static String encryptWithKey(String key, String str) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            // DESedeKeySpec reads the first 24 bytes of the UTF-8 key. A shorter key throws, which
            // makes the method return null.
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey sk = keyFactory.generateSecret(spec);
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            byte[] enc = cipher.doFinal(str.getBytes("UTF-8"));
            return HexCodec.encode(enc);
        } catch (Exception e) {
            return null;
        }

    }

    public static String encryptWithLoginKey(String str) {
        return encryptWithKey(AESCoder.create_AAA_Login_KEY(), str);
    }

    public static String decryptWithKey(String key, String str) {
        try {
            byte[] bytes = HexCodec.decode(str);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(spec));
            // The decrypted bytes become a string through the platform default charset.
            return new String(cipher.doFinal(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    public static String buildToken(String password, String epgUserId, String keyCode) {
        StringBuffer buffer = new StringBuffer();
        // Fields are joined as password$epgUserId$deviceModel$keyCode. A null argument appears as
        // the text "null".
        buffer.append(password).append("$").append(epgUserId).append("$").append(DeviceInfo.getFormattedDeviceModel()).append("$").append(keyCode);

        return encryptWithLoginKey(buffer.toString());
    }
    
    @TargetApi(8)
	public static String decryptWithLoginKey(String str) {
        try {
            // Unlike decryptWithKey, the input here is Base64 with default flags rather than hex,
            // and the key bytes use the default charset.
            byte[] bytes = Base64.decode(str, 0);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            DESedeKeySpec spec = new DESedeKeySpec(AESCoder.create_AAA_Login_KEY().getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(spec));
            return new String(cipher.doFinal(bytes));
        } catch (Exception e) {
            return null;
        }
    }
}
