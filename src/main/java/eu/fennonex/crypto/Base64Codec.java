package eu.fennonex.crypto;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 (RFC 4648) coding of byte arrays; decoding skips line breaks.
 */
public class Base64Codec {

	private static final Charset ASCII = Charset.forName("US-ASCII");

	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return new String(Base64.getEncoder().encode(part), ASCII);
	}

	public static byte[] decode(String text) {
		return decode(text, 0, text.length());
	}

	/** Decodes the length characters of text that start at offset. */
	public static byte[] decode(String text, int offset, int length) {
		return Base64.getMimeDecoder().decode(text.substring(offset, offset + length).getBytes(ASCII));
	}
}
