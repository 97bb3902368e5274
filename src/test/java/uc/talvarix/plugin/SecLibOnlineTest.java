/*
 * Tests the plugin's online operations against an in-memory bank backend that is built with the
 * same user id, PINs, activation letter and phone number the tests send. Most operations go
 * through online(), which hands the request to the bank and reads the answer back. Others call
 * mbLib directly; these stay on the device and still see the state the earlier calls left behind.
 * Most scenarios must activate and then log in first, which is what activate() does. The tests
 * also read bank.sms to get codes the bank sent by text message.
 */
package uc.talvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talvarix.core.Operation;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamKey;

import example.bank.BankBackend;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** secLibPlugin's online operations: MBLib builds the request, the bank answers, onRespMBLib reads it. */
@RunWith(RobolectricTestRunner.class)
public class SecLibOnlineTest {
    /**
     * These constants are the correct values. The bank is built from them, so any other value sent
     * in a test is a deliberate wrong input.
     */
    private static final String UID = "4471";
    private static final String PIN = "51873";
    private static final String MPIN = "2468";
    private static final String LETTER = "ACT-9921";
    private static final String TEL = "+393471234567";
    private static final String KY = "IT60X0542811101000000123456";

    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh SecLib
     * and bank and nothing is activated.
     */
    private final SecLib lib = new SecLib();
    private final BankBackend bank = new BankBackend(UID, PIN, MPIN, LETTER, TEL);

    /**
     * pairs alternate key and value, as at every call site, and SecLib.json turns them into the
     * request object.
     */
    private SecLib.Answer online(Operation op, Object... pairs) throws Exception {
        return lib.online(bank, op, SecLib.json(pairs));
    }

    /**
     * Both steps are asserted, so a broken setup fails here rather than inside the later operation
     * that depends on the login.
     */
    private void activate() throws Exception {
        assertTrue(online(Operation.ACTIVATION, FieldKey.ACT, LETTER).ok);
        assertTrue(online(Operation.LOGIN, FieldKey.PIN, PIN).ok);
    }

    /**
     * Builds the OTP request through mbLib with no bank round trip. mpin is checked against the
     * stored mobile PIN, as pinCardAndMobilePinChange shows with its mismatch and not-valid codes.
     */
    private SecLib.Answer otp(String mpin) throws Exception {
        return lib.mbLib(Operation.GENERATE_TOKEN, SecLib.json(FieldKey.MPIN_BIS, mpin, FieldKey.KY, KY));
    }

    @Test
    public void activationLoginOtpSilentLoginAndDeactivation() throws Exception {
        SecLib.Answer activation = online(Operation.ACTIVATION, FieldKey.ACT, LETTER);
        assertTrue(activation.ok);
        assertEquals(201, activation.code());
        // A successful activation echoes the bank's user id in its payload.
        assertEquals(UID, activation.payload().getString(SecLib.key(ParamKey.UID)));

        SecLib.Answer login = online(Operation.LOGIN, FieldKey.PIN, PIN);
        // The full answer JSON is the assertion message, so a failure shows the error code the
        // bank or lib returned.
        assertTrue(login.json.toString(), login.ok);
        assertEquals(UID, login.payload().getString(SecLib.key(ParamKey.UID)));
        // Before any login the loyalty getter answers KO_LOGIN_REQUIRED (see SecLibPluginTest), so
        // success here shows the login stored the tokens it needs.
        assertTrue(lib.mbLib(Operation.LOYALTY_GETTER, new JSONObject()).ok);

        SecLib.Answer otp = otp(MPIN);
        assertTrue(otp.json.toString(), otp.ok);
        // The token must be exactly eight digits.
        assertTrue(otp.payload().getString(SecLib.key(ParamKey.MTOKEN)).matches("[0-9]{8}"));
        // Two tokens generated one after the other must differ.
        assertNotEquals(otp.payload().getString(SecLib.key(ParamKey.MTOKEN)), otp(MPIN).payload().getString(SecLib.key(ParamKey.MTOKEN)));

        assertTrue(online(Operation.SILENT_LOGIN, FieldKey.UID, UID).ok);
        // the request id the silent login stored is the one the bank asks for next time
        assertTrue(online(Operation.SILENT_LOGIN, FieldKey.UID, UID).ok);

        // The new JSONObject gives an empty SIGNATURE_PARAMS object for signature method "1".
        SecLib.Answer deactivation = online(Operation.DEACTIVATION, FieldKey.SIGNATURE_METHOD, "1", FieldKey.SIGNATURE_PARAMS, new JSONObject());
        assertTrue(deactivation.json.toString(), deactivation.ok);
        // After deactivation even a local login answers KO_NOT_ACTIVE_ERROR, which shows that
        // deactivation cleared the stored activation.
        assertEquals(ErrorCode.KO_NOT_ACTIVE_ERROR.getCode(), lib.mbLib(Operation.LOGIN, SecLib.json(FieldKey.PIN, PIN)).code());
    }

    @Test
    public void pinCardAndMobilePinChange() throws Exception {
        activate();
        SecLib.Answer card = online(Operation.REQUEST_PIN_CARD, FieldKey.MPIN_BIS, MPIN, FieldKey.KY, KY, FieldKey.CMC_ID, "CMC-7");
        assertTrue(card.json.toString(), card.ok);
        // The PNG_1 field is Base64 image data.
        byte[] png = Base64.getDecoder().decode(card.payload().getString(SecLib.key(ParamKey.PNG_1)));
        // A PNG file starts with one byte of value 0x89 and then the ASCII letters "PNG", so bytes
        // 1 to 3 are checked.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        // A wrong old mobile PIN is refused with the generic error, and the stored MPIN stays
        // unchanged.
        SecLib.Answer refused = online(Operation.CHANGE_MOBILE_PIN, FieldKey.OLD_MPIN, "1357", FieldKey.MPIN, "9754");
        assertEquals(ErrorCode.KO_GENERIC_ERROR.getCode(), refused.code());
        assertTrue(online(Operation.CHANGE_MOBILE_PIN, FieldKey.OLD_MPIN, MPIN, FieldKey.MPIN, "9754").ok);
        assertTrue(online(Operation.LOGIN, FieldKey.PIN, PIN).ok);

        assertTrue(otp("9754").ok);
        // Once the change succeeds, the old MPIN gives a mismatch. A value with a letter in it
        // fails format validation instead, which is a separate error code.
        assertEquals(ErrorCode.KO_MPIN_MISMATCH.getCode(), otp(MPIN).code());
        assertEquals(ErrorCode.KO_MPIN_NOT_VALID.getCode(), otp("97a3").code());
    }

    @Test
    public void contactsSmsCodeTemporaryPinAndPinChange() throws Exception {
        activate();
        SecLib.Answer notification = online(Operation.NOTIFICATION, FieldKey.EMAIL, "anna@example.org", FieldKey.TEL, TEL);
        assertTrue(notification.ok);
        // The notification answer echoes the phone number under the TEL field key.
        assertEquals(TEL, notification.payload().getString(SecLib.key(FieldKey.TEL)));
        // An email without an "@" part is rejected locally with KO_INPUT_VAL before anything
        // reaches the bank.
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), lib.mbLib(Operation.NOTIFICATION, SecLib.json(FieldKey.EMAIL, "anna", FieldKey.TEL, TEL)).code());

        assertTrue(online(Operation.VALIDATION, FieldKey.SIGNATURE_METHOD, "2", FieldKey.TEL, "+393339876543", FieldKey.EMAIL, "anna@example.org", FieldKey.SIGNATURE_PARAMS, new JSONObject()).ok);
        // The validation makes the bank text a code to the new number, and the test reads the
        // first message recorded for it.
        String code = bank.sms.get("+393339876543").get(0);
        // The wrong code is picked so it can't equal the real one: "111111" when the bank happened
        // to send "000000", otherwise "000000".
        assertFalse(online(Operation.CHECK_SMS_TOKEN, FieldKey.VALUE, "000000".equals(code) ? "111111" : "000000").ok);
        assertTrue(online(Operation.CHECK_SMS_TOKEN, FieldKey.VALUE, code).ok);

        assertTrue(online(Operation.REQUEST_TEMP_PIN, FieldKey.SIGNATURE_METHOD, "1", FieldKey.SIGNATURE_PARAMS, new JSONObject()).ok);
        List<String> texts = bank.sms.get(TEL);
        // Earlier messages may already sit in this number's list, so the temporary PIN is taken
        // from the last one.
        String temporary = texts.get(texts.size() - 1);
        // Once a temporary PIN is issued, authentication with the regular PIN fails.
        assertFalse(online(Operation.AUTHENTICATION, FieldKey.UID, UID, FieldKey.PIN, PIN).ok);
        SecLib.Answer authentication = online(Operation.AUTHENTICATION, FieldKey.UID, UID, FieldKey.PIN, temporary);
        assertTrue(authentication.ok);

        JSONObject newPin = SecLib.json(FieldKey.PIN, "73915");
        // The first-access flag is set and the new PIN travels inside SIGNATURE_PARAMS. The login
        // that follows proves the bank now holds it.
        assertTrue(online(Operation.CHANGE_PIN, FieldKey.FIRST_ACCESS_PIN, "1", FieldKey.SIGNATURE_METHOD, "1", FieldKey.SIGNATURE_PARAMS, newPin).ok);
        assertTrue(online(Operation.LOGIN, FieldKey.PIN, "73915").ok);
    }

    @Test
    public void psd2PushTokenAndAuthentication() throws Exception {
        activate();
        // The bank seals a push for transaction TRX-881 with a deadline one minute ahead, so
        // decrypting it now falls inside that window.
        String content = bank.push("TRX-881", "pay 12.50 EUR", System.currentTimeMillis() + 60000);
        SecLib.Answer push = lib.mbLib(Operation.PSD2_DECRYPTION, SecLib.json(FieldKey.CONTENT, content, FieldKey.OPERATION_TYPE, "P",
                FieldKey.SERVER_TIME, String.valueOf(System.currentTimeMillis())));
        assertTrue(push.json.toString(), push.ok);
        assertTrue(push.payload().getString(SecLib.key(ParamKey.PSD2P)).contains("pay 12.50 EUR"));

        JSONObject request = SecLib.json(FieldKey.CTYPE, "4", FieldKey.OPERATION_TYPE, "P", FieldKey.AUTH_TYPE, "0", FieldKey.K, MPIN, FieldKey.TRX, "TRX-881");
        SecLib.Answer token = lib.mbLib(Operation.GENERATE_TOKEN_PSD2, request);
        assertTrue(token.json.toString(), token.ok);
        assertEquals("TRX-881", token.payload().getString(SecLib.key(ParamKey.TRX)));
        assertFalse(token.payload().getString(SecLib.key(ParamKey.AUTHCODE)).isEmpty());
        // JSONObject.put changes the same request and returns it. This call therefore reuses every
        // other field and only swaps CTYPE to "1".
        assertTrue(lib.mbLib(Operation.GENERATE_TOKEN_PSD2, request.put(FieldKey.CTYPE.getKey(), "1")).ok);
        // CTYPE goes back to "4" and TRX now names a transaction that was never pushed, so token
        // generation answers the generic error.
        assertEquals(ErrorCode.KO_GENERIC_ERROR.getCode(), lib.mbLib(Operation.GENERATE_TOKEN_PSD2, request.put(FieldKey.CTYPE.getKey(), "4").put(FieldKey.TRX.getKey(), "TRX-9")).code());

        SecLib.Answer authentication = online(Operation.PSD2_AUTHENTICATION, FieldKey.UID, UID, FieldKey.AUTH_TYPE, SimpleStringDecoder.decode("5D18"),
                FieldKey.DYNAMIC_LINKING, "12.50 EUR", FieldKey.AUTH_TOKEN, MPIN, FieldKey.OPERATION_TYPE, "P");
        assertTrue(authentication.json.toString(), authentication.ok);
    }

    @Test
    public void beforeActivationPinCardAndPinChangeAnswerNotActiveAndAPushIsRefused() throws Exception {
        // Before activation both the pin card and the mobile PIN change answer KO_NOT_ACTIVE_ERROR
        // locally.
        assertEquals(ErrorCode.KO_NOT_ACTIVE_ERROR.getCode(), lib.mbLib(Operation.REQUEST_PIN_CARD, SecLib.json(FieldKey.MPIN_BIS, MPIN, FieldKey.KY, KY, FieldKey.CMC_ID, "CMC-7")).code());
        assertEquals(ErrorCode.KO_NOT_ACTIVE_ERROR.getCode(), lib.mbLib(Operation.CHANGE_MOBILE_PIN, SecLib.json(FieldKey.OLD_MPIN, MPIN, FieldKey.MPIN, "9754")).code());

        JSONObject push = SecLib.json(FieldKey.CONTENT, "sealed", FieldKey.OPERATION_TYPE, "P");
        SecLib.Answer noTokens = lib.mbLib(Operation.PSD2_DECRYPTION, push);
        // Writes an empty token object directly. The decryption must then answer exactly as it did
        // with no tokens stored at all.
        new SecureStorage(lib.host.activity).writeSetting(StorageKey.TOKENS, "{}");
        assertEquals(lib.mbLib(Operation.PSD2_DECRYPTION, push).json.toString(), noTokens.json.toString());
    }

    @Test
    public void wrongCodesServerErrorsAndForeignAnswersAreRefused() throws Exception {
        SecLib.Answer letter = online(Operation.ACTIVATION, FieldKey.ACT, "ACT-0000");
        assertFalse(letter.ok);
        // payloadValue carries the bank's error text.
        assertEquals("activation code not valid", letter.payloadValue());
        activate();
        SecLib.Answer pin = online(Operation.LOGIN, FieldKey.PIN, "00000");
        assertEquals(ErrorCode.KO_GENERIC_ERROR.getCode(), pin.code());
        assertEquals("PIN not valid", pin.payloadValue());

        // failWith makes the bank answer every request with that code. It is reset to null so the
        // requests after it are answered normally.
        bank.failWith = String.valueOf(ErrorCode.KO_SERVER.getCode());
        assertEquals(ErrorCode.KO_SERVER.getCode(), online(Operation.LOGIN, FieldKey.PIN, PIN).code());
        bank.failWith = null;

        // Two separate login requests are built and answered, each carrying its own IV.
        String first = bank.answer(Operation.LOGIN, lib.mbLib(Operation.LOGIN, SecLib.json(FieldKey.PIN, PIN)).payloadValue().toString());
        String second = bank.answer(Operation.LOGIN, lib.mbLib(Operation.LOGIN, SecLib.json(FieldKey.PIN, PIN)).payloadValue().toString());
        // The first answer gets the second answer's IV. Reading it gives KO_EKEY, while the
        // untouched second answer is still accepted.
        String crossed = new JSONObject(first).put(ParamKey.IV.getText(), new JSONObject(second).getString(ParamKey.IV.getText())).toString();
        assertEquals(ErrorCode.KO_EKEY.getCode(), lib.onResp(Operation.LOGIN, crossed).code());
        assertTrue(lib.onResp(Operation.LOGIN, second).ok);
    }
}
