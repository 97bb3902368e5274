/*
 * Handles a text request and returns its result as a serialized ParamMap. Type "E" parses the
 * message and asks a lazily created RequestEncryptor to build request parameters. Type "D" reads
 * the payload, signature and transaction hash from keys a, b and z and decrypts them. Every path
 * fills a three-item list of type, code and message. Only the code and the message become the "rc"
 * and "message" entries of the reply.
 */
package eu.fennonex.secure.android.crypto.api;

import eu.fennonex.secure.android.crypto.request.RequestEncryptor;
import eu.fennonex.secure.encryptor.exception.EncryptException;
import eu.fennonex.util.ParamMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CipherService {
	private static RequestEncryptor engine = null;
	
	private static RequestEncryptor getEngine(){
		if (engine == null){
			engine = new RequestEncryptor();
		}
		return engine;
	}
	
	/**
	 * A null typeRequest throws inside the try block, so it is reported as rc -99 together with
	 * the exception's message.
	 */
	public static String handleRequest(String typeRequest, String message, String keyAlias) {
		List<Object> res = null;
		try {
			if (typeRequest.equalsIgnoreCase("E")) {
				Map<String, String> params = fetchParams(new ParamMap(message), keyAlias, false);
				res = new ArrayList<Object>();
				res.add(typeRequest);
				res.add("0");
				res.add(toParamMap(params));
			} else if (typeRequest.equalsIgnoreCase("D")) {
				ParamMap mapReceived = new ParamMap(message);
				String payload = mapReceived.get("a").toString();
				String signature = mapReceived.get("b").toString();
				String transactionHash = mapReceived.get("z").toString();
				String s = execute(payload, signature, transactionHash);
				res = new ArrayList<Object>();
				res.add(typeRequest);
				res.add("0");
				res.add(s);
			} else {
				res = new ArrayList<Object>();
				res.add("ERR");
				res.add("-91");
				res.add("Type \"" + typeRequest + "\" not allow.");
			}
		} catch (Exception e) {
			res = new ArrayList<Object>();
			res.add("ERR");
			res.add("-99");
			res.add(e.getMessage());
		}
		// If building the reply fails, the raw exception message is returned instead of a ParamMap
		// string.
		ParamMap resPar;
		try {
			resPar = new ParamMap();
			resPar.put("rc", res.get(1));
			resPar.put("message", res.get(2));
		} catch (Exception e) {
			return e.getMessage();
		}
		return resPar.toString();
	}
	
	/**
	 * If any put fails, this returns null and drops the entries already copied.
	 */
	private static ParamMap toParamMap(Map<String, String> hashMap) {
		ParamMap res = new ParamMap();
		for (Map.Entry<String, String> entry: hashMap.entrySet())
		{
			try{
				res.put(entry.getKey(), entry.getValue());
			} catch (Exception e){
				return null;
			}
		}
		return res;
	}
	
	/**
	 * The "E" path in handleRequest always passes false for withMacKey.
	 */
	private static Map<String, String> fetchParams(ParamMap params, String keyAlias, boolean withMacKey) throws EncryptException {
		return getEngine().buildRequest(params, keyAlias, withMacKey);
	}
	
	public static String execute(String payload, String signature, String transactionHash) throws EncryptException {
		return getEngine().decryptPayload(payload, signature, transactionHash);
	}
	
}
