package eu.fennonex.secure.android.cipher;

import eu.fennonex.crypto.LegacyCipher;
import eu.fennonex.secure.encryptor.exception.EncryptException;

public class CryptFacade {

	// decripta un messaggio di push, con chiave composta ("parte@parte") se richiesto
	public static final String decryptPush(final String input, final String chiave, final Boolean isBase64SpezzettataRimessaInsieme)
			throws EncryptException {
		if (isBase64SpezzettataRimessaInsieme) {
			return CryptCore.decryptSplit(input, chiave);
		} else {
			return CryptCore.decryptString(input, chiave);
		}
	}

	// cifra il testo con la chiave e la modalita' indicate
	public static final String cryptWithKey(final String plainText, final String key, final String mode) throws EncryptException {
		try {
			return LegacyCipher.crypt(plainText, mode, key, 0);
		} catch (Exception e) {
			throw (new EncryptException(e));
		}
	}


}
