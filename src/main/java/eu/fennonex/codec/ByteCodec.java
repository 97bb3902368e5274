/*
 * The String overload encodes its input as UTF-8, hashes it through the byte overload and reads
 * the ASCII hex bytes back as text; any digest failure becomes an IllegalArgumentException without
 * its cause.
 */
package eu.fennonex.codec;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * SHA-1 digest rendered as 40 lower-case hex characters (as text or as its ASCII bytes).
 */
public class ByteCodec {

	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] convert(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			StringBuilder hex = new StringBuilder(40);
			for (byte b : digest) {
				// High nibble first; masking with 0xF drops the sign, so byte -1 becomes "ff".
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString().getBytes(ASCII);
		} catch (Exception e) {
			throw new IllegalArgumentException("Exception during the generation process.");
		}
	}

	public static String convert(String text) {
		return new String(convert(text.getBytes(UTF8)), ASCII);
	}
}
