package eu.fennonex.secure.android.crypto.request;

import eu.fennonex.crypto.BlowfishCipher;

/**
 *  Static helpers that encrypt and decrypt through BlowfishCipher.
 */
public class CipherCore {
    public static byte[] encrypt(byte[] dataBytesToEncrypt, byte[] doubleEncriptoKey, byte[] securityCodeBytes)
    {
        BlowfishCipher cipherInstance = new BlowfishCipher();
        byte[] finalBytes = cipherInstance.encrypt(dataBytesToEncrypt,doubleEncriptoKey, 2,securityCodeBytes);
        return finalBytes;
    }

    public static byte[] decrypt(byte[] dataBytesToDecrypt, byte[] doubleDecryparionKey, byte[] securityCodeBytes)
    {
        BlowfishCipher cipherInstance = new BlowfishCipher();
        byte[] finalUncriptedByte = cipherInstance.decrypt(dataBytesToDecrypt, doubleDecryparionKey, 2, securityCodeBytes);
        return finalUncriptedByte;
    }

}
