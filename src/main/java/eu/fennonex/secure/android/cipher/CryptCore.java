package eu.fennonex.secure.android.cipher;

import eu.fennonex.crypto.Base64Codec;
import eu.fennonex.secure.encryptor.exception.EncryptException;

public final class CryptCore {

	/**
	 * Metodo principale di decryptazione
	 * 
	 * @param input
	 *            array di bytes da de-criptare
	 * @param codice
	 *            codice con cui de-criptare l'array
	 * 
	 * @return array di bytes decriptato, null se input o codice sono vuoti o se il calcolo della chiave fallisce
	 */
	public static final byte[] decryptBytes(final byte[] input, final String codice) throws EncryptException {
		// controllo se l'input e il codice per de-criptare sono validi,
		// altrimenti li scarto direttamente
		if ((input == null) || (input.length == 0)) {
			return null;
		}
		if ((codice == null) || (codice.length() == 0)) {
			return null;
		}

		// lunghezza totale dell'input
		final int lunghezzaTestoInput = input.length;
		try {
			// 8 bytes : vanno dall'indice 2 fino al 9
			final byte[] salt = new byte[8];
			System.arraycopy(input, 2, salt, 0, 8);

			// 16 bytes : vanno dall'indice 10 al 25
			final byte[] digest = new byte[16];
			System.arraycopy(input, 10, digest, 0, 16);

			final byte[] codeBytes = codice.getBytes("UTF-8");

			// valorizzo l'array che conterrà la chiave calcolata
			final byte[] key = new byte[16];

			// calcolo la chiave a partire dal codice e dai 16 bytes letti,
			// dopodichè la metto nella variabile key
			final int ret = KeyedMac.compute(codeBytes, codeBytes.length, digest, key, key.length);

			// controllo l'esito del calcolo
			if (ret != 0) {
				return null;
			}

			// creo un array di bytes con il risultato deciphered
			final byte[] deciphered = CipherEngine.cipherBytes(
					key,
					salt,
					// array di bytes dell'input criptato
					input,
					// indice dell'input dal quale iniziano i dati criptati
					// (2 + 8 + 16 bytes di intestazione)
					26,
					// lunghezza del testo di input criptato
					lunghezzaTestoInput - 26);

			return deciphered;
		} catch (Exception ex) {
			throw (new EncryptException(ex));
		}
	}

	/**
	 * Decripta una stringa BASE64 con la chiave indicata.
	 * 
	 * @param inputString
	 *            - stringa criptata in BASE64
	 * @param chiave
	 *            - chiave
	 * @return stringa decriptata, vuota se la decriptazione non produce risultato
	 * @throws EncryptException
	 *             in caso di errore di decriptazione o di codifica
	 */
	public static final String decryptString(final String inputString, final String chiave) throws EncryptException {
		final byte[] binaryInput = Base64Codec.decode(inputString);
		final byte[] binaryOutput = decryptBytes(binaryInput, chiave);
		if (binaryOutput == null) {
			return "";
		}
		try {

			return new String(binaryOutput, "UTF-8");

		} catch (Exception e) {
			throw (new EncryptException(e));
		}
	}

	/**
	 * Decripta una stringa con una chiave composta da due parti separate da "@": la seconda parte viene usata per una prima
	 * decodifica, la chiave intera per la decriptazione finale.
	 * 
	 * @param inputString
	 *            - stringa criptata
	 * @param chiave
	 *            - chiave
	 * @return stringa decriptata, vuota se la chiave non ha due parti o la decriptazione non produce risultato
	 * @throws EncryptException
	 *             in caso di errore di decriptazione o di codifica
	 */
	public static final String decryptSplit(final String inputString, final String chiave) throws EncryptException {
		final String frammenti[] = chiave.split("@");
		if (frammenti.length != 2) {
			return "";
		}
		final String chiaveParziale = frammenti[1];
		final String agg = eu.fennonex.crypto.symmetric.SymmetricCodec.decode(inputString, chiaveParziale);
		final byte[] binaryInput = Base64Codec.decode(agg, 0, 0);
		final byte[] binaryOutput = decryptBytes(binaryInput, chiave);
		if (binaryOutput == null) {
			return "";
		}
		try {

			return new String(binaryOutput, "UTF-8");

		} catch (Exception e) {
			throw (new EncryptException(e));
		}
	}
}
