package eu.fennonex.secure.encryptor.keys;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the two session keys of each request, by the transaction hash that names the request,
 * so that the answer to that request can be decrypted.
 */
public class KeyFactory {

	private static KeyFactory instance;

	private final Map<String, byte[][]> keys = new HashMap<String, byte[][]>();

	public static synchronized KeyFactory getInstance() {
		if (instance == null) {
			instance = new KeyFactory();
		}
		return instance;
	}

	public synchronized void storeKeys(byte[] firstKey, byte[] secondKey, String transactionHash) {
		keys.put(transactionHash, new byte[][] { firstKey, secondKey });
	}

	public synchronized byte[] getFirstKey(String transactionHash) {
		byte[][] pair = keys.get(transactionHash);
		return pair == null ? null : pair[0];
	}

	public synchronized byte[] getSecondKey(String transactionHash) {
		byte[][] pair = keys.get(transactionHash);
		return pair == null ? null : pair[1];
	}
}
