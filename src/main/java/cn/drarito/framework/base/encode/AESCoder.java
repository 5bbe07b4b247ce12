/*
 * Encrypts and decrypts with AES/ECB/PKCS5Padding. The key is either supplied by the caller or the
 * 16-byte key that buildKey assembles from keyPrefix and TripleDesCrypto.keyData, with each byte
 * raised by 2. The string methods wrap the byte methods in UTF-8 and no-wrap Base64.
 * create_AAA_Login_KEY separately interleaves the output of decodeKeyA and decodeKeyB into a
 * string.
 */
package cn.drarito.framework.base.encode;

import android.util.Base64;
import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密助手类
 */
public abstract class AESCoder {
	/**
	 * 加密/解密算法
	 */
	public static final String ALGORITHM = "AES";
	/**
	 * 加密/解密算法/工作模式/填充方式
	 */
	public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static final byte[] encodedKeyA = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/*
	生成完整的KEY
	 */
	public static String loginKey;

	public static byte[] cachedKey = null;


	/*
	从编码过的字节数组中恢复key
	 */
	public static byte[] decodeKeyA() {
		// Subtracts the index only where value plus index is below 127: 10 at index 3 gives 7,
		// while 125 at index 4 stays 125.
		byte aByte[] = new byte[encodedKeyA.length];
		for (int i = 0, size = encodedKeyA.length; i < size; ++i) {
			if (((encodedKeyA[i] + i) < 127)) {
				aByte[i] = (byte) (encodedKeyA[i] - i);
				continue;
			}
			aByte[i] = encodedKeyA[i];
		}
		return aByte;
	}

	public static byte[] decodeKeyB() {
		byte aByte[] = new byte[TripleDesCrypto.seedData.length];
		for (int i = 0, size = TripleDesCrypto.seedData.length; i < size; ++i) {
			// Adds the index with byte wraparound, so 127 at index 1 gives -128.
			aByte[i] = (byte) (TripleDesCrypto.seedData[i] + i);
		}
		return aByte;
	}

	public static byte[] decryptBytes(byte[] data) throws Exception {
		byte[] key = buildKey();
		Key k = toSecretKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	public static String create_AAA_Login_KEY(){
		if(!StringUtils.isBlank(loginKey)){
			return loginKey;
		}
		byte[] a = decodeKeyA();
		byte[] b = decodeKeyB();
		// Even slots take b and odd slots take a, so b.length must equal a.length or exceed it by
		// one, otherwise an index overruns; lengths 12 and 12 give 24 chars.
		byte[] key = new byte[a.length+b.length];
		int al = 0;
		int bl = 0;
		for(int i=0;i<key.length;i++){
			if(i%2==0){
				key[i] = b[bl++];
			} else {
				key[i] = a[al++];
			}
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0,len=key.length;i<len;i++){
			// Sign extension turns a negative byte such as -1 into the char U+FFFF.
			sb.append((char)key[i]);
		}
		return sb.toString();
	}
	
	public static byte[] decryptBytesWithKey(byte[] data,byte[] key) throws Exception {
		Key k = toSecretKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	public static String decrypt(String data) throws Exception {
		// Flag 2 is Base64.NO_WRAP; doFinal throws unless the bytes form whole 16-byte blocks with
		// valid padding under this key.
		byte[] input = Base64.decode(data.getBytes("utf-8"), 2);
		byte[] output = decryptBytes(input);
		return new String(output, "utf-8");
	}

	public static byte[] encryptBytes(byte[] data) throws Exception {
		byte[] key = buildKey();
		Key k = toSecretKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		// PKCS5 padding always adds bytes: 5 bytes in gives 16 out, and 16 in gives 32.
		return cipher.doFinal(data);
	}
	
	public static byte[] encryptBytesWithKey(byte[] data,byte[] key) throws Exception {
		Key k = toSecretKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	public static String encrypt(String data) throws Exception {
		byte[] input = data.getBytes("utf-8");
		byte[] output = encryptBytes(input);
		return Base64.encodeToString(output, 2);
	}

	public static byte[] buildKey() {
		if(cachedKey != null) return cachedKey;
		// keyPrefix fills bytes 0 to 7 and keyData starts at 8; a keyData longer than 8 bytes
		// makes arraycopy throw, while a shorter one leaves zeros that the shift then raises to 2.
		byte[] newKey = new byte[16];
		byte[] k1 = keyPrefix;
		System.arraycopy(k1, 0, newKey, 0, k1.length);
		byte[] k2 = TripleDesCrypto.keyData;
		System.arraycopy(k2, 0, newKey, keyPrefix.length, k2.length);
		return shiftKeyBytes(newKey);
	}

	public static byte[] shiftKeyBytes(byte[] newKey) {
		byte[] sk = new byte[16];
		for (int i = 0; i < newKey.length; i++) {
			sk[i] = shiftByte(newKey[i]);
		}
		return sk;
	}

	public static byte shiftByte(byte b) {
		// Wraps within byte range, so 127 becomes -127.
		return (byte) (b + 2);
	}

	public static Key toSecretKey(byte[] key) throws Exception {
		SecretKey secretKey = new SecretKeySpec(key, ALGORITHM);
		return secretKey;
	}

	/**
	 * 生成随机密钥
	 * 
	 * @return
	 * @throws Exception
	 */
	public static byte[] generateRandomKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM);
		// 128 bits yields a 16-byte array that the WithKey methods accept.
		kg.init(128);
		//要生成多少位，只需要修改这里即可128, 192或256
		SecretKey sk = kg.generateKey();
		byte[] b = sk.getEncoded();
		return b;
	}

	// 密钥对应的字节数组

	public static final byte[] keyPrefix = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
}
