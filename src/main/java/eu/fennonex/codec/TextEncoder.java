package eu.fennonex.codec;

import eu.fennonex.crypto.Base64Codec;

import java.nio.charset.Charset;

/**
 * Wraps text for transport: its UTF-8 bytes as Base64.
 */
public class TextEncoder {

	public static String encode(String text) {
		return Base64Codec.encode(text.getBytes(Charset.forName("UTF-8")));
	}
}
