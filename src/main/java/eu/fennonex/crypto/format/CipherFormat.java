package eu.fennonex.crypto.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The format byte that leads an encrypted payload: 0 for AES/CBC over the plain text, -1 for
 * AES/CBC over gzip-compressed text, 1 for AES in counter mode.
 */
public class CipherFormat {

	public static final byte PLAIN = 0;
	public static final byte COMPRESSED = -1;
	public static final byte COUNTER = 1;

	public static int detectAlgorithm(byte[] encrypted) {
		return encrypted.length == 0 ? PLAIN : encrypted[0];
	}

	/** Expands gzip-compressed bytes. */
	public static byte[] decode(byte[] compressed) {
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Payload not compressed", e);
		}
	}
}
