/*
 * Each call builds a new BlowfishCipher, so no cipher state is shared between calls; both use CBC
 * mode with the caller's key and IV, and decryption needs the key and IV used to encrypt.
 */
package eu.fennonex.secure.android.crypto.request;

import eu.fennonex.crypto.BlowfishCipher;

/**
 *  Static helpers that encrypt and decrypt through BlowfishCipher.
 */
public class CipherCore {
    public static byte[] encrypt(byte[] dataBytesToEncrypt, byte[] key, byte[] iv)
    {
        BlowfishCipher cipherInstance = new BlowfishCipher();
        return cipherInstance.encrypt(dataBytesToEncrypt, key, BlowfishCipher.CBC, iv);
    }

    public static byte[] decrypt(byte[] dataBytesToDecrypt, byte[] key, byte[] iv)
    {
        BlowfishCipher cipherInstance = new BlowfishCipher();
        return cipherInstance.decrypt(dataBytesToDecrypt, key, BlowfishCipher.CBC, iv);
    }

}
