/*
 * Shared static crypto utilities for the two helper subclasses: RSA SHA-256 signing and
 * verification over UTF-8 message bytes, loading RSA keys from bare Base64 DER text through the
 * "BC" provider, generating a random 128-bit AES key, SHA-256 hashing, and uppercase hex encoding
 * and decoding. The key loaders return null on any failure, and the signature methods turn that
 * into a false or empty result through their own catch blocks. The class holds only constants and
 * every method is static, so no instance is needed.
 */
package it.reply.pay.prsdk.helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public abstract class SecurityHelperBase {
    private static final String TAG = "SecurityHelperZero";

    /**
     * Digit table indexed by a nibble value from 0 to 15, so appendHex emits uppercase letters.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Throws only for empty arguments. Any later failure, such as a key that does not load or a
     * signature that is not valid Base64, is caught and reported as false, just like a mismatch.
     */
    static boolean checkMessageSignature(String publicKey, String message, String signature) throws InvalidParameterException {
        if (TextUtils.isEmpty(publicKey)|| TextUtils.isEmpty(message) || TextUtils.isEmpty(signature)) {
            throw new InvalidParameterException();
        }
        try {

            Signature sign = Signature.getInstance("SHA256withRSA");
            // the public key is given as a Base64 String
            sign.initVerify(getPublicKeyByPem(publicKey));
            // Message bytes are taken as UTF-8, so signing and verification see the same bytes
            // whatever the platform charset.
            sign.update(getByteMessageFromString(message));

            return sign.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the Base64 signature, or an empty string when the key cannot be loaded or signing
     * fails; only empty arguments throw.
     */
    static String getMessageSignature(String privateKey, String message) throws InvalidParameterException {
        if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(message)) {
            throw new InvalidParameterException();
        }
        try {

            Signature sign = Signature.getInstance("SHA256withRSA");
            // the private key is given as a Base64 String
            sign.initSign(getPrivateKeyByPem(privateKey));
            sign.update(getByteMessageFromString(message));

            // Base64.DEFAULT wraps long output with line breaks, which the decode in
            // checkMessageSignature accepts.
            byte[] signature = Base64.encode(sign.sign(), Base64.DEFAULT);
            return new String(signature);
        } catch (Exception e) {
            return "";
        }
    }


    private static byte[] getPemByteFromString(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    private static byte[] getByteMessageFromString(String string) {
        return string.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Despite the name, expects the bare Base64 of an X.509 public key encoding, without PEM
     * header lines. Returns null if the provider lookup, the decoding or the parsing fails.
     */
    static PublicKey getPublicKeyByPem(String pemKey) {
        PublicKey pk = null;
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
            pk = factory.generatePublic(new X509EncodedKeySpec(
                    getPemByteFromString(pemKey)));
        } catch (Exception e) {
            return null;
        }
        return pk;
    }

    /**
     * Same contract as getPublicKeyByPem, but the decoded bytes must be a PKCS#8 private key
     * encoding.
     */
    static PrivateKey getPrivateKeyByPem(String pemKey) {
        PrivateKey pk = null;
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
            pk = factory.generatePrivate(new PKCS8EncodedKeySpec(
                    getPemByteFromString(pemKey)));
        } catch (Exception e) {
            return null;
        }
        return pk;
    }

    /**
     * Creates a fresh random 128-bit (16-byte) key on each call; encryptMessage uses it as a
     * one-time content key.
     */
    static SecretKey generateSymmetricKey() throws NoSuchAlgorithmException {
        // generate the symmetric AES key
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return generator.generateKey();
    }

    /**
     * Converts a hex String into the corresponding byte[]
     */
    static byte[] toByte(String s) {
        // An odd-length input drops its last character, e.g. "0aFF1" yields two bytes, 0x0A and
        // 0xFF. A non-hex pair throws NumberFormatException.
        int len = s.length() / 2;
        byte[] r = new byte[len];

        for (int i = 0; i < len; i++) {
            // Integer.valueOf parses each pair as a value from 0 to 255, and byteValue wraps it
            // into a signed byte, so "FF" becomes -1.
            r[i] = Integer.valueOf(s.substring(i * 2, 2 + (i * 2)), 16).byteValue();
        }

        return r;
    }

    /**
     * Encodes a String into Hex
     */
    public static String toHex(String str) {
        // Uses the platform default charset, unlike hash, which fixes UTF-8.
        return toHex(str.getBytes());
    }


    /**
     * Encodes a byte array into a hexadecimal string
     */
    static String toHex(byte[] buf) {
        // A null array gives an empty string instead of an exception.
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);

        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }

        return result.toString();
    }

    static String hash(String str) {
        String hash = "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, so the result is 64 uppercase hex characters.
            final byte[] hashByte = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            hash = toHex(hashByte);
        } catch (NoSuchAlgorithmException e) {
        }

        // Stays empty only if SHA-256 is unavailable.
        return hash;
    }

    /**
     * Converts a byte into the corresponding 2-char hex format
     */
    private static void appendHex(StringBuffer sb, byte b) {
        // Shifting a negative byte sign-extends it, so the mask keeps just the high nibble: for b
        // = -1 (0xFF), b >> 4 is -1 and & 0x0f gives 15, which produces "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
