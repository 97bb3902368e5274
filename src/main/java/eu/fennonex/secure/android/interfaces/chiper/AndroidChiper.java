package eu.fennonex.secure.android.interfaces.chiper;

import eu.fennonex.secure.android.crypto.request.ActivationCore;
import eu.fennonex.secure.android.crypto.api.CipherFacade;
import eu.fennonex.secure.android.cipher.CryptFacade;
import eu.fennonex.secure.encryptor.exception.EncryptException;

public class AndroidChiper {
	
	
	
	//encrypt
	public final static String encrypt(final byte[] inputText, final byte[] key, final byte[] iv, final boolean doEncrypt)
			throws EncryptException {

		return CipherFacade.encrypt(inputText, key, iv, doEncrypt);
	}
	 
	/**
	 * encryptInternal: crea un array di bytes dal criptaggio
	 * 
	 * @see CipherFacade#encryptBytes(byte[], byte[], byte[])
	 * 
	 * @param inputText
	 *            array di bytes da criptare
	 * @param key
	 *            chiave di criptazione
	 * @param iv
	 *            vettore di inizializzazione
	 * @return un array di bytes criptato in base alla chiave key.
	 */
	public final static byte[] encryptInternal(final byte[] inputText, final byte[] key, final byte[] iv) throws EncryptException {
		return CipherFacade.encryptBytes(inputText, key, iv);
	}

	//decrypt
	/**
	 * decrypt: decripta una stringa
	 * 
	 * @param inputText
	 *            stringa in ingresso criptata
	 * @param base64InKey
	 *            chiave di decriptazione
	 * @param key
	 *            chiave
	 * @param iv
	 *            vettore di inizializzazione
	 * @param doDecrypt
	 *            flag passato all'implementazione
	 * @return inputText decriptato
	 * 
	 * @see CipherFacade#decryptVerified(String, String, byte[], byte[], boolean)
	 */
	public final static String decrypt(final String inputText, final String base64InKey, final byte[] key, final byte[] iv, final boolean doDecrypt)
			throws EncryptException {

		return CipherFacade.decryptVerified(inputText, base64InKey, key, iv, doDecrypt);
	}

	
	/**
	 * decrypt: decripta una stringa con chiave e vettore di inizializzazione.
	 * 
	 * @param inputText
	 *            stringa in ingresso criptata
	 * @param key
	 *            chiave
	 * @param iv
	 *            vettore di inizializzazione
	 * @param doDecrypt
	 *            flag passato all'implementazione
	 * @return una stringa di testo decriptata
	 * 
	 * @see CipherFacade#decrypt(String, byte[], byte[], boolean)
	 */
	public final static String decrypt(final String inputText, final byte[] key, final byte[] iv, final boolean doDecrypt)
			throws EncryptException {
		return CipherFacade.decrypt(inputText, key, iv, doDecrypt);
	}

	/**
	 * decryptInternal: crea un array di bytes da una decryptazione interna
	 * 
	 * @see CipherFacade#decryptBytes(byte[], byte[], byte[])
	 * 
	 * @param inputText
	 *            array di bytes da decriptare
	 * @param key
	 *            chiave di decriptazione
	 * @param iv
	 *            vettore di inizializzazione
	 * @return un array di bytes decriptato in base alla chiave key.
	 */
	public final static byte[] decryptInternal(final byte[] inputText, final byte[] key, final byte[] iv) throws EncryptException {
		return CipherFacade.decryptBytes(inputText, key, iv);
	}

	
	//encrypRSA
	/**
	 * encryptRSA: crea un array di bytes da un criptaggio RSA sul parametro input
	 * 
	 * @see CipherFacade#encryptRsa(byte[])
	 * 
	 * @param input
	 *            array di bytes da criptare
	 * @return un array di bytes criptato
	 */
	public final static byte[] encryptRSA(final byte[] input) throws EncryptException {
		return CipherFacade.encryptRsa(input);
	}

	/**
	 * genAct: crea la stringa di attivazione
	 * 
	 * @see ActivationCore#buildIdentifier(String, String, String)
	 * 
	 * @param serial
	 * @param uuid
	 * @param buf
	 * @return la stringa di attivazione
	 * 
	 */
	public final static String genAct(final String serial, final String uuid, final String buf) throws EncryptException {
		return ActivationCore.buildIdentifier(serial, uuid, buf);
	}

	
	//criptaggio di push
	public final static String decryptPush(final String inputText, final String key, final Boolean is64)
			throws EncryptException {
		return CryptFacade.decryptPush(inputText, key, is64);
	}

	public final static String crypt(final String plainText, final String key, final String mode) throws EncryptException {
		return CryptFacade.cryptWithKey(plainText, key, mode);
	}
	
	

	
}
