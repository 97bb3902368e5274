package eu.fennonex.secure.android.interfaces.executor;

import eu.fennonex.crypto.caching.CachingCipher;
import eu.fennonex.secure.android.crypto.api.CipherService;

// espone la cifratura del payload e la cifratura di caching
public class Cryptor {

	/**
	 * @see CipherService#handleRequest(String, String, String)
	 * @param chiave
	 *            chiave
	 * @param alfabeto
	 *            secondo parametro dell'elaborazione
	 * @param testo
	 *            testo da elaborare
	 * @return la stringa elaborata
	 */
	public final static String sPayl(final String chiave, final String alfabeto, final String testo) {
		return CipherService.handleRequest(chiave, alfabeto, testo);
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
