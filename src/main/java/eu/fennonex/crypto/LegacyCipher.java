package eu.fennonex.crypto;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text encryption with keys derived from text (SHA-256, first 16 bytes): crypt takes the
 * key from key and the IV from mode; encrypt wraps bytes under the library's own key.
 */
public class LegacyCipher {

	private static final String LIBRARY_KEY = "eu.fennonex.crypto.LegacyCipher";

	public static byte[] encrypt(byte[] data) {
		try {
			return aes(data, derive(LIBRARY_KEY), new byte[16]);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Encrypts plainText; output 0 gives Base64 text, any other value upper-case hex. */
	public static String crypt(String plainText, String mode, String key, int output) throws Exception {
		byte[] encrypted = aes(plainText.getBytes("UTF-8"), derive(key), derive(mode));
		if (output == 0) {
			return Base64Codec.encode(encrypted);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	static byte[] derive(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		byte[] key = new byte[16];
		System.arraycopy(digest, 0, key, 0, 16);
		return key;
	}

	private static byte[] aes(byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
