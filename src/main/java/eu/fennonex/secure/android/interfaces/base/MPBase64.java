package eu.fennonex.secure.android.interfaces.base;

import eu.fennonex.crypto.Base64Codec;

public class MPBase64 {

	/**
	 * Codifica un array di bytes in una stringa BASE64.
	 * 
	 * @param binaryData
	 *            un array di bytes da codificare.
	 * @return un stringa BASE64 con il risultato della codifica.
	 */
	public static final String encode(final byte[] binaryData) {
		return Base64Codec.encode(binaryData, 0, binaryData.length);
	}


	/**
	 * Decodifica una stringa BASE64 in un array di bytes.
	 * 
	 * @param base64String
	 *            una stringa codificata
	 * @return un array di bytes decodificato
	 */
	public static final byte[] decode(final String base64String) {
		return Base64Codec.decode(base64String, 0, base64String.length());
	}

	

}
