/*
 * Exposes static encrypt and decrypt calls. Text and RSA operations go to one ActivationCore,
 * which is created on first use and then reused; the byte-array variants call CipherCore
 * statically without it.
 */
package eu.fennonex.secure.android.crypto.api;

import eu.fennonex.secure.android.crypto.request.ActivationCore;
import eu.fennonex.secure.android.crypto.request.CipherCore;
import eu.fennonex.secure.encryptor.exception.EncryptException;

public class CipherFacade{
	private static ActivationCore engine = null;

	private static ActivationCore getEngine(){
		if (engine == null){
			engine = new ActivationCore();
		}
		return engine;
	}
	/**
	 * withMacKey chooses between the two Base64 encryptors, and both of them receive macKey.
	 */
	public static final String encrypt(byte[] text, byte[] encKey, byte[] macKey, boolean withMacKey) throws EncryptException{
		if(withMacKey) return getEngine().encryptToBase64WithKey(text, encKey, macKey);
		return getEngine().encryptToBase64(text, encKey, macKey);
	}
	public static final byte[] encryptBytes(byte[] text, byte[] key, byte[] iv) throws EncryptException{
		return CipherCore.encrypt(text, key, iv);
	}
	/**
	 * The signature is passed along so that the engine can check it against the text.
	 */
	public static final String decryptVerified(String text, String signature, byte[] encKey, byte[] macKey, boolean isAES) throws EncryptException{
		return getEngine().decryptVerified(text, signature, encKey, macKey);
	}
	
	/**
	 * Unlike decryptVerified, this path takes no signature and calls the engine's unverified
	 * decryption.
	 */
	public static final String decrypt(String text, byte[] encKey, byte[] macKey, boolean isAES) throws EncryptException{
		return getEngine().decryptUnverified(text, encKey, macKey);
	}
	public static final byte[] decryptBytes(byte[] text, byte[] key, byte[] iv) throws EncryptException{
		return CipherCore.decrypt(text, key, iv); 
	}
	/**
	 * Uses only the engine's public key, so no key arguments are needed.
	 */
	public static final byte[] encryptRsa(byte[] text) throws EncryptException{
		return getEngine().encryptWithPublicKey(text);
	}
}
