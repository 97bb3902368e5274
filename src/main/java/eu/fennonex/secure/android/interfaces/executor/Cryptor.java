package eu.fennonex.secure.android.interfaces.executor;

import eu.fennonex.crypto.caching.CachingCipher;
import eu.fennonex.secure.android.crypto.api.CipherService;

// espone la cifratura del payload e la cifratura di caching
public class Cryptor {

	/**
	 * @see CipherService#handleRequest(String, String, String)
	 * @param typeRequest
	 *            "E" cifra i parametri in una richiesta, "D" decifra una risposta
	 * @param message
	 *            i parametri o la risposta, in JSON
	 * @param keyAlias
	 *            alias della chiave messo nella richiesta
	 * @return la stringa elaborata
	 */
	public final static String sPayl(final String typeRequest, final String message, final String keyAlias) {
		return CipherService.handleRequest(typeRequest, message, keyAlias);
	}

	/**
	 * @see CachingCipher#encrypt(String)
	 * @param in
	 *            una stringa di testo leggibile
	 * @return una stringa caching-encrypted
	 */
	public final static String cachingEncrypt(final String in) {
		return CachingCipher.encrypt(in);
	}

	/**
	 * @see CachingCipher#decrypt(String)
	 * @param in
	 *            una stringa caching-encrypted
	 * @return la stringa decriptata
	 */
	public final static String cachingDecrypt(final String in) {
		return CachingCipher.decrypt(in);
	}		

	
}
