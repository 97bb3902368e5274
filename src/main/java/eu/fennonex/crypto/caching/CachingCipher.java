/*
 * Both directions rebuild the same AES-128 key through cipher from the fixed LIBRARY_KEY text, so
 * the key depends on that constant alone. encrypt prepends a fresh IV and decrypt reads it back
 * from the first 16 decoded bytes.
 */
package eu.fennonex.crypto.caching;

import eu.fennonex.crypto.Base64Codec;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of data the app caches: AES/CBC under the library's own key, a random IV in front,
 * Base64 text. Both directions answer null when the input cannot be processed.
 */
public class CachingCipher {

	private static final String LIBRARY_KEY = "eu.fennonex.crypto.caching.CachingCipher";
	private static final SecureRandom random = new SecureRandom();

	public static String encrypt(String in) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			// Example: 5 characters of ASCII text pad to one 16-byte block, so 32 bytes go out as
			// 44 Base64 characters.
			byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(in.getBytes("UTF-8"));
			byte[] out = new byte[16 + body.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(body, 0, out, 16, body.length);
			return Base64Codec.encode(out);
		} catch (Exception e) {
			return null;
		}
	}

	public static String decrypt(String in) {
		try {
			byte[] data = Base64Codec.decode(in);
			byte[] iv = new byte[16];
			// Fewer than 16 decoded bytes, bad Base64, null input or a wrong padding all end in
			// the catch and give null.
			System.arraycopy(data, 0, iv, 0, 16);
			return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, 16, data.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int direction, byte[] iv) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(LIBRARY_KEY.getBytes("UTF-8"));
		byte[] key = new byte[16];
		System.arraycopy(digest, 0, key, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
