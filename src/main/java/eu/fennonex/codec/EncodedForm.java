package eu.fennonex.codec;

import java.io.UnsupportedEncodingException;

/**
 * Form content held as the bytes of its text in the named charset.
 */
public class EncodedForm {

	private final byte[] content;

	public EncodedForm(String text, String charset) throws UnsupportedEncodingException {
		this.content = text.getBytes(charset);
	}

	byte[] content() {
		return content;
	}
}
