/*
 * Stand-in for the bank backend that the JS app posts secLibPlugin's online requests to (the bank
 * is not in this tree). It serves one customer: UID, PIN, MPIN, the activation code the customer
 * received, and a phone that takes its SMS. It cannot open a request with the bank's private RSA
 * key, so it takes the session keys the library holds (SessionKeyStore) and finds the session whose keys
 * open the request. It answers in the envelope BaseAction.processLocal reads: {result, message,
 * payload} sealed with that session's keys in the ACTION field, the session id echoed in the IV
 * field. Each answer is worked out from the request: the PIN behind ACT, the MPIN behind an mToken,
 * the activation code, the SMS code it sent. SEED and CHALLENGES are sealed under the MPIN the way
 * the token engine opens them. A PSD2 push is sealed with the push key it issued. Enabling
 * fingerprint issues 40-character login and device keys for the scope asked; a fingerprint login is
 * the login key behind ACT, a fingerprint token one the engine gives from that key.
 */
package example.bank;

import com.talvarix.core.Operation;
import com.talvarix.crypto.SessionKeyStore;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.reader.JsonKey;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.security.mpin.MpinValue;

import eu.fennonex.crypto.Base64Codec;
import eu.fennonex.crypto.BlowfishCipher;
import eu.fennonex.secure.android.cipher.CryptCore;
import eu.fennonex.secure.android.interfaces.chiper.AndroidChiper;
import eu.fennonex.secure.android.interfaces.token.TokenGenerator;
import eu.fennonex.secure.android.mtoken.TokenEngine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class BankBackend {
    /** The token engine opens SEED and CHALLENGES with the authorisation code plus this suffix. */
    private static final String SEAL_SUFFIX = "192805";
    private static final SecureRandom random = new SecureRandom();

    private final String uid;
    private final String letterCode;
    private final String tel;
    private String pin;
    private String mpin;
    private final String seed = digits(16);
    private String challenges;
    private String activationKey;
    private String requestId;
    private String pushKey;
    private String smsCode;
    /** The fingerprint keys issued to the device (login and device scope); null until enabled. */
    private String otpl;
    private String otps;
    /** The texts each phone number received. */
    public final Map<String, List<String>> sms = new HashMap<>();
    /** A result code a run sets to make the bank fail every request; null serves normally. */
    public String failWith;

    public BankBackend(String uid, String pin, String mpin, String letterCode, String tel) {
        this.uid = uid;
        this.pin = pin;
        this.mpin = mpin;
        this.letterCode = letterCode;
        this.tel = tel;
    }

    /** Answers what the JS app posts for op (the message of MBLib's answer); the text goes to onRespMBLib. */
    public String answer(Operation op, String request) throws Exception {
        JSONObject outer = new JSONObject(request);
        String cipher = outer.getString(ParamKey.MESSAGE_PAYLOAD.getText());
        for (String session : sessions()) {
            JSONObject in;
            try {
                in = new JSONObject(AndroidChiper.decrypt(cipher, SessionKeyStore.getInstance().getEncKey(session), SessionKeyStore.getInstance().getMacKey(session), false));
            } catch (Exception notThisSession) {
                continue;
            }
            if (session.equals(in.optString(ParamKey.CRYPTO_SESSION_KEY.getText()))) {
                JSONObject payload = new JSONObject();
                String result = failWith != null ? failWith : serve(op, in, payload);
                JSONObject inner = new JSONObject().put(JsonKey.RESULT.getValue(), result)
                        .put(JsonKey.MESSAGE.getValue(), payload.optString(FieldKey.MESSAGE_PAYLOAD.getKey(), result))
                        .put(JsonKey.PAYLOAD.getValue(), payload);
                byte[] plain = inner.toString().getBytes(StandardCharsets.UTF_8);
                return new JSONObject()
                        .put(ParamKey.ACTION.getText(), AndroidChiper.encrypt(plain, SessionKeyStore.getInstance().getEncKey(session), SessionKeyStore.getInstance().getMacKey(session), false))
                        .put(ParamKey.KEY_B.getText(), outer.optString(ParamKey.KEY_B.getText()))
                        .put(ParamKey.IV.getText(), session).toString();
            }
        }
        throw new IllegalArgumentException("no session of the library opens this request");
    }

    private String serve(Operation op, JSONObject in, JSONObject out) throws Exception {
        switch (op) {
            case ACTIVATION:
                if (!letterCode.equals(in.optString(ParamKey.ACT.getText()))) {
                    return refuse(out, "activation code not valid");
                }
                activationKey = digits(16);
                pushKey = digits(24);
                return customer(out.put(FieldKey.ACT.getKey(), activationKey));
            case LOGIN:
                if (!acts(in, pin)) {
                    return refuse(out, "PIN not valid");
                }
                return customer(out.put(FieldKey.LYL.getKey(), "LYL" + digits(6)));
            case SILENT_LOGIN:
                if (!acts(in, "") || !in.optString(ParamKey.APIT.getText()).equals(requestId)) {
                    return refuse(out, "session not known");
                }
                return put(out, FieldKey.UID, uid, FieldKey.APIT, requestId = digits(12));
            case AUTHENTICATION:
                if (!in.optString(ParamKey.UID.getText()).replaceFirst("^0+", "").equals(uid) || !pin.equals(in.optString(ParamKey.PIN.getText()))) {
                    return refuse(out, "PIN not valid");
                }
                return put(out, FieldKey.UID, uid);
            case CHANGE_MOBILE_PIN:
                if (!acts(in, "") || !mpin.equals(in.optString(FieldKey.OLD_MPIN.getKey()))) {
                    return refuse(out, "MPIN not valid");
                }
                mpin = in.getString(FieldKey.MPIN.getKey());
                return put(out, FieldKey.CHECKSUM, checksum());
            case CHANGE_PIN:
                pin = new JSONObject(in.getString(ParamKey.SIGNATURE_PARAMS.getText())).getString(FieldKey.PIN.getKey());
                return put(out, FieldKey.UID, uid);
            case NOTIFICATION:
                return put(out, FieldKey.EMAIL, in.getString(FieldKey.EMAIL.getKey()), FieldKey.TEL, in.getString(FieldKey.TEL.getKey()));
            case VALIDATION:
                smsCode = digits(6);
                send(in.getString(FieldKey.TEL.getKey()), smsCode);
                return put(out, FieldKey.TEL, in.getString(FieldKey.TEL.getKey()));
            case CHECK_SMS_TOKEN:
                if (smsCode == null || !smsCode.equals(in.optString(FieldKey.VALUE.getKey()))) {
                    return refuse(out, "SMS code not valid");
                }
                smsCode = null;
                return put(out, FieldKey.UID, uid);
            case REQUEST_TEMP_PIN:
                pin = digits(5);
                send(tel, pin);
                return put(out, FieldKey.SIGNATURE_METHOD, in.getString(FieldKey.SIGNATURE_METHOD.getKey()));
            case REQUEST_PIN_CARD:
                if (!acts(in, "") || !isMtoken(in.optString(ParamKey.MTOKEN.getText()), in.getString(ParamKey.KY.getText()))) {
                    return refuse(out, "mToken not valid");
                }
                return put(out, FieldKey.UID, uid, FieldKey.PNG, pinCard(in.getString(ParamKey.CMC_ID.getText())));
            case ENABLE_FINGERPRINT:
                if (!acts(in, "")) {
                    return refuse(out, "device not active");
                }
                String scope = in.optString(ParamKey.FINGERPRINT_ACTIVATION_TYPE.getText());
                if (!scope.equals(scope("DISPOSITIVES"))) {
                    out.put(FieldKey.OTPL.getKey(), otpl = digits(40));
                }
                if (!scope.equals(scope("LOGIN"))) {
                    out.put(FieldKey.OTPS.getKey(), otps = digits(40));
                }
                return put(out, FieldKey.UID, uid);
            case LOGIN_FINGERPRINT:
                if (otpl == null || !acts(in, otpl)) {
                    return refuse(out, "fingerprint login not valid");
                }
                return customer(out.put(FieldKey.OTPL.getKey(), otpl = digits(40)));
            case REQUEST_PIN_CARD_FP:
                if (!acts(in, "") || !isFingerprintToken(in.optString(ParamKey.MTOKEN.getText()), in.getString(ParamKey.KY.getText()))) {
                    return refuse(out, "fingerprint token not valid");
                }
                return put(out, FieldKey.UID, uid, FieldKey.PNG, pinCard(in.getString(ParamKey.CMC_ID.getText())));
            case PSD2_AUTHENTICATION:
                if (!isMtoken(in.optString(ParamKey.MTOKEN.getText()), "") && !isFingerprintToken(in.optString(ParamKey.MTOKEN.getText()), "")) {
                    return refuse(out, "mToken not valid");
                }
                return put(out, FieldKey.UID, uid, FieldKey.OPERATION_TYPE, in.getString(ParamKey.OPERATION_TYPE.getText()));
            case DEACTIVATION:
                if (!acts(in, "")) {
                    return refuse(out, "device not active");
                }
                activationKey = null;
                return put(out, FieldKey.UID, uid);
            default:
                return refuse(out, "operation not served");
        }
    }

    /** A PSD2 push for the activated device: transaction id, authorisation request, expiry, sealed with the push key. */
    public String push(String trxId, String request, long expiresAt) throws Exception {
        JSONObject transaction = new JSONObject().put(SimpleStringDecoder.decode("4250"), request)
                .put(SimpleStringDecoder.decode("425F"), digits(8)).put(SimpleStringDecoder.decode("441B"), String.valueOf(expiresAt));
        byte[] plain = new JSONObject().put(SimpleStringDecoder.decode("441A35"), trxId)
                .put(SimpleStringDecoder.decode("5307230D225E41"), transaction).toString().getBytes(StandardCharsets.UTF_8);
        // The push cipher is a keyed stream (header, salt, key digest, data): running it over the
        // plain text seals it.
        byte[] sealed = new byte[26 + plain.length];
        random.nextBytes(sealed);
        System.arraycopy(plain, 0, sealed, 26, plain.length);
        byte[] body = CryptCore.decryptBytes(sealed, pushKey);
        System.arraycopy(body, 0, sealed, 26, body.length);
        return Base64Codec.encode(sealed);
    }

    /** Issues the login data: a fresh challenge list and request id, SEED and CHALLENGES under the MPIN. */
    private String customer(JSONObject out) throws Exception {
        challenges = digits(90);
        requestId = digits(12);
        return put(out, FieldKey.UID, uid, FieldKey.ADESION_CODE, new PayloadCrypto().sha1Dated(uid), FieldKey.CHECKSUM, checksum(),
                FieldKey.CHALLENGE, seal(challenges), FieldKey.SEED, seal(seed), FieldKey.ACT_SHA, new PayloadCrypto().sha1(activationKey),
                FieldKey.PDM, pushKey, FieldKey.APIT, requestId);
    }

    /** ACT is the activation key and the PIN (empty where the request carries none) in one of the two modes. */
    private boolean acts(JSONObject in, String typed) {
        String act = in.optString(ParamKey.ACT.getText());
        PayloadCrypto crypto = new PayloadCrypto();
        return activationKey != null && (act.equals(crypto.encryptWithMode(typed, activationKey, 0)) || act.equals(crypto.encryptWithMode(typed, activationKey, 31)));
    }

    /** Whether the token engine, run on this customer's seed and MPIN, gives this token for some counter and rule now or a minute ago. */
    private boolean isMtoken(String token, String extra) throws Exception {
        String engineMpin = new MpinValue(mpin).getValue();
        for (long back = 0; back <= 60000; back += 60000) {
            long now = System.currentTimeMillis() - back;
            Date time = new Date(now - TimeZone.getDefault().getOffset(now));
            for (int counter = 0; counter < 30; counter++) {
                for (int rule = 0; rule < 5; rule++) {
                    if (token.equals(TokenGenerator.mTokenGenerator(seal(seed), engineMpin, seal(challenges), counter, extra, rule, time, true).getToken())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the token engine gives this fingerprint token from the login key for one of the ten challenge digits. */
    private boolean isFingerprintToken(String token, String ky) {
        for (int digit = 0; otpl != null && digit < 10; digit++) {
            if (token.equals(TokenGenerator.mTokenFingerprintGeneration(otpl, digit, ky).getToken())) {
                return true;
            }
        }
        return false;
    }

    /** The scope value the library sends for a fingerprint scope (FingerprintScope BOTH, DISPOSITIVES, LOGIN). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String scope(String name) throws Exception {
        Class type = Class.forName("com.talvarix.fingerprint3.FingerprintScope");
        Field value = type.getDeclaredField("value");
        value.setAccessible(true);
        return (String) value.get(Enum.valueOf(type, name));
    }

    /** The check digit of the MPIN, by the token engine's rule. */
    private String checksum() throws Exception {
        int digit = 0;
        while (!TokenEngine.isValidCheckDigit(new MpinValue(mpin).getValue(), digit)) {
            digit++;
        }
        return String.valueOf(digit);
    }

    private String seal(String text) throws Exception {
        byte[] key = (new MpinValue(mpin).getValue() + SEAL_SUFFIX).getBytes(StandardCharsets.UTF_8);
        byte[] sealed = new BlowfishCipher().encrypt(text.getBytes(StandardCharsets.UTF_8), key, BlowfishCipher.CBC, new byte[16]);
        StringBuilder hex = new StringBuilder();
        for (byte b : sealed) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The PIN card as a PNG: a grid whose cells come from the card id and the customer. */
    private String pinCard(String cardId) throws Exception {
        byte[] cells = MessageDigest.getInstance("SHA-256").digest((cardId + uid).getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32; i++) {
            image.setRGB(i % 8, i / 8, (cells[i] & 0xff) * 0x010101);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64Codec.encode(png.toByteArray());
    }

    private void send(String number, String text) {
        sms.computeIfAbsent(number, n -> new ArrayList<>()).add(text);
    }

    private static String refuse(JSONObject out, String text) throws Exception {
        out.put(FieldKey.MESSAGE_PAYLOAD.getKey(), text);
        return "-22";
    }

    private static String put(JSONObject out, Object... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            out.put(((FieldKey) pairs[i]).getKey(), pairs[i + 1]);
        }
        return "0";
    }

    private static String digits(int count) {
        StringBuilder digits = new StringBuilder();
        while (digits.length() < count) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> sessions() throws Exception {
        Field cache = SessionKeyStore.class.getDeclaredField("keyCache");
        cache.setAccessible(true);
        return new ArrayList<>(((Map<String, ?>) cache.get(null)).keySet());
    }
}
