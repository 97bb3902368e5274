package eu.fennonex.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish with PKCS#5 padding. The mode is 1 for ECB and 2 for CBC; in CBC the first 8 bytes
 * of iv (one block) are the initialisation vector.
 */
public class BlowfishCipher {

	public static final int ECB = 1;
	public static final int CBC = 2;

	private static final int BLOCK = 8;

	public byte[] encrypt(byte[] data, byte[] key, int mode, byte[] iv) {
		return run(Cipher.ENCRYPT_MODE, data, key, mode, iv);
	}

	public byte[] decrypt(byte[] data, byte[] key, int mode, byte[] iv) {
		return run(Cipher.DECRYPT_MODE, data, key, mode, iv);
	}

	/** Decrypts data, as {@link #decrypt(byte[], byte[], int, byte[])}. */
	public byte[] process(byte[] data, byte[] key, int mode, byte[] iv) {
		return decrypt(data, key, mode, iv);
	}

	private byte[] run(int direction, byte[] data, byte[] key, int mode, byte[] iv) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "Blowfish");
			Cipher cipher;
			if (mode == ECB) {
				cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
				cipher.init(direction, spec);
			} else {
				byte[] block = new byte[BLOCK];
				System.arraycopy(iv, 0, block, 0, BLOCK);
				cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
				cipher.init(direction, spec, new IvParameterSpec(block));
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("Blowfish " + e.getMessage(), e);
		}
	}
}
