/*
 * Provides the same hybrid RSA plus AES message envelope as SecurityHelperOne, and the same
 * hex-based password encryption. The difference is that the password becomes an AES key through
 * InsecureSHA1PRNGKeyDerivator, asking for 32 bytes. An envelope from encryptMessage is the
 * RSA-encrypted AES key followed by the AES ciphertext, Base64 encoded, and decryptMessage
 * reverses that layout. Only decrypt is public; the other entry points are package-private.
 */
package it.reply.pay.prsdk.helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security Helper class
 */

public class SecurityHelperZero extends SecurityHelperBase {

    private static String TAG = "SecurityHelperZero";


    /**
     * Output is uppercase hex of the ciphertext. Because the key derivation differs, this class's
     * decrypt must read it, not SecurityHelperOne's.
     */
    static String encrypt(byte[] password, String input) throws Exception {
        byte[] bytes = encrypt(getRawKey(password), input.getBytes());
        return toHex(bytes);
    }

    /**
     * Public entry point: the hex input is turned back into bytes with toByte, decrypted with the
     * derived key and read in the platform charset.
     */
    public static String decrypt(byte[] password, String input) throws Exception {
        byte[] bytes = decrypt(getRawKey(password), toByte(input));
        return new String(bytes);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec secure = new SecretKeySpec(raw, "AES");
        // Uses the provider's default "AES" transformation, matching encrypt below.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secure);
        return cipher.doFinal(encrypted);
    }

    private static byte[] getRawKey(byte[] password) {
        // Both encrypt and decrypt obtain their key through this call, requesting 32 bytes from
        // the derivator.
        return InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(password, 32);
    }


    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    /**
     * Decrypt a String message with an asymmetric encryption
     */
    static String decryptMessage(String privateKey, String message)
            throws InvalidParameterException {
        // Empty arguments throw; after that, any failure returns an empty string.
        if (TextUtils.isEmpty(privateKey)|| TextUtils.isEmpty(message)) {
            throw new InvalidParameterException();
        }
        try {
            byte[] input = Base64.decode(message, Base64.DEFAULT);
            // Thrown inside the try, so it ends as an empty result, not an exception.
            if(input.length<255){
                throw new InvalidParameterException();
            }
            // first 256 bytes: RSA-encrypted AES key, rest: AES-encrypted payload
            byte[] encryptedKey = Arrays.copyOfRange(input,0,256);
            // Everything after the 256-byte RSA block, a size that suits 2048-bit keys, is the AES
            // payload.
            byte[] encryptedPayload = Arrays.copyOfRange(input,256,input.length);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKeyByPem(privateKey));

            byte[] decEnc = cipher.doFinal(encryptedKey);
            // The decrypted RSA block is used directly as the AES key bytes.
            byte[] decodedJson = decrypt(decEnc,encryptedPayload);
            return new String(decodedJson);
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Encrypt a String message with an asymmetric encryption
     */
    static String encryptMessage(String publicKey, String message)
            throws InvalidParameterException {
        if (TextUtils.isEmpty(publicKey)|| TextUtils.isEmpty(message)) {
            throw new InvalidParameterException();
        }
        try {
            // Takes a fresh 16-byte key from generateSymmetricKey, so the output differs on every
            // call.
            SecretKey skey = generateSymmetricKey();
            byte[] encryptedData = encrypt(skey.getEncoded(),message.getBytes());
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKeyByPem(publicKey));

            // Only the 16-byte AES key goes through RSA; the message itself never does, so its
            // length is not limited by the RSA block size.
            byte[] encKey = cipher.doFinal(skey.getEncoded());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
            outputStream.write(encKey);
            outputStream.write(encryptedData);

            // Base64.DEFAULT output may contain line breaks, which the decode in decryptMessage
            // accepts.
            return new String(Base64.encode(outputStream.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {

        }

        return "";
    }
}
