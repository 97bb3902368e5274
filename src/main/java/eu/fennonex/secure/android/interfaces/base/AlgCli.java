package eu.fennonex.secure.android.interfaces.base;

import eu.fennonex.secure.android.codec.HashUtil;

/**
 * The Class AlgCli. entry point pubbliche per gli algoritmi di hash
 */
public class AlgCli {
	
	
	/**
	 * SHA1 su una stringa
	 * 
	 * @param plainText testo di cui calcolare l'hash
	 * @return l'hash in forma di stringa
	 */
	public final static String SHA1S(final String plainText) {
		return HashUtil.sha1String(plainText);
	}

	// SHA-1 usato dal token DTM
	public final static String SHA1_Dtm(final String in) {
		return HashUtil.sha1Dtm(in);
	}

	// SHA-1 di una stringa in forma di array di bytes
	public final static byte[] SHA1B(final String x) {
		return HashUtil.sha1Bytes(x);
	}

	// SHA-1
	public final static byte[] cryptoSHA1(final byte[] x) {
		return HashUtil.sha1(x);
	}

	// offuscamento del testo
	public final static String obf(final String x) {
		return HashUtil.obfuscate(x);
	}
	
	


}
