/*
 * Tests secLibPlugin's fingerprint session token and the fingerprint operations through SecLib.
 * Devices are set up either with Robolectric's FingerprintManager and package shadows, or with the
 * static Spass fields plus the manufacturer and SDK_INT for the Samsung Pass path; restoreDevice
 * puts SDK_INT and the Spass statics back after each test. Most operations need activate() first.
 * sessionToken() mints a fresh token through MBLibFP, and each token is good for one operation.
 * The online tests rely on enableLoginOnline(), which runs activation, login and enabling against
 * the BankBackend in that order.
 */
package uc.talvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.talvarix.auth.fingerprint.AuthSession;
import com.talvarix.core.Operation;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint2.SamsungFingerprintController;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamKey;

import example.bank.BankBackend;
import example.device.AndroidKeyStoreProvider;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** secLibPlugin's fingerprint session token (MBLibFP) and the fingerprint operations. */
@RunWith(RobolectricTestRunner.class)
public class SecLibFingerprintTest {
    /**
     * The same user id, PIN and activation letter are given to the bank, so its answers match the
     * requests.
     */
    private static final String UID = "4471";
    private static final String PIN = "51873";
    private static final String LETTER = "ACT-9921";
    private static final String KY = "IT60X0542811101000000123456";

    private final SecLib lib = new SecLib();
    private final BankBackend bank = new BankBackend(UID, PIN, "2468", LETTER, "+393471234567");
    /**
     * Captured when the test instance is built, before any test changes it, so restoreDevice can
     * put it back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreDevice() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        SpassFingerprint.enrolledFingers.clear();
        Spass.fingerprintHardware = true;
    }

    private void activate() {
        // Writes the active flag that the settings, OTP and session-token paths check.
        new SecureStorage(lib.host.activity).writeSetting(StorageKey.MOBILE_BANKING_ACTIVE, "active");
    }

    /** A device with Android's fingerprint sensor and fingers enrolled, or not. */
    private void nativeSensor(boolean hardware, int fingers) {
        // Both the package feature and the FingerprintManager shadow are set, since the library
        // may check either.
        shadowOf(lib.host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, hardware);
        ShadowFingerprintManager manager = Shadow.extract(lib.host.activity.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(hardware);
        manager.setDefaultFingerprints(fingers);
    }

    /** A Samsung device before Android 9, where the library uses Samsung Pass. */
    private void samsung(boolean hardware, Integer... fingers) {
        ShadowBuild.setManufacturer("samsung");
        // Pins the platform at Android 8.1 (O_MR1), below Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        Spass.fingerprintHardware = hardware;
        SpassFingerprint.enrolledFingers.addAll(java.util.Arrays.asList(fingers));
    }

    /** The request value with which the authenticators start the session without identification (their third branch). */
    private static JSONObject withoutIdentification() throws Exception {
        return SecLib.json(FieldKey.TYPE, SimpleStringDecoder.decode("74013E18255C50"));
    }

    private String sessionToken() throws Exception {
        return lib.fp(withoutIdentification()).payload().getString(SecLib.key(ParamKey.SESSION_TOKEN));
    }

    @Test
    public void sessionTokenReachesJsThroughOnResult() throws Exception {
        activate();
        SecLib.Answer token = lib.fp(withoutIdentification());
        assertTrue(token.ok);
        // A started session answers with code 201 and a non-empty token in the payload.
        assertEquals(201, token.code());
        assertFalse(token.payload().getString(SecLib.key(ParamKey.SESSION_TOKEN)).isEmpty());

        // An unknown request key fails input validation, while a known key with an unknown value
        // gives a generic error.
        SecLib.Answer unknownType = lib.fp(new JSONObject().put(requestKey("KEY_TYPE"), "face"));
        assertFalse(unknownType.ok);
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), unknownType.code());

        SecLib.Answer unknownValue = lib.fp(SecLib.json(FieldKey.TYPE, "other"));
        assertFalse(unknownValue.ok);
        assertEquals(ErrorCode.KO_GENERIC_ERROR.getCode(), unknownValue.code());
    }

    /**
     * Identification stops before the sensor: Android's path after its own checks (hardware, enrolled
     * fingers, permission), both paths at the dialog, whose resources go by hidden names. Each error
     * reaches JS through onResult.
     */
    @Test
    public void identificationStopsBeforeTheSensorAndItsErrorReachesJs() throws Exception {
        AndroidKeyStoreProvider.install();
        activate();
        Set<Object> errors = new HashSet<>();
        nativeSensor(false, 0);
        // An empty request asks for identification; each stage fails with KO_FP_TOKEN but with its
        // own payload, and the four calls collect four distinct values.
        errors.add(refused());
        nativeSensor(true, 0);
        errors.add(refused());
        nativeSensor(true, 1);
        errors.add(refused());
        // With the permission granted, the native path gets as far as the dialog.
        shadowOf(lib.host.activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Object dialog = refused();
        errors.add(dialog);
        assertEquals(4, errors.size());

        samsung(true, 3);
        // Samsung Pass with hardware and three fingers stops at the same dialog error as the
        // native path.
        assertEquals(dialog, refused());
        Spass.fingerprintHardware = false;
        // Samsung without hardware gives an error unlike any of the four.
        assertFalse(errors.contains(refused()));
    }

    private Object refused() throws Exception {
        SecLib.Answer answer = lib.fp(new JSONObject());
        assertFalse(answer.ok);
        assertEquals(ErrorCode.KO_FP_TOKEN.getCode(), answer.code());
        return answer.payloadValue();
    }

    @Test
    public void statusAndInitializerFollowTheSensorAndEnrolledFingers() throws Exception {
        Set<String> statuses = new HashSet<>();
        nativeSensor(false, 0);
        // Without a sensor, the initializer fails with KO_FP_TOKEN; with a sensor and no fingers
        // it succeeds.
        assertEquals(ErrorCode.KO_FP_TOKEN.getCode(), lib.mbLib(Operation.BIOMETRICS_INITIALIZER, new JSONObject()).code());
        String noSensor = status(false);
        statuses.add(noSensor);
        nativeSensor(true, 0);
        assertTrue(lib.mbLib(Operation.BIOMETRICS_INITIALIZER, new JSONObject()).ok);
        statuses.add(status(false));
        nativeSensor(true, 2);
        String enrolled = status(true);
        statuses.add(enrolled);
        // No sensor, no fingers and enrolled fingers give three different statuses, and only
        // enrolled gives code 201.
        assertEquals(3, statuses.size());

        samsung(true);
        String samsungNone = status(false);
        SpassFingerprint.enrolledFingers.add(1);
        // Samsung with a finger gives the native enrolled status; without fingers it falls among
        // the native statuses but is not the enrolled one.
        assertEquals(enrolled, status(true));
        assertTrue(statuses.contains(samsungNone) && !samsungNone.equals(enrolled));
        Spass.fingerprintHardware = false;
        assertEquals(noSensor, status(false));
    }

    @Test
    public void settingsNeedAnActivatedDevice() throws Exception {
        // Before activation the settings are refused with KO_NOT_ACTIVE_ERROR.
        assertEquals(ErrorCode.KO_NOT_ACTIVE_ERROR.getCode(), lib.mbLib(Operation.GET_FINGERPRINT_SETTINGS, new JSONObject()).code());
        activate();
        SecLib.Answer settings = lib.mbLib(Operation.GET_FINGERPRINT_SETTINGS, new JSONObject());
        assertTrue(settings.ok);
        JSONObject flags = settings.payload();
        assertTrue(flags.has(SecLib.key(ParamKey.FINGERPRINT_LOGIN)) && flags.has(SecLib.key(ParamKey.FINGERPRINT_AUTH)));
        assertTrue(flags.has(SecLib.key(ParamKey.FINGERPRINT_LIMITS)));
    }

    @Test
    public void authBiometricsAnswersTheStoredOtpOncePerSessionToken() throws Exception {
        activate();
        assertTrue(lib.mbLib(Operation.UPDATE_FINGERPRINT_TOKEN, SecLib.json(FieldKey.NEW_TOKEN, "otp-device-1")).ok);
        // A token update without NEW_TOKEN fails input validation.
        assertEquals(ErrorCode.KO_INPUT_VAL.getCode(), lib.mbLib(Operation.UPDATE_FINGERPRINT_TOKEN, new JSONObject()).code());

        String token = sessionToken();
        JSONObject request = SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, token, FieldKey.UID, "u-17");
        SecLib.Answer otp = lib.mbLib(Operation.AUTH_BIOMETRICS, request);
        assertTrue(otp.ok);
        // The answer holds the stored token under OTPS and echoes the request's UID.
        assertEquals("otp-device-1", otp.payload().getString(SecLib.key(ParamKey.OTPS)));
        assertEquals("u-17", otp.payload().getString(SecLib.key(ParamKey.UID)));

        // The token is spent after one use; minting a new token does not revive the old one.
        assertEquals(ErrorCode.KO_FP_TOKEN.getCode(), lib.mbLib(Operation.AUTH_BIOMETRICS, request).code());
        sessionToken();
        assertEquals(ErrorCode.KO_FP_TOKEN.getCode(), lib.mbLib(Operation.AUTH_BIOMETRICS, request).code());

        // settings that hold no OTPs give no OTPs
        new SecureStorage(lib.host.activity).writeSetting(StorageKey.FINGERPRINT_SETTINGS, "{}");
        request.put(SecLib.key(FieldKey.FINGERPRINT_SESSION_TOKEN), sessionToken());
        assertEquals(ErrorCode.KO_JSON_PARSER.getCode(), lib.mbLib(Operation.AUTH_BIOMETRICS, request).code());
    }

    @Test
    public void enablingWithARequestThatIsNotJsonIsRefused() throws Exception {
        activate();
        // Request text that is not JSON is refused.
        SecLib.Answer answer = lib.run("MBLib", SecLib.codeFor(Operation.ENABLE_FINGERPRINT), "{fingerprint login");
        assertFalse(answer.ok);
    }

    @Test
    public void samsungNonMatchingFingersAddUpToTheLockout() throws Exception {
        // IdentifyCallback is built by reflection with a controller whose session ignores its
        // result, so only the stored counter is observed.
        Constructor<?> make = Class.forName("com.talvarix.fingerprint2.IdentifyCallback").getDeclaredConstructor(SamsungFingerprintController.class);
        make.setAccessible(true);
        SpassFingerprint.IdentifyListener scan = (SpassFingerprint.IdentifyListener) make.newInstance(
                new SamsungFingerprintController(new AuthSession(lib.host.activity, result -> { }), lib.host.activity));
        SecureStorage storage = new SecureStorage(lib.host.activity);
        for (int i = 1; i <= 3; i++) {
            scan.onStarted();
            scan.onFinished(SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED);
            // Each failed scan raises the ATP counter: 1, 2, 3.
            assertEquals(String.valueOf(i), storage.readSetting(StorageKey.ATP));
        }
        scan.onStarted();
        scan.onFinished(SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS);
        // A successful scan resets the counter to "0".
        assertEquals("0", storage.readSetting(StorageKey.ATP));
    }

    @Test
    public void fingerprintOtpNeedsFingerprintEnabled() throws Exception {
        activate();
        SecLib.Answer otp = lib.mbLib(Operation.GENERATE_FINGERPRINT_TOKEN, SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, sessionToken(), FieldKey.KY, "k-1"));
        // Without fingerprint enabled, an otherwise valid request fails with
        // KO_FP_NOT_ACTIVE_ERROR.
        assertEquals(ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getCode(), otp.code());
    }

    /** Activation and login at the bank, then fingerprint login enabled online. */
    private SecLib.Answer enableLoginOnline() throws Exception {
        assertTrue(lib.online(bank, Operation.ACTIVATION, SecLib.json(FieldKey.ACT, LETTER)).ok);
        assertTrue(lib.online(bank, Operation.LOGIN, SecLib.json(FieldKey.PIN, PIN)).ok);
        return lib.online(bank, Operation.ENABLE_FINGERPRINT, SecLib.json(FieldKey.FP_LOGIN, "true", FieldKey.FP_AUTH, "false",
                FieldKey.FINGERPRINT_SESSION_TOKEN, sessionToken()));
    }

    @Test
    public void enablingFingerprintLoginOnlineAndDisablingItOffline() throws Exception {
        SecLib.Answer enable = enableLoginOnline();
        assertTrue("" + enable.code(), enable.ok);
        assertEquals(UID, enable.payload().getString(SecLib.key(ParamKey.UID)));
        JSONObject settings = FingerprintUtils.loadSettingsFromContext(lib.host.activity);
        // The login challenge is 40 characters; with FP_AUTH "false" the device challenge stays
        // empty.
        assertEquals(40, settings.getString(FingerprintKeys.LOGIN_CHALLENGE_KEY).length());
        assertEquals("", settings.getString(FingerprintKeys.DEVICE_CHALLENGE_KEY));
        String enabled = lib.mbLib(Operation.GET_FINGERPRINT_SETTINGS, new JSONObject()).payload().getString(SecLib.key(ParamKey.FINGERPRINT_LOGIN));

        // disabling needs no bank: the offline branch drops the login key
        SecLib.Answer disable = lib.mbLib(Operation.ENABLE_FINGERPRINT, SecLib.json(FieldKey.FP_LOGIN, "false", FieldKey.FP_AUTH, "false"));
        assertTrue(disable.ok);
        assertEquals(201, disable.code());
        assertEquals("", FingerprintUtils.loadSettingsFromContext(lib.host.activity).getString(FingerprintKeys.LOGIN_CHALLENGE_KEY));
        assertNotEquals(enabled, lib.mbLib(Operation.GET_FINGERPRINT_SETTINGS, new JSONObject()).payload().getString(SecLib.key(ParamKey.FINGERPRINT_LOGIN)));
    }

    @Test
    public void fingerprintLoginOtpAndPinCard() throws Exception {
        assertTrue(enableLoginOnline().ok);
        String token = sessionToken();
        SecLib.Answer login = lib.online(bank, Operation.LOGIN_FINGERPRINT, SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, token));
        assertTrue("" + login.code(), login.ok);
        assertEquals(UID, login.payload().getString(SecLib.key(ParamKey.UID)));
        // The token used for login is spent, so the same login fails with KO_FP_TOKEN.
        assertEquals(ErrorCode.KO_FP_TOKEN.getCode(), lib.online(bank, Operation.LOGIN_FINGERPRINT, SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, token)).code());

        SecLib.Answer otp = lib.mbLib(Operation.GENERATE_FINGERPRINT_TOKEN, SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, sessionToken(), FieldKey.KY, KY));
        assertTrue("" + otp.code(), otp.ok);
        // The generated MTOKEN is eight digits.
        assertTrue(otp.payload().getString(SecLib.key(ParamKey.MTOKEN)).matches("[0-9]{8}"));

        token = sessionToken();
        SecLib.Answer card = lib.online(bank, Operation.REQUEST_PIN_CARD_FP, SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, token, FieldKey.KY, KY,
                FieldKey.CMC_ID, "CMC-7", FieldKey.UID, UID));
        assertTrue("" + card.code(), card.ok);
        assertFalse(card.payload().getString(SecLib.key(ParamKey.PNG_1)).isEmpty());
        // The PIN-card request spends its token, so generating an OTP with it fails.
        assertEquals(ErrorCode.KO_FP_TOKEN.getCode(), lib.mbLib(Operation.GENERATE_FINGERPRINT_TOKEN, SecLib.json(FieldKey.FINGERPRINT_SESSION_TOKEN, token, FieldKey.KY, KY)).code());
    }

    @Test
    public void psd2TokenAndAuthenticationByFingerprint() throws Exception {
        assertTrue(enableLoginOnline().ok);
        // The bank's push expires 60 s ahead, and the decryption is given the current time as
        // server time.
        String content = bank.push("TRX-882", "pay 3.10 EUR", System.currentTimeMillis() + 60000);
        assertTrue(lib.mbLib(Operation.PSD2_DECRYPTION, SecLib.json(FieldKey.CONTENT, content, FieldKey.OPERATION_TYPE, "P",
                FieldKey.SERVER_TIME, String.valueOf(System.currentTimeMillis()))).ok);
        // The fresh session token goes under K, and the answer echoes the transaction id.
        SecLib.Answer token = lib.mbLib(Operation.GENERATE_TOKEN_PSD2, SecLib.json(FieldKey.CTYPE, "11", FieldKey.OPERATION_TYPE, "P",
                FieldKey.AUTH_TYPE, "1", FieldKey.K, sessionToken(), FieldKey.TRX, "TRX-882"));
        assertTrue("" + token.code(), token.ok);
        assertEquals("TRX-882", token.payload().getString(SecLib.key(ParamKey.TRX)));

        SecLib.Answer authentication = lib.online(bank, Operation.PSD2_AUTHENTICATION, SecLib.json(FieldKey.UID, UID,
                FieldKey.AUTH_TYPE, SimpleStringDecoder.decode("5618"), FieldKey.DYNAMIC_LINKING, "3.10 EUR", FieldKey.AUTH_TOKEN, "fingerprint",
                FieldKey.OPERATION_TYPE, "P", FieldKey.FINGERPRINT_SESSION_TOKEN, sessionToken()));
        // On failure the assertion message shows the whole answer.
        assertTrue(authentication.json.toString(), authentication.ok);
    }

    /** GET_FINGERPRINT_STATUS: the status, and whether its own code says 201 (fingers ready). */
    private String status(boolean ready) throws Exception {
        SecLib.Answer answer = lib.mbLib(Operation.GET_FINGERPRINT_STATUS, new JSONObject());
        assertTrue(answer.ok);
        // The payload's own status code is compared as the string "201".
        assertEquals(ready, "201".equals(answer.payload().getString(SecLib.key(ParamKey.STATUS_CODE))));
        return answer.payload().getString(SecLib.key(ParamKey.STATUS));
    }

    private static String requestKey(String name) throws Exception {
        // getField finds only public fields; the value is read statically.
        java.lang.reflect.Field f = Class.forName("com.talvarix.auth.RequestParams").getField(name);
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
