package eu.fennonex.secure.encryptor.cipher;

import eu.fennonex.crypto.PayloadCipher;
import eu.fennonex.crypto.format.CipherFormat;
import eu.fennonex.crypto.Base64Codec;
import eu.fennonex.crypto.LegacyCipher;
import eu.fennonex.secure.encryptor.exception.EncryptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * Crypt engine.
 * 
 */
public abstract class BaseRsaEncryptor
{
	protected static String signatureAlgorithm = "SHA1withRSA";
	protected static String cipherTransformation = "RSA/ECB/PKCS1Padding";

	private PublicKey publicKey;	
	protected final String hexDigits = "0123456789ABCDEF";
	

	protected abstract InputStream openCertificateStream() throws IOException;
	
	
	/**
	 * Encrypt with all the keys given. It converts the plain text in a byte
	 * array, encrypting them and then returns the bytes of the encrypted text
	 * as string using the {@link Base64Codec#encode(byte[])} method.
	 * 
	 * @param plainText
	 * @param encKey
	 * @param macKey
	 * @return The encrypted payload as base64 encoded string.
	 */
	public String encryptToBase64(final byte[] plainText, final byte[] encKey, final byte[] macKey) throws EncryptException
	{		
		final byte[] resultBytes = PayloadCipher.encrypt(plainText, encKey, macKey);
		return Base64Codec.encode(resultBytes);
	}
	
	/**
	 * Encrypt with the encKey and the macKey, prefixing the encrypted
	 * payload with the macKey processed by {@link LegacyCipher}.
	 * 
	 * @param plainText
	 * @param encKey
	 * @param macKey The MAC key, also put encrypted in front of the payload.
	 * @return The encrypted payload as base64 encoded string.
	 */
	public String encryptToBase64WithKey(final byte[] plainText, final byte[] encKey, final byte[] macKey) throws EncryptException
	{
		final byte[] resultBytes = PayloadCipher.encrypt(plainText, encKey, macKey);		
		final byte[] result = concatBytes(resultBytes, LegacyCipher.encrypt(macKey));
		return Base64Codec.encode(result);
	}
			
	/**
	 * Concatenation of byte arrays.
	 * 
	 * @param first
	 * @param secnd
	 * @return secnd followed by first.
	 */
	private final byte[] concatBytes(final byte[] first, final byte[] secnd)
	{
		final int ln1 = secnd.length;
		final int ln2 = first.length;
		final byte[] rslt = new byte[ln1 + ln2];

		System.arraycopy(secnd, 0, rslt, 0, ln1);
		System.arraycopy(first, 0, rslt, ln1, ln2);

		return rslt;
	}
	
	/**
	 * @param signedBytes
	 * @param signature
	 * @return true if the signature of signedBytes is valid
	 */
	private final boolean verifySignature(final byte[] signedBytes, final byte[] signature)
	{
		boolean result = false;

		try {
			Signature s = Signature.getInstance(signatureAlgorithm);
			s.initVerify(loadPublicKey(this.openCertificateStream()));
			s.update(signedBytes);
			result = s.verify(signature);
			
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}	
	
	/**
	 * Load and cache the public key of the X.509 certificate read from the stream.
	 * 
	 * @param inputStream
	 * @return the public key
	 * @throws Exception
	 */
	private final PublicKey loadPublicKey(final InputStream inputStream)
	throws Exception
	{
		if (publicKey == null) {
			final Certificate certificate = CertificateFactory
					.getInstance("X.509").generateCertificate(inputStream);
			
			publicKey = certificate.getPublicKey();
		}

		return publicKey;
	}

	/**
	 * Decrypt the string message after verifying its signature.
	 * 
	 * @param message
	 * @param signature
	 * @param encKey
	 * @param macKey
	 * @return the plain text
	 */
	public String decryptVerified(String message, String signature,
			final byte[] encKey, final byte[] macKey)
	throws EncryptException
	{
		final byte[] encrypted = Base64Codec.decode(message);
		final byte[] rawSignature = Base64Codec.decode(signature);

		final boolean signatureOk = verifySignature(encrypted, rawSignature);
		if (!signatureOk) {
			throw new EncryptException("Signature not valid!");
		}

		String plainText = "";
		final int cipherAlgorithm = CipherFormat.detectAlgorithm(encrypted);
		if (cipherAlgorithm == CipherFormat.PLAIN) {
			plainText = bytesToUtf8String(PayloadCipher.decrypt(encrypted, encKey,
					macKey, 4));
			
		} else if (cipherAlgorithm == CipherFormat.COMPRESSED) {
			plainText = bytesToUtf8String(CipherFormat.decode((PayloadCipher.decrypt(encrypted,
					encKey, macKey, 4))));
			
		} else {
			plainText = bytesToUtf8String(PayloadCipher.decryptAlternate(
					encrypted, encKey, macKey));
		}			

		return plainText;
	}

	/**
	 * Decrypt the string message without verifying a signature.
	 * 
	 * @param message
	 * @param encKey
	 * @param macKey
	 * @return the plain text
	 */
	public String decryptUnverified(String message, final byte[] encKey,
			final byte[] macKey) throws EncryptException
	{
		String plainText = "";

		final byte[] encrypted = Base64Codec.decode(message);
		final int cipherAlgorithm = CipherFormat.detectAlgorithm(encrypted);
		if (cipherAlgorithm == CipherFormat.PLAIN) {
			plainText = bytesToUtf8String(PayloadCipher.decrypt(encrypted, encKey,
					macKey, 4));

		} else if (cipherAlgorithm == CipherFormat.COMPRESSED) {
			final byte[] plain = CipherFormat.decode(PayloadCipher.decrypt(
					encrypted, encKey, macKey, 4));					
			plainText = bytesToUtf8String(plain);

		} else {
			final byte[] plain = PayloadCipher.decryptAlternate(encrypted, encKey,
					macKey);
			plainText = bytesToUtf8String(plain);
		}

		return plainText;
	}

	private final String bytesToUtf8String(final byte[] plain)
	{
		String plainText = null;

		try {
			plainText = new String(plain, "UTF-8");
		}
		catch (UnsupportedEncodingException uee) {
			plainText = new String(plain);
		}

		return plainText;
	}
	
	/**
	 * Encrypt with the public key of the certificate.
	 * 
	 * @param plaintext
	 * @return the encrypted bytes
	 */
	public final byte[] encryptWithPublicKey(final byte[] plaintext) 
	throws EncryptException
	{
		final byte[] result;

		try {
			final PublicKey pubKey = loadPublicKey(this.openCertificateStream());
			final Cipher cipher = Cipher.getInstance(cipherTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			result = cipher.doFinal(plaintext);
		}
		catch (Exception e) {
			throw new EncryptException(e.getMessage(), e);
		}
	
		return result;
	}
}
