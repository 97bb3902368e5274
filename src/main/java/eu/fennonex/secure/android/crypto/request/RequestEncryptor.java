/*
 * buildRequest draws two random 16-byte keys and a nonce and stores the key pair in the shared
 * KeyFactory under that nonce. It packs the caller's params with the nonce and key alias into a
 * UTF-8 JSON form, encrypts the form with the key pair and passes the keys to the inherited
 * encryptWithPublicKey. decryptPayload fetches the pair by the same transaction hash, so an answer
 * can be decrypted only while the KeyFactory instance that stored its keys is alive. The
 * constructor fills the inherited algorithm fields.
 */
package eu.fennonex.secure.android.crypto.request;

import eu.fennonex.codec.ByteCodec;
import eu.fennonex.crypto.Base64Codec;
import eu.fennonex.codec.EncodedForm;
import eu.fennonex.codec.FormPacker;
import eu.fennonex.util.ParamMap;
import eu.fennonex.secure.encryptor.cipher.BaseRsaEncryptor;
import eu.fennonex.secure.encryptor.exception.EncryptException;
import eu.fennonex.secure.encryptor.keys.KeyFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestEncryptor extends BaseRsaEncryptor { 
	
	private final String hexChars = "0123456789ABCDEF";
	
	public RequestEncryptor()
	{
		// Sets the two algorithm fields declared in BaseRsaEncryptor: SHA-1 with RSA for
		// signatures and RSA with PKCS#1 padding.
		signatureAlgorithm = "SHA1withRSA";
		cipherTransformation = "RSA/ECB/PKCS1Padding";
	}
	
	@Override
	protected InputStream openCertificateStream() throws IOException {
		String encodedCertificate = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUVTVENDQXpHZ0F3SUJBZ0lCQVRBTkJna3Foa2lHOXcwQkFRc0ZBRENCbVRFTE1Ba0dBMVVFQmhNQ1NWUXgKRHpBTkJnTlZCQWdUQmsxcGJHRnViekVQTUEwR0ExVUVCeE1HVFdsc1lXNXZNUll3RkFZRFZRUUtFdzFWYm1sagpjbVZrYVhRZ1UzQmhNUll3RkFZRFZRUUxFdzFWYm1samNtVmthWFFnVTNCaE1SWXdGQVlEVlFRREV3MVZibWxqCmNtVmthWFFnVTNCaE1TQXdIZ1lKS29aSWh2Y05BUWtCRmhGcGJtWnZRSFZ1YVdOeVpXUnBkQzVsZFRBZUZ3MHgKT0RBMU16RXdNREF3TURCYUZ3MHpPREExTXpBeU16VTVOVGxhTUlHWk1Rc3dDUVlEVlFRR0V3SkpWREVQTUEwRwpBMVVFQ0JNR1RXbHNZVzV2TVE4d0RRWURWUVFIRXdaTmFXeGhibTh4RmpBVUJnTlZCQW9URFZWdWFXTnlaV1JwCmRDQlRjR0V4RmpBVUJnTlZCQXNURFZWdWFXTnlaV1JwZENCVGNHRXhGakFVQmdOVkJBTVREVlZ1YVdOeVpXUnAKZENCVGNHRXhJREFlQmdrcWhraUc5dzBCQ1FFV0VXbHVabTlBZFc1cFkzSmxaR2wwTG1WMU1JSUJJakFOQmdrcQpoa2lHOXcwQkFRRUZBQU9DQVE4QU1JSUJDZ0tDQVFFQXV6a2NqeVhTa0VzUGdWaWl2eUxxNW82MVlYalhxbS9HCnZUOXVoVUc5RHlIV3JzNnhPdTBaWDViaklLWUo1VWV4V1pYWmhHRTlkZE9nQ2tOM0lyR0hnRXVibHBjd2hDQU8KNjBzcktSei9DZVJ4MzJNOGF2RWF6cFhrNEdiUXhSb2hQMmZNUU9tYm9kUXdkaEtBNUY3Tkl4c1J6ajRDZGgwTgo0K2xKaDJFVnlCcGhiNjhUM2t1NVRyY2diQXJpY0JXdmRYSEN1YjZBWFVUMk9jRm4xMkMyZEQvUy9UL1A0VURTCmxjcjM0WE9OZ1Fjd3pocm8zQ01Ha1NIRWd0OWlSQTQvaUxBQUFtb3B0ODdqcWVyM2cwUzlTOFB1MGJtZ05aTG8KT0d1cFJIZlBKc3BoM1d2T3IyYWpQaCtzenRUQnAwVXMzdHNYVGErZHlSY3BpWlZ5T005Um93SURBUUFCbzRHWgpNSUdXTUF3R0ExVWRFd0VCL3dRQ01BQXdIUVlEVlIwT0JCWUVGQ2hYazNKeFNJSTB1ZkxKbXlwRTNGeU5yY1A4Ck1COEdBMVVkSXdRWU1CYUFGQ2hYazNKeFNJSTB1ZkxKbXlwRTNGeU5yY1A4TUE0R0ExVWREd0VCL3dRRUF3SUUKOERBUkJnbGdoa2dCaHZoQ0FRRUVCQU1DQmtBd0l3WUpZSVpJQVliNFFnRU5CQllXRkdObGNtWmZabTl5WDFkRgpRbFpKUlZkZlRVSkpNQTBHQ1NxR1NJYjNEUUVCQ3dVQUE0SUJBUUN2NlJBanM5Q3JOQnhkVHRGTmZScnQxQUVXCm9PM1FBMVZ2VTNuWEFjN1lQY2VKeklZazlZYy9OdjJXZkxJUytTeHdrL0JTYmdJdzF6ekcxaWczZGZOb0EwV0kKVlY2TTBwY1RGVnl2TEVZYWVISXNvcGl0Rm81WlZnTnIxRXo5QzhkU3NpbC96Y08vVVppR3AzY1F5YlB3YTl0Zgo5NXpEcE4vVHhFSFRWZlJMQmFjc3FaSlRkTEhaSmVGUkpYQWtaRi9WQ0RuVHdHZENiMzJVWVdDQ3NxQ2RsVHVMCndGdWtxU3phR3pWSVNPVStwVGs4OUJ5SzEyeGdvamgxQktRTk5tNU1Gc3pzSUZnbVMzK3B0U2ZGMS9ITkVTU2wKUmZCcWhsRjdEKzg1WlBsTGlVV0VRSzVaTjhlbU5XNG4rcS9KSC93YTJ5SzUzU09scGx1SEQvMVdCU0J4Ci0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0K";
		// Only the first 2060 characters of the text are decoded; each call returns a new stream
		// over freshly decoded bytes.
		return new ByteArrayInputStream(Base64Codec.decode(encodedCertificate, 0, 2060));
	}
	
	/**
	 * Gives the 40 lower-case hex digits of the SHA-1 of the UTF-8 text; "" comes back only if the
	 * charset name is refused.
	 */
	public static String sha1Hex(String s) {
		try {
			return new String(ByteCodec.convert(s.getBytes(Charset.forName("UTF8"))), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * An unknown hash yields null for both keys, which are passed on unchanged; the pair stays in
	 * KeyFactory after use.
	 */
	public final String decryptPayload(String payload, String signature, String transactionHash) throws EncryptException {
		byte[] encKey = KeyFactory.getInstance().getFirstKey(transactionHash);
		byte[] macKey = KeyFactory.getInstance().getSecondKey(transactionHash);
		return decryptVerified(payload, signature, encKey, macKey);
	}
	
	// Result keys: "c" encrypted payload, "a"/"b" encrypted session keys, "H" encoded payload
	public final Map<String, String> buildRequest(ParamMap paramMap, String keyAlias, 
			boolean withMacKey) throws EncryptException {
		byte[] leftKey = randomBytes();
		byte[] rightKey = randomBytes();
		String transactionHash = generateNonce();
		// Keys are stored before the form is built, so a failure below still leaves the pair
		// stored under the nonce.
		KeyFactory.getInstance().storeKeys(leftKey, rightKey, transactionHash);
		String params;
		byte[] valueofFormToEncodeBytes;
		try
		{
			ParamMap pmh = new ParamMap();
			// "H" hashes the caller's params as they are, before the nonce and alias join them.
			params = sha1Hex(paramMap.toString());			
			// The caller's map is nested whole under "paylIWV", so paramsMap ends with exactly
			// three keys, "paylIWV", "z" and "x", and no caller key can clash with the latter two.
			pmh.put("paylIWV", paramMap);
			HashMap<String, String> paramsMap = toMap(pmh);
			paramsMap.put("z", transactionHash);
			paramsMap.put("x", keyAlias);
			
			EncodedForm valueofFormToEncode = encodeForm(paramsMap);
	
			valueofFormToEncodeBytes = 
					FormPacker.pack(valueofFormToEncode);
		}
		catch(Exception exception)
		{
			// Failures from toMap's getString or from form encoding surface as EncryptException.
			throw new EncryptException(exception);
		}
		String encryptedLeftKey = Base64Codec.encode(encryptWithPublicKey(leftKey));
		String encryptedRightKey = "";
		String payload = "";
		// With withMacKey true, "b" stays empty and the right key goes only into
		// encryptToBase64WithKey; otherwise it is also wrapped by encryptWithPublicKey.
		if (withMacKey) {
			payload = encryptToBase64WithKey(valueofFormToEncodeBytes, leftKey, rightKey);
		} else {
			payload = encryptToBase64(valueofFormToEncodeBytes, leftKey, rightKey);
			encryptedRightKey = Base64Codec.encode(encryptWithPublicKey(rightKey));
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("c", payload);
		map.put("a", encryptedLeftKey);
		map.put("b", encryptedRightKey);
		map.put("H", params);
		return map;
	}
		
	/**
	 * Copies the entries into a fresh ParamMap whose JSON text becomes the form bytes; an entry
	 * that fails to copy is printed and skipped.
	 */
	private static EncodedForm encodeForm(HashMap<String, String> paramsMap)
	{
		ParamMap ph = new ParamMap();
		Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, String> pairs = iterator.next();
			String stringValue = "";
			String key = "";
			try {
				key = pairs.getKey();
				stringValue = pairs.getValue();
				ph.put(key, stringValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		EncodedForm encodedString = null;
		try {
			encodedString = new EncodedForm(ph.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return encodedString;
	}
	
	private static HashMap<String, String> toMap(ParamMap args) throws Exception
	{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for(Iterator iterator = args.keys(); iterator.hasNext();)
		{
			// ParamMap keys are JSON object names, so the cast to String holds.
			String s = (String) iterator.next();
			String vals = args.getString(s);
			hashMap.put(s, vals);
		}
		return hashMap;
	}
	
	/**
	 * Shared by all instances; generateNonce is synchronized so each call sees its own value, and
	 * two calls in one millisecond still hash different texts.
	 */
	private static int counter;
	private static synchronized final String generateNonce()
	{
		String currentTimeString = String.valueOf(System.currentTimeMillis());
		counter++;
		String counterString = String.valueOf(counter);		
			try {
				// Hashes the millisecond time text followed by the counter into 40 hex digits;
				// time text T and counter 3 give the text T followed by "3".
				return new String(ByteCodec.convert(
						(currentTimeString + counterString).
						getBytes(Charset.forName("UTF8"))),"UTF8");
			} catch (UnsupportedEncodingException e) {
			}	
		return "adsgasdg";		
	}
	
	private static final SecureRandom secureRandom = new SecureRandom();
	
	// 16-byte key drawn from a cryptographic random source
	private byte[] randomBytes()
	{
		byte[] key = new byte[16];
		secureRandom.nextBytes(key);
		return key;
	}
	
	public final byte[] digestString(String pincode)
	{
		// The UTF-8 bytes of the pincode are hashed with SHA-1 and cut from 20 bytes to the first
		// 16.
		byte[] pincodeBytes = toUtf8Bytes(pincode);
		return sha1First16(pincodeBytes);
	}
	
	private final byte[] sha1Digest(byte[] bytes)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			return md.digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private final byte[] toUtf8Bytes(String srcString)
	{
		byte[] retVal = null;
		try
		{
			retVal = srcString.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			// Falls back to the platform default charset if UTF-8 is refused.
			retVal = srcString.getBytes();
		}
		return retVal;
	}
	
	private final byte[] sha1First16(byte[] source)
	{
		byte[] sha1 = sha1Digest(source);
		byte[] first16 = new byte[16];
		System.arraycopy(sha1, 0, first16, 0, first16.length);
		
		return first16;
	}
	
}
