/*
 * Every session method looks up the encryption and MAC keys in SessionKeyStore by session id
 * before calling CryptoHelper. encryptForm serialises a map to JSON bytes first, and the
 * getXxxKeyBase64 methods RSA-wrap a stored key and Base64-encode it for transport. The byte-array
 * methods take keys directly and skip the store. newRandomKey is what
 * SessionKeyStore.createSession calls to fill a new session, so a session id must come from
 * createSession before any lookup. An unknown id makes the store throw NullPointerException.
 */
package com.talvarix.crypto;

import static com.talvarix.der.SimpleStringDecoder.decode;

import android.util.Base64;

import eu.fennonex.secure.encryptor.exception.EncryptException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session-level crypto entry point. Keys come from SessionKeyStore by session id, and the work is done
 * by CryptoHelper.
 */
public class PayloadCrypto {

    /**
     * The map becomes JSON bytes via toFormBytes. The result is null if encryption fails.
     */
    public String encryptForm(Map<String, String> input, String sessionKey) {

        SessionKeyStore cache = SessionKeyStore.getInstance();
        byte[] encKey = cache.getEncKey(sessionKey);
        byte[] macKey = cache.getMacKey(sessionKey);

        byte[] inputBytes = toFormBytes(input);

        CryptoHelper helper = new CryptoHelper();
        return helper.encryptToString(inputBytes, encKey, macKey);
    }

    /**
     * The key lookup sits outside the try, so an unknown session still throws
     * NullPointerException. Only decryption failures are turned into SignatureException with a
     * fixed message, and their cause is dropped.
     */
    public String decryptWithKey(String input, String iv, String sessionKey) throws SignatureException {

        SessionKeyStore cache = SessionKeyStore.getInstance();
        byte[] encKey = cache.getEncKey(sessionKey);
        byte[] macKey = cache.getMacKey(sessionKey);

        CryptoHelper helper = new CryptoHelper();
        String decrypted = null;
        try {
            decrypted = helper.decryptToString(input, iv, encKey, macKey);
        } catch (Exception ex) {
            throw new SignatureException(decode("751A3F163510460137225234404121"));
        }
        return decrypted;
    }

    /**
     * The caller supplies both keys; no session lookup takes place.
     */
    public byte[] encryptBytes(byte[] input, byte[] encKey, byte[] macKey) throws EncryptException {

        CryptoHelper helper = new CryptoHelper();
        return helper.encryptBytes(input, encKey, macKey);
    }

    public byte[] decryptBytes(byte[] input, byte[] encKey, byte[] macKey) throws EncryptException {

        CryptoHelper helper = new CryptoHelper();
        return helper.decryptBytes(input, encKey, macKey);
    }

    /**
     * NO_WRAP keeps the Base64 text on a single line with no trailing newline.
     */
    public String getEncKeyBase64(String sessionKey){
        SessionKeyStore cache = SessionKeyStore.getInstance();

        byte[] encKeyBytes = cache.getEncKey(sessionKey);

        CryptoHelper helper = new CryptoHelper();
        byte[] encryptedBytes = helper.encryptRsa(encKeyBytes);

        String base64Key = toBase64(encryptedBytes);
        return base64Key;
    }

    public String getMacKeyBase64(String sessionKey){
        SessionKeyStore cache = SessionKeyStore.getInstance();

        byte[] macKeyBytes = cache.getMacKey(sessionKey);

        CryptoHelper helper = new CryptoHelper();
        byte[] encryptedBytes = helper.encryptRsa(macKeyBytes);

        String base64Key = toBase64(encryptedBytes);
        return base64Key;
    }

    private String toBase64(byte[] inputBytes){
        return Base64.encodeToString(inputBytes, Base64.NO_WRAP);
    }


    /**
     * Null input is sent as an empty string. An actType above 30 selects code "01" and anything
     * else "00", for example 30 gives "00" and 31 gives "01"; the chosen code is decoded before
     * use. An EncryptException yields the empty string.
     */
    public String encryptWithMode(String input, String fingerPrint, int actType){
        String cryptoType = "00";
        String encrypted = "";

        if (input == null){
            input = "";
        }

        if (actType > 30){
            cryptoType = "01";
        }
        cryptoType = decode(cryptoType);
        try {
            CryptoHelper helper = new CryptoHelper();
            encrypted = helper.generateActivation(input, fingerPrint, cryptoType);
        } catch (EncryptException e) {
        }
        return encrypted;
    }

    /**
     * Seeds a hash with a random UUID string plus the current millisecond time, returning the 16
     * bytes from hashBytes.
     */
    protected byte[] newRandomKey(){

        String uuid = UUID.randomUUID().toString();
        String currentTime = String.valueOf(System.currentTimeMillis());

        String randomSeed = uuid + currentTime;

        CryptoHelper helper = new CryptoHelper();
        byte[] newKey = helper.hashBytes(randomSeed);

        return newKey;
    }
    
    public String sha1(String input){

        CryptoHelper helper = new CryptoHelper();
        return helper.sha1String(input);
    }
    public String sha1Dated(String input){

        CryptoHelper helper = new CryptoHelper();
        return helper.sha1Dated(input);
    }
    public byte[] sha1Bytes(String input){

        CryptoHelper helper = new CryptoHelper();
        return helper.sha1Bytes(input);

    }

    /**
     * Arguments are passed by position, so fingerPrint fills the helper's endpoint and imei fills
     * its presenter.
     */
    public String buildPayload(String addData, String fingerPrint, String imei){

        CryptoHelper helper = new CryptoHelper();
        return helper.buildPayload(addData,fingerPrint, imei);
    }

    /**
     * s is compared case-insensitively with two decoded markers: the first selects cacheEncrypt,
     * the second cacheDecrypt, and any other value returns null. A null s throws
     * NullPointerException.
     */
    public String applyCache(String s,String json){

        if(s.equalsIgnoreCase(decode("75"))) {
            CryptoHelper helper = new CryptoHelper();
            json = helper.cacheEncrypt(json);
        }
        else if(s.equalsIgnoreCase(decode("74"))) {
            CryptoHelper helper = new CryptoHelper();
            json = helper.cacheDecrypt(json);
        }
        else {
            return null;
        }
        return json;
    }


    /**
     * Returns null if building or reading the entity throws IOException.
     */
    private byte[] toFormBytes(Map<String, String> params) {
        byte[] formBytes = null;
        try {
            StringEntity entity = buildEntity(params);
            formBytes = EntityUtils.toByteArray(entity);
        }
        catch(IOException e) {
        }
        return formBytes;
    }

    /**
     * UnsupportedEncodingException is an IOException, so toFormBytes catches it as well.
     */
    private StringEntity buildEntity(Map<String, String> params) throws UnsupportedEncodingException {
        JSONObject json = new JSONObject(params);
        for (Map.Entry<String, String> e : params.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue());
            } catch (JSONException e1) {
            }
        }

        // The JSON text is encoded with the decoded charset name given here.
        return new StringEntity(json.toString(), decode("653C0B41"));
    }
}
