package eu.fennonex.crypto.symmetric;

import eu.fennonex.crypto.Base64Codec;

import java.nio.charset.Charset;

/**
 * First stage of a split push message: the Base64 input XOR-ed with the repeated partial key
 * gives back the inner Base64 text.
 */
public class SymmetricCodec {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String decode(String input, String key) {
		byte[] data = Base64Codec.decode(input);
		byte[] k = key.getBytes(UTF8);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= k[i % k.length];
		}
		return new String(data, UTF8);
	}
}
