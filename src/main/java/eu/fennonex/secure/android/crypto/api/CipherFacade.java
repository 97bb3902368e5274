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
	public static final String processToString(byte[] text, byte[] cipherKey, byte[] ivString, boolean isAES) throws EncryptException{
		if(isAES) return getEngine().encryptToBase64WithKey(text, cipherKey, ivString);
		return getEngine().encryptToBase64(text, cipherKey, ivString);
	}
	public static final byte[] processBytes(byte[] text, byte[] cipherKey, byte[] ivString) throws EncryptException{
		return CipherCore.encrypt(text, cipherKey, ivString);
	}
	public static final String processStringWithKeys(String text, String alphas, byte[] cipherKey, byte[] ivString, boolean isAES) throws EncryptException{
		return getEngine().decryptVerified(text, alphas, cipherKey, ivString);
	}
	
	public static final String processStringWithKey(String text, byte[] cipherKey, byte[] ivString, boolean isAES) throws EncryptException{
		return getEngine().decryptUnverified(text, cipherKey, ivString);
	}
	public static final byte[] processBytesAlt(byte[] text, byte[] cipherKey, byte[] ivString) throws EncryptException{
		return CipherCore.decrypt(text, cipherKey, ivString); 
	}
	public static final byte[] processSingle(byte[] text) throws EncryptException{
		return getEngine().encryptWithPublicKey(text);
	}
}
