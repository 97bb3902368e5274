/*
 * Wraps encryption, decryption, RSA wrapping, activation, SHA-1, payload building and cache
 * helpers from AndroidChiper, AlgCli and Cryptor behind protected methods, and computes its own
 * digests with MessageDigest. The class keeps no instance state, so callers create a fresh
 * instance per call. hashString turns text into bytes with toBytes, digests them and renders each
 * byte as two characters; hashBytes uses the same digest but keeps only its first 16 bytes. Some
 * wrappers return null when the underlying call throws, while others let EncryptException
 * propagate.
 */
package com.talvarix.crypto;

import static com.talvarix.der.SimpleStringDecoder.decode;

import eu.fennonex.secure.android.interfaces.base.AlgCli;
import eu.fennonex.secure.android.interfaces.chiper.AndroidChiper;
import eu.fennonex.secure.android.interfaces.executor.Cryptor;
import eu.fennonex.secure.encryptor.exception.EncryptException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class CryptoHelper {

    /**
     * Charset name used by toBytes when turning text into bytes before hashing.
     */
    public static final String CHARSET = decode("653C0B547F");

    /**
     * Any exception from the cipher is swallowed, so the result is null on failure rather than an
     * exception.
     */
    protected String encryptToString(byte[] input, byte[] encryptionKey, byte[] macKey) {
        String encrypted = null;
        try {
            encrypted = AndroidChiper.encrypt(input, encryptionKey, macKey, false);
        }
        catch(Exception ex) {
        }
        return encrypted;
    }

    /**
     * Failures propagate as EncryptException, unlike encryptToString.
     */
    protected String decryptToString(String encrypted, String iv, byte[] encryptionKey, byte[] macKey) throws EncryptException {
        return AndroidChiper.decrypt(encrypted, encryptionKey, macKey, false);
    }

    protected byte[] encryptBytes(byte[] input, byte[] encryptionKey, byte[] macKey) throws EncryptException {
        return AndroidChiper.encryptInternal(input, encryptionKey, macKey);
    }

    /**
     * No key is passed in; on any exception the result is null.
     */
    protected byte[] encryptRsa(byte[] data){
        byte[] encrypted = null;
        try {
            encrypted = AndroidChiper.encryptRSA(data);
        } catch (Exception e) {
        }
        return encrypted;
    }

    protected byte[] decryptBytes(byte[] encrypted, byte[] encryptionKey, byte[] macKey) throws EncryptException {
        return AndroidChiper.decryptInternal(encrypted, encryptionKey, macKey);
    }



    protected String generateActivation(String input, String fingerPrint, String cryptoType) throws EncryptException {
        return AndroidChiper.genAct(input,fingerPrint,cryptoType);
    }


    /**
     * Chain is toBytes, then digest, then bytesToString, so the text is twice the digest length.
     * It is null if the digest algorithm is unavailable.
     */
    protected String hashString(final String input) {
        return digestToString(toBytes(input));
    }

    /**
     * Gives the first 16 digest bytes, which PayloadCrypto uses as a fresh key.
     */
    protected byte[] hashBytes(final String input) {
        return firstBlock(toBytes(input));
    }
    protected String sha1String(final String input) {

        return AlgCli.SHA1S(input);
    }
    protected String sha1Dated(final String input) {

        return AlgCli.SHA1_Dtm(input);
    }
    protected byte[] sha1Bytes(String password) {
        return AlgCli.SHA1B(password);
    }



    protected String buildPayload(final String json, String endpoint, final String presenter) {

        return Cryptor.sPayl(json,endpoint,presenter);
    }
    protected String cacheEncrypt(final String json) {
        return Cryptor.cachingEncrypt(json);
    }

    protected String cacheDecrypt(final String json) {
        return Cryptor.cachingDecrypt(json);
    }

    private String digestToString(final byte[] bytesToHash) {
        return bytesToString(digest(bytesToHash));
    }

    /**
     * Returns null instead of throwing when the named algorithm is not available, and callers must
     * handle that null.
     */
    private byte[] digest(final byte[] bytesToHash) {
        byte[] digested = null;
        try {
            MessageDigest digester = MessageDigest.getInstance(decode("63200C48"));
            digested = digester.digest(bytesToHash);
        }
        catch(NoSuchAlgorithmException e) {
        }
        return digested;
    }

    // Maps each half-byte to a character of the lookup string
    private String bytesToString(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Each byte yields exactly two characters, so the capacity is exact.
        final StringBuilder builder = new StringBuilder(2 * bytes.length);
        final String symbols = decode("00597F4A7305035F6875720276770176");
        for (final byte aByte : bytes) {
            // Masking before the shift drops sign bits. For example, byte -89 (0xA7) widens to
            // 0xFFFFFFA7, the mask gives 0xA0 and the shift gives index 10, while the low nibble
            // gives index 7.
            final int value = aByte & 0xF0;
            final int delta = value >> 4;
            builder.append(symbols.charAt(delta));
            builder.append(symbols.charAt(aByte & 0x0F));
        }
        return builder.toString();
    }

    /**
     * Falls back to the platform default charset if CHARSET is unsupported, so the result never
     * depends on an exception reaching the caller.
     */
    private byte[] toBytes(final String inString) {
        byte[] bytes;
        try {
            bytes = inString.getBytes(CHARSET);
        }
        catch (UnsupportedEncodingException e) {
            bytes = inString.getBytes();
        }
        return bytes;
    }

    /**
     * Assumes the digest is at least 16 bytes; a null digest makes arraycopy throw
     * NullPointerException.
     */
    private byte[] firstBlock(final byte[] payload) {
        final byte[] digested = digest(payload);
        final byte[] truncated = new byte[16];
        System.arraycopy(digested, 0, truncated, 0, truncated.length);
        return truncated;
    }
}
