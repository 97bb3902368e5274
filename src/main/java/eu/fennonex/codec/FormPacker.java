package eu.fennonex.codec;

/**
 * Packs a form into the bytes that get encrypted.
 */
public class FormPacker {

	public static byte[] pack(EncodedForm form) {
		return form.content().clone();
	}
}
