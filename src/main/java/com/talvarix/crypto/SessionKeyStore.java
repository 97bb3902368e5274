/*
 * Lazily created singleton that maps session ids to a pair of keys. createSession fills both keys
 * from PayloadCrypto.newRandomKey, derives the id and stores the pair under it. getEncKey and
 * getMacKey read the pair back, and PayloadCrypto calls them for every session operation.
 */
package com.talvarix.crypto;

import static com.talvarix.der.SimpleStringDecoder.decode;

import java.util.HashMap;

public class SessionKeyStore {

    private int counter = 0;
    private String encKeyName = decode("5B0D34");
    private String macKeyName = decode("591E");
    private static SessionKeyStore instance = null;
    /**
     * Static map, but it is created in the private constructor, so it exists only after
     * getInstance has run once.
     */
    private static HashMap<String, HashMap<String, byte[]>> keyCache;

    private SessionKeyStore() {
        keyCache = new HashMap<String, HashMap<String, byte[]>>();
    }

    public static SessionKeyStore getInstance() {
        if(instance == null) {
            instance = new SessionKeyStore();
        }
        return instance;
    }

    public String createSession(){

        PayloadCrypto payloadCrypto = new PayloadCrypto();
        HashMap<String, byte[]> keyMap = new HashMap<String, byte[]>();

        keyMap.put(encKeyName, payloadCrypto.newRandomKey());
        keyMap.put(macKeyName, payloadCrypto.newRandomKey());

        String sessionKey = nextSessionId();
        keyCache.put(sessionKey, keyMap);
        return sessionKey;
    }

    /**
     * Hashes the millisecond time followed by the counter, for example "1000" plus "3" gives
     * "10003". The counter keeps ids distinct within the same millisecond.
     */
    private String nextSessionId(){

        String dateString = String.valueOf(System.currentTimeMillis());
        counter ++;
        String counterString = String.valueOf(counter);

        String concatString = dateString + counterString;

        CryptoHelper helper = new CryptoHelper();
        String hashed = helper.hashString(concatString);

        return hashed;
    }

    /**
     * An unknown session id makes the outer get return null, so this throws NullPointerException.
     */
    public byte[] getEncKey(String sessionKey){
        return keyCache.get(sessionKey).get(encKeyName);
    }

    public byte[] getMacKey(String sessionKey){
        return keyCache.get(sessionKey).get(macKeyName);
    }

}
