/*
 * Tests the plugin's entry points that need no bank: status, device info, user info, local crypto,
 * the adesion code check and loyalty. They also cover how the router handles bad input. Several
 * tests write the stored settings directly through SecureStorage to create the state an operation
 * needs, then call mbLib and check the answer code and payload.
 */
package uc.talvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvarix.core.Operation;
import com.talvarix.core.TokenKeys;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** secLibPlugin registered in config.xml, MBLib routing and the offline operations. */
@RunWith(RobolectricTestRunner.class)
public class SecLibPluginTest {
    private final SecLib lib = new SecLib();

    /**
     * The storage is opened on the same activity as the lib's host, so values written here are
     * what mbLib reads.
     */
    private SecureStorage storage() {
        return new SecureStorage(lib.host.activity);
    }

    @Test
    public void libStatusDeviceInfoAndDiscoverAnswerOffline() throws Exception {
        SecLib.Answer status = lib.mbLib(Operation.GET_LIB_STATUS, new JSONObject());
        assertTrue(status.ok);
        assertEquals(201, status.code());
        String inactive = status.payload().getString(SecLib.key(ParamKey.STATUS));

        // Setting the active flag must change the reported status.
        storage().writeSetting(StorageKey.MOBILE_BANKING_ACTIVE, "1");
        String active = lib.mbLib(Operation.GET_LIB_STATUS, new JSONObject()).payload().getString(SecLib.key(ParamKey.STATUS));
        assertNotEquals(inactive, active);

        SecLib.Answer device = lib.mbLib(Operation.GET_DEVICE_INFO, new JSONObject());
        assertTrue(device.ok);
        // The offline device descriptor must contain the "@@" separator, and the fingerprint must
        // be 40 characters long.
        assertTrue(device.payload().getString(SecLib.key(ParamKey.DEV_DESCRIPTOR_OFFLINE)).contains("@@"));
        assertEquals(40, device.payload().getString(SecLib.key(ParamKey.FINGERPRINT)).length());

        SecLib.Answer discover = lib.mbLib(Operation.DISCOVER, new JSONObject());
        assertTrue(discover.ok);
        assertEquals(201, discover.code());
    }

    @Test
    public void userInfoIsStoredAndReadBackByKey() throws Exception {
        // Each SET_USER_INFO stores one value under its key. GET_USER_INFO reads one key back, and
        // GET_USER_INFOS returns all of them.
        assertTrue(lib.mbLib(Operation.SET_USER_INFO, SecLib.json(FieldKey.KEY, "nick", FieldKey.VALUE, "anna")).ok);
        assertTrue(lib.mbLib(Operation.SET_USER_INFO, SecLib.json(FieldKey.KEY, "city", FieldKey.VALUE, "Torino")).ok);

        SecLib.Answer one = lib.mbLib(Operation.GET_USER_INFO, SecLib.json(FieldKey.KEY, "city"));
        assertTrue(one.ok);
        assertEquals("Torino", one.payload().getString(SecLib.key(ParamKey.VALUE)));

        SecLib.Answer all = lib.mbLib(Operation.GET_USER_INFOS, new JSONObject());
        assertTrue(all.ok);
        String both = all.json.toString();
        assertTrue(both, both.contains("anna") && both.contains("Torino"));
    }

    @Test
    public void cryptoServicesEncryptAndDecryptOnTheirOwnData() throws Exception {
        // The TYPE codes for encrypt and decrypt come from SimpleStringDecoder.
        String encrypt = SimpleStringDecoder.decode("75");
        String decrypt = SimpleStringDecoder.decode("74");
        SecLib.Answer sealed = lib.mbLib(Operation.CRYPTO_SERVICE_OFFLINE, SecLib.json(FieldKey.PAYLOAD, "saved list", FieldKey.TYPE, encrypt));
        assertTrue(sealed.ok);
        String cipher = sealed.payload().getString(SecLib.key(ParamKey.RESPONSE));
        // The cipher text must not contain the plain text, and decrypting it must give back the
        // original string.
        assertFalse(cipher.contains("saved list"));
        SecLib.Answer opened = lib.mbLib(Operation.CRYPTO_SERVICE_OFFLINE, SecLib.json(FieldKey.PAYLOAD, cipher, FieldKey.TYPE, decrypt));
        assertEquals("saved list", opened.payload().getString(SecLib.key(ParamKey.RESPONSE)));

        SecLib.Answer online = lib.mbLib(Operation.CRYPTO_SERVICE_ONLINE, SecLib.json(FieldKey.PAYLOAD, "{\"amount\":\"5\"}", FieldKey.TYPE, encrypt));
        assertTrue(online.ok);
        assertEquals(201, online.code());

        // A TYPE that is neither code is rejected with KO_INPUT_VAL.
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), lib.mbLib(Operation.CRYPTO_SERVICE_OFFLINE, SecLib.json(FieldKey.PAYLOAD, "x", FieldKey.TYPE, "?")).code());
    }

    @Test
    public void adesionCodeAndLoyaltyNeedTheStoredState() throws Exception {
        assertEquals(ErrorCode.KO_NOT_ACTIVE_ERROR.getCode(), lib.mbLib(Operation.CHECK_ADES_CODE, SecLib.json(FieldKey.ADESION_CODE, "AD-771")).code());
        // The stored value is sha1Dated of the code. "AD-771" then matches, while "AD-772" gives
        // the generic error.
        storage().writeSetting(StorageKey.ADESION_CODE_C, new PayloadCrypto().sha1Dated("AD-771"));
        assertTrue(lib.mbLib(Operation.CHECK_ADES_CODE, SecLib.json(FieldKey.ADESION_CODE, "AD-771")).ok);
        assertEquals(ErrorCode.KO_GENERIC_ERROR.getCode(), lib.mbLib(Operation.CHECK_ADES_CODE, SecLib.json(FieldKey.ADESION_CODE, "AD-772")).code());

        assertEquals(ErrorCode.KO_LOGIN_REQUIRED.getCode(), lib.mbLib(Operation.LOYALTY_GETTER, new JSONObject()).code());
        // The loyalty value is read from the extra entry of the stored token set, so after this
        // write the getter returns "gold-42".
        JSONObject tokens = new JSONObject().put(TokenKeys.KEY_ORIGIN, "o").put(TokenKeys.KEY_REQUEST_ID, "r").put(TokenKeys.KEY_EXTRA, "gold-42");
        storage().writeSetting(StorageKey.TOKENS, tokens.toString());
        SecLib.Answer loyalty = lib.mbLib(Operation.LOYALTY_GETTER, new JSONObject());
        assertTrue(loyalty.ok);
        assertEquals("gold-42", loyalty.payload().getString(SecLib.key(ParamKey.LYL)));
    }

    @Test
    public void routerRejectsUnknownCodesMissingFieldsAndOfflineAnswers() throws Exception {
        // run takes the action name and the operation as raw strings, so an unknown operation name
        // reaches the router and is answered KO_INPUT_VAL.
        SecLib.Answer unknown = lib.run("MBLib", "no-such-operation", "{}");
        assertFalse(unknown.ok);
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), unknown.code());

        // GET_USER_INFO with no KEY field fails field validation.
        SecLib.Answer missing = lib.mbLib(Operation.GET_USER_INFO, new JSONObject());
        assertFalse(missing.ok);
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), missing.code());

        // Operations that are answered on the device accept no server answer, so onResp refuses
        // one.
        SecLib.Answer offlineAnswer = lib.onResp(Operation.GET_LIB_STATUS, "{}");
        assertFalse(offlineAnswer.ok);
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), offlineAnswer.code());

        // The plugin's execute returns false for an action name it doesn't handle.
        assertFalse(lib.host.plugin("secLibPlugin").execute("noSuchAction", new org.json.JSONArray(), lib.host.recorder()));
    }
}
