package eu.fennonex.codec;

import eu.fennonex.secure.digest.DigestUtil;

/**
 * One-way transform of an identifier: its SHA-256 as upper-case hex.
 */
public class StringTransform {

	public static String transform(String text) {
		try {
			return DigestUtil.sha256Hex(text);
		} catch (Exception e) {
			throw new IllegalArgumentException("Exception during the generation process.");
		}
	}
}
