/*
 * encrypt writes the whole layout into one buffer: a fresh IV, the CBC cipher text, then an
 * HMAC-SHA256 over everything before the tag slot, cut to 16 bytes. Both decrypt methods run
 * checkTag first, so a wrong or short tag throws EncryptException before any decryption. Only then
 * is the IV read back from bytes 1 to 16 and the bytes between IV and tag deciphered.
 */
package eu.fennonex.crypto;

import eu.fennonex.crypto.format.CipherFormat;
import eu.fennonex.secure.encryptor.exception.EncryptException;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated payload encryption with a session key pair: AES under the first key, an
 * HMAC-SHA256 tag under the second.
 * Layout: format byte ({@link CipherFormat}), 16-byte IV, cipher text, tag (its length in 4-byte
 * words is given on decryption; encryption writes 4 words).
 */
public class PayloadCipher {

	private static final int IV_LENGTH = 16;
	private static final int TAG_WORDS = 4;
	private static final SecureRandom random = new SecureRandom();

	public static byte[] encrypt(byte[] plain, byte[] encKey, byte[] macKey) throws EncryptException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] cipherText = aes("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, plain, 0, plain.length, encKey, iv);
		// Size example: 5 plain bytes pad to one 16-byte block, giving 1 + 16 + 16 + 16 = 49
		// bytes.
		byte[] out = new byte[1 + IV_LENGTH + cipherText.length + TAG_WORDS * 4];
		out[0] = CipherFormat.PLAIN;
		System.arraycopy(iv, 0, out, 1, IV_LENGTH);
		System.arraycopy(cipherText, 0, out, 1 + IV_LENGTH, cipherText.length);
		// The tag covers the format byte and IV as well as the cipher text; of the 32 HMAC bytes
		// only the first 16 are kept.
		byte[] tag = tag(out, 1 + IV_LENGTH + cipherText.length, macKey);
		System.arraycopy(tag, 0, out, 1 + IV_LENGTH + cipherText.length, TAG_WORDS * 4);
		return out;
	}

	/** Checks the tag of tagWords 4-byte words, then decrypts the AES/CBC payload. */
	public static byte[] decrypt(byte[] data, byte[] encKey, byte[] macKey, int tagWords) throws EncryptException {
		// With tagWords 2, the last 8 bytes are compared with the first 8 bytes of the HMAC; for
		// the 49-byte example, tagWords 4 leaves body 33 and 16 cipher bytes from offset 17.
		int body = checkTag(data, macKey, tagWords * 4);
		return aes("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, data, 1 + IV_LENGTH, body - 1 - IV_LENGTH, encKey, iv(data));
	}

	/** The alternate format: AES in counter mode, with a full-length tag. */
	public static byte[] decryptAlternate(byte[] data, byte[] encKey, byte[] macKey) throws EncryptException {
		int body = checkTag(data, macKey, TAG_WORDS * 4);
		return aes("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, data, 1 + IV_LENGTH, body - 1 - IV_LENGTH, encKey, iv(data));
	}

	private static byte[] iv(byte[] data) {
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(data, 1, iv, 0, IV_LENGTH);
		return iv;
	}

	private static int checkTag(byte[] data, byte[] macKey, int tagLength) throws EncryptException {
		int body = data.length - tagLength;
		// Rejects a non-positive tag length and any payload without room for the format byte and
		// IV in front of the tag.
		if (tagLength <= 0 || body < 1 + IV_LENGTH) {
			throw new EncryptException("Payload too short");
		}
		byte[] expected = tag(data, body, macKey);
		byte[] given = new byte[tagLength];
		byte[] wanted = new byte[tagLength];
		System.arraycopy(data, body, given, 0, tagLength);
		System.arraycopy(expected, 0, wanted, 0, tagLength);
		// MessageDigest.isEqual does not stop at the first differing byte.
		if (!MessageDigest.isEqual(given, wanted)) {
			throw new EncryptException("Payload MAC not valid");
		}
		return body;
	}

	private static byte[] tag(byte[] data, int length, byte[] macKey) throws EncryptException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
			mac.update(data, 0, length);
			return mac.doFinal();
		} catch (Exception e) {
			throw new EncryptException(e.getMessage(), e);
		}
	}

	private static byte[] aes(String transformation, int direction, byte[] data, int offset, int length, byte[] key, byte[] iv)
			throws EncryptException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			throw new EncryptException(e.getMessage(), e);
		}
	}
}
