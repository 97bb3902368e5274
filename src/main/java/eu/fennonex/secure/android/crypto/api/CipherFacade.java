package eu.fennonex.secure.android.crypto.api;

import eu.fennonex.secure.android.crypto.core.ActivationCore;
import eu.fennonex.secure.android.crypto.core.CipherCore;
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
		if(isAES) return getEngine().processToStringAlt(text, cipherKey, ivString);
		return getEngine().processToString(text, cipherKey, ivString);
	}
	public static final byte[] processBytes(byte[] text, byte[] cipherKey, byte[] ivString) throws EncryptException{
		return CipherCore.processBytes(text, cipherKey, ivString);
	}
	public static final String processStringWithKeys(String text, String alphas, byte[] cipherKey, byte[] ivString, boolean isAES) throws EncryptException{
		return getEngine().processStringWithKeys(text, alphas, cipherKey, ivString);
	}
	
	public static final String processStringWithKey(String text, byte[] cipherKey, byte[] ivString, boolean isAES) throws EncryptException{
		return getEngine().processStringWithKey(text, cipherKey, ivString);
	}
	public static final byte[] processBytesAlt(byte[] text, byte[] cipherKey, byte[] ivString) throws EncryptException{
		return CipherCore.processBytesAlt(text, cipherKey, ivString); 
	}
	public static final byte[] processSingle(byte[] text) throws EncryptException{
		return getEngine().processSingle(text);
	}
}
