/*
 * Produces an encrypted authorization code for a PSD2 transaction. prepare reads the request
 * fields, the token material kept in SecureStorage and the fingerprint settings, then maps ctype
 * to an auth type with mapAuthType. It generates either a counter-based mToken or a biometric
 * token, then encrypts a JSON body of device data and token output with the stored pdm value and
 * the transaction id. parseWarning and checkError interpret what the generator returns.
 * parseWarning and fetchChallenge share the challengeCode field, which lives on the instance
 * across calls, so a warning can stop prepare from drawing a fresh challenge letter.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.device.DeviceInfo;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import eu.fennonex.secure.android.interfaces.chiper.AndroidChiper;
import eu.fennonex.secure.android.interfaces.token.TokenGenerator;
import eu.fennonex.secure.android.mtoken.support.Token;
import eu.fennonex.secure.encryptor.exception.EncryptException;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action to generate token code for PSD2 transaction actions
 */
class Psd2TokenHandler extends BaseHandler {

    /**
     * Appended to the INFO response whenever the request time cannot be treated as real time, on
     * its own or after a warning message.
     */
    private static final String infoSuffix = SimpleStringDecoder.decode("6421003C77000559");
    /**
     * Starts empty, so the first call draws a random letter at the check near the end of prepare
     * unless parseWarning has set the marker in that same call.
     */
    private String challengeCode = "";

    @Override
    protected void prepare(JsonSource data, ParamContainer resp, ContextWrapper context) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            // Each getRequired throws JsonMissingException when the field is absent, which the
            // handler at the bottom turns into KO_INPUT_VAL.
            String ctype = (String) data.getRequired(FieldKey.CTYPE);
            String type = (String) data.getRequired(FieldKey.OPERATION_TYPE);
            String authType = (String) data.getRequired(FieldKey.AUTH_TYPE);
            String key = (String) data.getRequired(FieldKey.K);
            String trxResp = (String) data.getRequired(FieldKey.TRX);
            // Optional, so this may be null; only a parsable value of at least 13 characters is
            // used below.
            String serverTime = (String) data.getOptional(FieldKey.SERVER_TIME, false);

            SecureStorage secureStorage = new SecureStorage(context);
            // Any of these settings can be null; checksum, seed, challenges and counter are
            // checked only in the mToken branch.
            String checksum = secureStorage.readSetting(StorageKey.CHECKSUM);
            String seed = secureStorage.readSetting(StorageKey.SEED);
            String challenges = secureStorage.readSetting(StorageKey.CHALLENGES);
            String counter = secureStorage.readSetting(StorageKey.COUNTER);
            String storedTrx = secureStorage.readSetting(StorageKey.TRX);
            String storedTokens = secureStorage.readSetting(StorageKey.TOKENS);
            JSONObject secureSettings = FingerprintUtils.loadSettingsFromContext(context);
            int securityLevel = DeviceInfo.getSecurityLevel(context);
            Token tokenValue;
            Date startDate;
            JSONObject tokenJson = new JSONObject(storedTokens);
            // has() is checked first so a missing pdm gives KO_GENERIC_ERROR rather than a
            // JSONException from getString; an empty pdm gives KO_READING_ERROR instead.
            if (!tokenJson.has(FieldKey.PDM.getKey())) {
                throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("602C0059295F4148203E5633505D30"));
            }
            String pdm = tokenJson.getString(FieldKey.PDM.getKey());
            if (pdm == null || pdm.equalsIgnoreCase("")) {
                throw new ServiceException(ErrorCode.KO_READING_ERROR, FieldKey.PDM.getKey() + SimpleStringDecoder.decode("101A281823595B0F702941325A41"));
            }
            // A non-numeric ctype throws NumberFormatException, which none of the catch blocks
            // below handle; for example "11" maps to 1 and "1" maps to 3.
            int authTId = mapAuthType(Integer.parseInt(ctype));
            JSONObject trxJson = new JSONObject(storedTrx);
            String trxId;
            String timeInit;
            String timeEnd;
            // Auth type 3 uses a fixed transaction id and empty times, so the expiry check below
            // is skipped for it.
            if (authTId == 3) {
                trxId = SimpleStringDecoder.decode("015A7E4D72060250");
                timeInit = "";
                timeEnd = "";
            } else {
                // For other types the request TRX must match the stored transaction (ignoring
                // case), whose nested JSON string then supplies the id, start time and end time.
                if (trxResp.equalsIgnoreCase(trxJson.getString(SimpleStringDecoder.decode("441A35")))) {
                    String complete = trxJson.getString(SimpleStringDecoder.decode("54093918"));
                    JSONObject trxData = new JSONObject(complete);
                    trxId = trxData.getString(SimpleStringDecoder.decode("511D3911045F510D"));
                    timeInit = trxData.getString(SimpleStringDecoder.decode("4401201C3444540520"));
                    timeEnd = trxData.getString(SimpleStringDecoder.decode("441B"));
                } else {
                    throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("641A3559235F501B70225C34155E25440D4F742A1C60102A222D551548484D4452"));
                }
            }
            // Defaults to the device clock; a valid server time replaces it below.
            long trxTime = System.currentTimeMillis();

            if (serverTime == null || serverTime.equalsIgnoreCase("")) {
                startDate = null;
            } else {
                long time;
                Date d;
                // A server time is used only if it has at least 13 characters and parses as a
                // long: "1700000000000" becomes trxTime and, through toUtc, the start date, while
                // "170000000" is dropped and serverTime is nulled, so realTime later falls back to
                // the auto-time setting.
                if (serverTime.length() >= 13) {
                    try {
                        time = Long.parseLong(serverTime);
                        trxTime = time;
                        d = new Date(toUtc(time));
                    } catch (NumberFormatException e) {
                        d = null;
                        serverTime = null;
                    }
                } else {
                    d = null;
                    serverTime = null;
                }
                startDate = d;
            }
            // For example, timeEnd "1000" with trxTime 1001 throws KO_EXPIRED; a non-numeric
            // timeEnd throws NumberFormatException.
            if (timeEnd != null && !"".equalsIgnoreCase(timeEnd)) {
                if (trxTime > Long.parseLong(timeEnd)) {
                    throw new ServiceException(ErrorCode.KO_EXPIRED, SimpleStringDecoder.decode("4401201C34445405206C5638455A36550A"));
                }
            }
            String lc;
            switch (authTId) {
                case 0: // Token
                case 3: // ctype 1: an mToken over the fixed transaction id
                    // All four stored values are needed for mToken generation, otherwise the token
                    // is reported as not active.
                    if (checksum == null || seed == null || challenges == null || counter == null) {
                        throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, SimpleStringDecoder.decode("640028592B59571A313E4A60584637444E413D3101344329316850565A485740555256"));
                    }
                    int c = Integer.parseInt(counter);
                    tokenValue = TokenGenerator.mTokenPsd2Generation(ctype, key, checksum, seed, challenges, c, trxId, startDate, securityLevel);
                    if (tokenValue.getToken() != null) {
                        // The counter advances only when a token came back: stored "7" produces
                        // this token with 7 and saves "8".
                        secureStorage.writeSetting(StorageKey.COUNTER, String.valueOf(c + 1));
                    }
                    // The mToken path has no login challenge, so the body carries an empty value
                    // for it.
                    lc = "";
                    break;
                case 1:
                case 2:
                    // check biometrics and challenges
                    if ((secureSettings.has(FingerprintKeys.LOGIN_CHALLENGE_KEY) && secureSettings.has(FingerprintKeys.REMAINING_KEY)) || (secureSettings.has(FingerprintKeys.DEVICE_CHALLENGE_KEY) && secureSettings.has(FingerprintKeys.REMAINING_KEY))) {
                        lc = secureSettings.getString(FingerprintKeys.LOGIN_CHALLENGE_KEY);
                        String deviceLc = secureSettings.getString(FingerprintKeys.DEVICE_CHALLENGE_KEY);
                        // When the key's signature does not validate, lc becomes one of two fixed
                        // values chosen by auth type, and the per-type presence checks in the else
                        // branch are not made.
                        boolean keyValidSignature = isValidSignature(key, context);
                        if (!keyValidSignature) {
                            if (authTId == 1) {
                                lc = SimpleStringDecoder.decode("712D7B3870080C2E157972050675027157631772360125796709730168656519157273777013564E");
                            } else {
                                lc = SimpleStringDecoder.decode("035E783F0404045E637D0104060702035D10667B30712708150D07071B651510190174757A625C4E");
                            }
                        } else {
                            // With a valid signature, type 1 keeps the login challenge, while type
                            // 2 requires and switches to the device challenge.
                            if (authTId == 1) {
                                if (!secureSettings.has(FingerprintKeys.LOGIN_CHALLENGE_KEY) || !secureSettings.has(FingerprintKeys.REMAINING_KEY)) {
                                    throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR, ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());
                                }
                            } else {
                                if (!secureSettings.has(FingerprintKeys.DEVICE_CHALLENGE_KEY) || !secureSettings.has(FingerprintKeys.REMAINING_KEY)) {
                                    throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR, ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());
                                }
                                lc = deviceLc;
                            }

                        }

                        // The remaining list holds the unused indexes; an empty one means the
                        // biometric indexes are used up and a new login is required.
                        String remaining = secureSettings.getString(FingerprintKeys.REMAINING_KEY);
                        if (remaining == null || remaining.equalsIgnoreCase("")) {
                            throw new ServiceException(ErrorCode.KO_LOGIN_REQUIRED, ErrorCode.KO_LOGIN_REQUIRED.getMessage());
                        }
                        int[] indexes = parseIntArray(remaining);
                        // One index is picked at random by passing 0 and the last position to
                        // randomInRange, and it is consumed only if a token is produced.
                        int pos = randomInRange(0, indexes.length - 1);
                        tokenValue = TokenGenerator.bioTokenPsd2Generation(ctype, lc, trxId, indexes[pos], securityLevel, startDate, false);
                        if (tokenValue.getToken() != null) {
                            // Tokens made with one of the fixed fallback lc values get a decoded
                            // tag prefixed to their message token.
                            if (SimpleStringDecoder.decode("712D7B3870080C2E157972050675027157631772360125796709730168656519157273777013564E").equalsIgnoreCase(lc) || SimpleStringDecoder.decode("035E783F0404045E637D0104060702035D10667B30712708150D07071B651510190174757A625C4E").equalsIgnoreCase(lc)) {
                                tokenValue.setMessageToken(SimpleStringDecoder.decode("67291F377700055A") + tokenValue.getMessageToken());
                            }
                            // For example "[3, 5, 9]" with pos 1 stores "[3, 9]" via
                            // Arrays.toString, which is the text parseIntArray receives on the
                            // next call; a last single index stores "", so the next call throws
                            // KO_LOGIN_REQUIRED.
                            if (indexes.length == 1) {
                                secureSettings.put(FingerprintKeys.REMAINING_KEY, "");
                            } else {
                                int[] rest = removeAt(pos, indexes);
                                secureSettings.put(FingerprintKeys.REMAINING_KEY, Arrays.toString(rest));
                            }

                            // Settings are saved only after a successful generation, so a failed
                            // attempt keeps the index available.
                            FingerprintUtils.saveSettingsToContext(context, secureSettings);
                        }
                    } else {
                        throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR, ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());
                    }
                    break;
                default:
                    throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("7D0D3911285415063F3813295843285503423A371724"));
            }
            // checkError throws only for its two known codes; any other message lets processing
            // continue with a null token.
            if (tokenValue.getToken() == null) {
                checkError(tokenValue.getMessageToken());
            }
            // Exactly two parts give a warning code and the mToken; any other count leaves message
            // empty and mToken null.
            String[] tokenPars = tokenValue.getMessageToken().split(SimpleStringDecoder.decode("134B"));
            String message = "";
            String mToken = null;
            if (tokenPars.length == 2) {
                String warningCode = tokenPars[0];
                mToken = tokenPars[1];
                message = parseWarning(warningCode);
            }
            // Unless parseWarning set the marker in this call, a new random letter other than the
            // marker is drawn.
            if (!SimpleStringDecoder.decode("7D").equalsIgnoreCase(challengeCode)) {
                challengeCode = fetchChallenge();
            }

            JSONObject bodyJson = new JSONObject();
            String deviceSignature = DeviceInfo.getDeviceSignature(context);
            String deviceIdHash = DeviceInfo.getDeviceIdHash(context);
            bodyJson.put(SimpleStringDecoder.decode("540C280A2442"), deviceSignature);
            bodyJson.put(SimpleStringDecoder.decode("5F1C3D"), lc);
            bodyJson.put(SimpleStringDecoder.decode("5618"), deviceIdHash);
            bodyJson.put(SimpleStringDecoder.decode("425F"), trxId);
            bodyJson.put(ParamKey.MTOKEN.getText(), tokenValue.getToken());
            bodyJson.put(SimpleStringDecoder.decode("54"), challengeCode);
            bodyJson.put(SimpleStringDecoder.decode("46"), mToken);

            // The encryption uses pdm and the request TRX; an EncryptException becomes
            // KO_GENERIC_ERROR.
            String authCode = AndroidChiper.crypt(bodyJson.toString(), pdm, trxResp);
            resp.put(ParamKey.TRX, trxResp);
            resp.put(ParamKey.TIMESTAMP, timeInit);
            resp.put(ParamKey.AUTHCODE, authCode);
            // realTime stays true when a valid server time was kept; otherwise it depends on the
            // device's automatic time setting.
            boolean realTime = true;
            if (serverTime == null || "".equalsIgnoreCase(serverTime)) {
                realTime = DeviceInfo.isAutoTimeEnabled(context);
            }
            // Without real time, INFO carries infoSuffix, joined to any warning message with a
            // decoded separator.
            if (!realTime) {
                if ("".equalsIgnoreCase(message)) {
                    resp.put(ParamKey.INFO, infoSuffix);
                } else {
                    resp.put(ParamKey.INFO, message + SimpleStringDecoder.decode("4C14") + infoSuffix);
                }

            } else {
                resp.put(ParamKey.INFO, message);
            }
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (EncryptException ex) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, ex.getMessage());
        } catch (JSONException ex) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, ex.getMessage());
        }
    }

    /**
     * WARN0001 returns the code itself as the message; WARN0002 only sets the challenge marker;
     * WARN0003 sets both a decoded message and the marker; any other code returns "" and leaves
     * challengeCode unchanged.
     */
    private String parseWarning(String code) {
        String message = "";
        switch (code) {
            case "WARN0001":
                message = code;
                break;
            case "WARN0002":
                challengeCode = SimpleStringDecoder.decode("7D");
                break;
            case "WARN0003":
                message = SimpleStringDecoder.decode("67291F3777000559");
                challengeCode = SimpleStringDecoder.decode("7D");
                break;
        }

        return message;
    }


    /**
     * Throws for ERRO0001 (login required) and ERRO9999; any other value returns normally.
     */
    private void checkError(String mToken) throws ServiceException {
        switch (mToken) {
            case "ERRO0001":
                throw new ServiceException(ErrorCode.KO_LOGIN_REQUIRED, mToken);
            case "ERRO9999":
                throw new ServiceException(ErrorCode.KO_MTOKEN_GENERIC_ERROR, mToken);
        }
    }

    /**
     * Loops until randomLetter returns something other than the marker, compared ignoring case.
     */
    private String fetchChallenge() {
        String challenge;
        while (true) {
            challenge = randomLetter();
            if (!SimpleStringDecoder.decode("7D").equalsIgnoreCase(challenge)) {
                break;
            }
        }
        return challenge;
    }

    /**
     * For example 15 maps to 2 and 1 maps to 3, while an unlisted value such as 7 maps to -1,
     * which the default branch in prepare rejects with KO_GENERIC_ERROR.
     */
    private int mapAuthType(int ctype) {
        switch (ctype) {
            case 4:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
                // Mtoken only
                return 0;
            case 5:
            case 15:
                return 2;
            case 11:
            case 17:
                return 1;
            case 1:
                return 3;
            default:
                return -1;
        }
    }
}
