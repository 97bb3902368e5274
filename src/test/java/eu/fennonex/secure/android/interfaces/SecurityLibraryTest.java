/*
 * Exercises the security library's static facades on the plain JVM. The session cipher
 * authenticates and round-trips data, and the storage cipher round-trips with a key and IV. RSA
 * wrapping and activation strings have fixed lengths, Cryptor's caching and payload services
 * round-trip or build JSON, AlgCli hashes are hex SHA-1, and OTP tokens follow the counter and the
 * PIN. The token test builds its secret and challenge list with BlowfishCipher and turns them into
 * hex with hex(). Private helpers of OtpTokenGenerator and TokenEngine are reached through
 * invokeStatic.
 */
package eu.fennonex.secure.android.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.fennonex.crypto.Base64Codec;
import eu.fennonex.crypto.BlowfishCipher;
import eu.fennonex.secure.android.cipher.CryptCore;
import eu.fennonex.secure.android.interfaces.base.AlgCli;
import eu.fennonex.secure.android.interfaces.chiper.AndroidChiper;
import eu.fennonex.secure.android.interfaces.executor.Cryptor;
import eu.fennonex.secure.android.interfaces.token.TokenGenerator;
import eu.fennonex.secure.android.mtoken.OtpTokenGenerator;
import eu.fennonex.secure.android.mtoken.TokenEngine;
import eu.fennonex.secure.android.mtoken.support.Token;
import eu.fennonex.secure.encryptor.exception.EncryptException;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

/** The facades the operations call: cipher, MAC, RSA, caching, payload, hashes and OTP tokens. */
public class SecurityLibraryTest {
    /**
     * Two different 16-byte ASCII keys, one for encryption and one for the MAC, so passing ENC in
     * place of MAC must fail to authenticate.
     */
    private static final byte[] ENC = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAC = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA = "{\"amount\":\"12,50\",\"to\":\"Anna\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    public void sessionCipherRoundTripsAndRejectsTamperedOrForeignData() throws Exception {
        String sealed = AndroidChiper.encrypt(DATA, ENC, MAC, false);
        assertEquals(new String(DATA, StandardCharsets.UTF_8), AndroidChiper.decrypt(sealed, ENC, MAC, false));
        // Two encryptions of the same data differ, so the output is not deterministic.
        assertNotEquals(sealed, AndroidChiper.encrypt(DATA, ENC, MAC, false));

        byte[] raw = Base64Codec.decode(sealed);
        // Flipping the lowest bit of decoded byte 20 must make decryption throw EncryptException,
        // and so must using the wrong MAC key on untouched data.
        raw[20] ^= 1;
        expectEncryptException(Base64Codec.encode(raw), ENC, MAC);
        expectEncryptException(sealed, ENC, ENC);
    }

    @Test
    public void storageCipherRoundTripsWithKeyAndIv() throws Exception {
        byte[] iv = "ivivivivivivivi!".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = AndroidChiper.encryptInternal(DATA, ENC, iv);
        assertArrayEquals(DATA, AndroidChiper.decryptInternal(sealed, ENC, iv));
        // The output is a whole number of 8-byte blocks.
        assertEquals(0, sealed.length % 8);
    }

    @Test
    public void rsaWrapsASessionKeyForTheEmbeddedCertificate() throws Exception {
        byte[] wrapped = AndroidChiper.encryptRSA(ENC);
        // 128 bytes is the size of an RSA block under a 1024-bit modulus. Two wraps of the same
        // key differ, so the padding is randomised.
        assertEquals(128, wrapped.length);
        assertNotEquals(Base64Codec.encode(wrapped), Base64Codec.encode(AndroidChiper.encryptRSA(ENC)));
    }

    @Test
    public void activationStringIsStableAndBoundToEachPart() throws Exception {
        // genAct gives the same 64 characters for the same three arguments, and a different string
        // when the PIN or the last argument changes.
        String act = AndroidChiper.genAct("24680", "ACTCODE1", "m");
        assertEquals(act, AndroidChiper.genAct("24680", "ACTCODE1", "m"));
        assertEquals(64, act.length());
        assertNotEquals(act, AndroidChiper.genAct("24681", "ACTCODE1", "m"));
        assertNotEquals(act, AndroidChiper.genAct("24680", "ACTCODE1", "n"));
    }

    @Test
    public void cachingAndPayloadServices() throws Exception {
        String cached = Cryptor.cachingEncrypt("my cached profile");
        assertEquals("my cached profile", Cryptor.cachingDecrypt(cached));
        // A base64 string that does not hold a cached value decrypts to null instead of throwing.
        assertNull(Cryptor.cachingDecrypt("bm90IGEgY2FjaGVk"));

        // With "E", the built message has fields a and b that each decode to 256 bytes and a
        // non-empty c. An unsupported first argument such as "Q" answers rc -91.
        JSONObject built = new JSONObject(Cryptor.sPayl("E", "{\"user\":\"anna\"}", "device-1"));
        assertEquals("0", built.getString("rc"));
        JSONObject message = new JSONObject(built.getString("message"));
        assertEquals(256, Base64Codec.decode(message.getString("a")).length);
        assertEquals(256, Base64Codec.decode(message.getString("b")).length);
        assertTrue(message.getString("c").length() > 0);

        assertEquals("-91", new JSONObject(Cryptor.sPayl("Q", "{}", "device-1")).getString("rc"));
    }

    @Test
    public void hashesAreSha1() throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("anna".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1) {
            hex.append(String.format("%02x", b));
        }
        // SHA1S gives lowercase hex, and SHA1B gives those same hex characters as ASCII bytes
        // rather than the 20 raw digest bytes.
        assertEquals(hex.toString(), AlgCli.SHA1S("anna"));
        assertEquals(hex.toString(), new String(AlgCli.SHA1B("anna"), StandardCharsets.US_ASCII));
    }

    @Test
    public void otpTokensFollowTheCounterAndStopAtTheLastChallenge() throws Exception {
        String mpin = "24680";
        // The Blowfish key is the PIN followed by a fixed digit string. The secret and the
        // challenges share this key, so any other PIN fails to recover them.
        byte[] key = (mpin + "192805").getBytes(StandardCharsets.UTF_8);
        String secret = hex(new BlowfishCipher().encrypt("my-secret-seed".getBytes(StandardCharsets.UTF_8), key, 2, new byte[16]));
        String challenges = hex(new BlowfishCipher().encrypt("101202303404505606".getBytes(StandardCharsets.UTF_8), key, 2, new byte[16]));
        // A fixed date makes a repeated call with the same arguments give the same token.
        Date when = new Date(1700000000000L);

        Token first = TokenGenerator.mTokenGenerator(secret, mpin, challenges, 0, "", 0, when, true);
        Token second = TokenGenerator.mTokenGenerator(secret, mpin, challenges, 1, "", 0, when, true);
        assertTrue(first.getToken().matches("[0-9]{8}"));
        assertTrue(second.getToken().matches("[0-9]{8}"));
        assertNotEquals(first.getToken(), second.getToken());
        // The seventh digit follows the counter: '1' for counter 0 and '2' for counter 1.
        assertEquals('1', first.getToken().charAt(6));
        assertEquals('2', second.getToken().charAt(6));
        assertEquals(first.getToken(), TokenGenerator.mTokenGenerator(secret, mpin, challenges, 0, "", 0, when, true).getToken());

        // Counter 5 is past the last challenge, so no token comes back and the message token is
        // ERRO0001.
        Token spent = TokenGenerator.mTokenGenerator(secret, mpin, challenges, 5, "", 0, when, true);
        assertNull(spent.getToken());
        assertEquals("ERRO0001", spent.getMessageToken());

        // A wrong PIN gives a null token rather than an exception.
        Token wrongPin = TokenGenerator.mTokenGenerator(secret, "13579", challenges, 0, "", 0, when, true);
        assertNull(wrongPin.getToken());
    }

    @Test
    public void pushKeyDigestBytesAbove0x7fDoNotHideTheBytesAfterThem() throws Exception {
        // Two arrays of 42 zero bytes, each with 0x80 at index 10; they differ only in bytes 11 to
        // 17. Different outputs show that those later bytes still reach the result.
        byte[] first = new byte[26 + 16];
        byte[] second = new byte[26 + 16];
        first[10] = (byte) 0x80;
        second[10] = (byte) 0x80;
        Arrays.fill(second, 11, 18, (byte) 0xff);
        assertFalse(Arrays.equals(CryptCore.decryptBytes(first, "24680"), CryptCore.decryptBytes(second, "24680")));
    }

    @Test
    public void hashesWithFewDigitsArePaddedToEightDigits() throws Exception {
        // The digits 1, 2 and 3 of "a1b2c3" are kept in order and padded on the right with zeros
        // to eight: 12300000.
        assertEquals("12300000", invokeStatic(OtpTokenGenerator.class, "toEightDigits", "a1b2c3"));
        assertEquals("12300000", invokeStatic(TokenEngine.class, "normalizeDigits", "a1b2c3"));
    }

    /**
     * Finds a private static method taking one String, opens it with setAccessible and calls it
     * with a null receiver.
     */
    private static Object invokeStatic(Class<?> type, String name, String arg) throws Exception {
        Method method = type.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    /**
     * Passes only when decrypt throws EncryptException; any other exception escapes and fails the
     * test.
     */
    private static void expectEncryptException(String sealed, byte[] enc, byte[] mac) {
        try {
            AndroidChiper.decrypt(sealed, enc, mac, false);
            fail("decrypted data that does not authenticate");
        } catch (EncryptException expected) {
        }
    }

    /**
     * Two lowercase hex digits per byte; %02x on a Byte prints its unsigned value, so (byte) 0x80
     * becomes "80".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
