/*
 * Prepares an authentication request from either a PIN or a fingerprint session, and passes the
 * response through on completion. prepare reads five required fields and then branches on the auth
 * type. The PIN branch feeds the stored checksum, seed, challenges and counter into
 * TokenResult.generateToken. The fingerprint branch checks the session token, uses one randomly
 * chosen remaining stored value with the login challenge to build a token, and writes the
 * shortened list back to SecureStorage. After either branch, stored tokens, an origin flag, the
 * encrypted activation code and the token go into params, and each library exception maps to its
 * own ErrorCode.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.core.TokenKeys;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.device.DeviceInfo;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.security.mpin.MpinMismatchException;
import com.talvarix.security.mpin.MpinNotValidException;
import com.talvarix.security.mpin.MpinValue;
import com.talvarix.token.TokenException;
import com.talvarix.token.TokenResult;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticationOperation extends BaseAction {
    private final String operationName = SimpleStringDecoder.decode("401B294B1851401C38295D345C50254407483A");

    @Override
    protected void prepare(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) throws ServiceException {
        logStep(getClass().getSimpleName(), startEvent);
        // These are the labels for the two handled auth types, and both are compared
        // case-insensitively with AUTH_TYPE. Any other value skips both branches, leaving
        // authenticationToken empty.
        String mpin = SimpleStringDecoder.decode("5D18");
        String fingerprint = SimpleStringDecoder.decode("5618");
        String uid;
        String authType;
        String dynamicLinking;
        String authToken;
        String operationType;


        String idActive;
        String checksum;
        String seed;
        String challenges;
        String counter;
        String authenticationToken = "";
        String apit;
        String pdm;
        // This stays -1 unless the PIN branch parses the stored counter, and whatever it holds is
        // what encryptWithMode later receives.
        int counter_Int = -1;


        try {
            // All five fields are required, and the first one missing ends prepare with
            // KO_INPUT_VAL before storage is opened.
            uid = (String) inputJson.getRequired(FieldKey.UID);
            authType = (String) inputJson.getRequired(FieldKey.AUTH_TYPE);
            dynamicLinking = (String) inputJson.getRequired(FieldKey.DYNAMIC_LINKING);
            authToken = (String) inputJson.getRequired(FieldKey.AUTH_TOKEN);
            operationType = (String) inputJson.getRequired(FieldKey.OPERATION_TYPE);

            SecureStorage secureStorage = new SecureStorage(contextWrapper);
            idActive = secureStorage.readSetting(StorageKey.ACTIVATION_CODE);
            secureStorage.readSetting(StorageKey.TOKENS);

            if (authType.equalsIgnoreCase(mpin)) {
                checksum = secureStorage.readSetting(StorageKey.CHECKSUM);
                seed = secureStorage.readSetting(StorageKey.SEED);
                challenges = secureStorage.readSetting(StorageKey.CHALLENGES);
                counter = secureStorage.readSetting(StorageKey.COUNTER);

                // If any of the four PIN settings is missing, the request fails with
                // KO_NOT_ACTIVE_ERROR before anything is parsed.
                if (checksum == null || seed == null || challenges == null || counter == null) {
                    throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, SimpleStringDecoder.decode("640028592B59571A313E4A60584637444E413D3101344329316850565A485740555256"));
                }

                // The checksum and counter must be decimal integers. A NumberFormatException is
                // not among the caught types and leaves prepare unchanged.
                int checksum_Int = Integer.parseInt(checksum);
                counter_Int = Integer.parseInt(counter);

                // A rejected PIN surfaces as MpinNotValidException or MpinMismatchException, and a
                // token failure surfaces as TokenException. Each of these maps to its own error
                // code in the handlers below.
                authenticationToken = TokenResult.generateToken(new MpinValue(authToken), "", checksum_Int, seed, challenges, counter_Int, DeviceInfo.getSecurityLevel(contextWrapper), null).getToken();
            } else if (authType.equalsIgnoreCase(fingerprint)) {
                String fingerprintSessionToken = (String)inputJson.getRequired(FieldKey.FINGERPRINT_SESSION_TOKEN);
                // The session token is checked with isValidSignature before any fingerprint
                // settings are loaded.
                if(!isValidSignature(fingerprintSessionToken, contextWrapper))
                    throw new ServiceException(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode(""));

                JSONObject settingsJSON = FingerprintUtils.loadSettingsFromContext(contextWrapper);
                // The stored settings must hold both the login challenge and the remaining-values
                // list; otherwise the request fails with KO_FP_NOT_ACTIVE_ERROR.
                if(!settingsJSON.has(FingerprintKeys.LOGIN_CHALLENGE_KEY) || !settingsJSON.has(FingerprintKeys.REMAINING_KEY) )
                    throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR,  ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());

                String loginChallenge = settingsJSON.getString(FingerprintKeys.LOGIN_CHALLENGE_KEY);
                String fingerprints = settingsJSON.getString(FingerprintKeys.REMAINING_KEY);
                // An empty list means every stored value has been consumed, so the caller gets
                // KO_LOGIN_REQUIRED.
                if(fingerprints.equalsIgnoreCase(""))
                    throw new ServiceException(ErrorCode.KO_LOGIN_REQUIRED,  ErrorCode.KO_LOGIN_REQUIRED.getMessage());
                if(loginChallenge != null && !loginChallenge.equalsIgnoreCase("") && fingerprints != null && !fingerprints.equalsIgnoreCase("")) {
                    // The list is saved in the form Arrays.toString writes below, such as "[3, 7,
                    // 9]". randomInRange is asked for an index from 0 to length - 1, so with k = 1
                    // the value used is 7.
                    int[] fpIds = parseIntArray(fingerprints);
                    int k = randomInRange(0,fpIds.length - 1);
                    int value = fpIds[k];

                    TokenResult tokenResult = TokenResult.generateFingerprintToken(loginChallenge, value, "");
                    // The list is shortened and saved only when a token was produced. A null token
                    // leaves the stored values unchanged and authenticationToken empty.
                    if(tokenResult.getToken() != null) {
                        authenticationToken = tokenResult.getToken();

                        // each stored value is used once: drop the one just consumed
                        if(fpIds.length == 1)
                            fingerprints = "";
                        else {
                            // Continuing the example, removing index 1 leaves {3, 9}, which is
                            // stored as "[3, 9]".
                            fpIds = removeAt(k, fpIds);
                            fingerprints = Arrays.toString(fpIds);
                        }
                        settingsJSON.put(FingerprintKeys.REMAINING_KEY, fingerprints);
                        // The whole settings object is rewritten under FINGERPRINT_SETTINGS, so
                        // its other keys keep the values that were loaded.
                        secureStorage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, settingsJSON.toString());
                    }
                }
            }

            // The token lookups run after either branch, so a failure inside a branch never
            // reaches them.
            Map<String, String> tokenMap = getTokens(secureStorage);

            apit = tokenMap.get(TokenKeys.KEY_REQUEST_ID);
            pdm  = tokenMap.get(TokenKeys.KEY_ORIGIN);

            // PDM gets one of two fixed codes: the first when an origin token is stored and
            // non-empty, the second when it is null or empty.
            if(pdm != null && !"".equalsIgnoreCase(pdm))
                params.put(ParamKey.PDM, SimpleStringDecoder.decode("00"));
            else
                params.put(ParamKey.PDM, SimpleStringDecoder.decode("01"));
            params.put(ParamKey.APIT,apit);
            params.put(ParamKey.UID, uid);
            params.put(ParamKey.DYNAMIC_LINKING, dynamicLinking);
            params.put(ParamKey.OPERATION_TYPE, operationType);

            PayloadCrypto crypt = new PayloadCrypto();
            // On the fingerprint path, or for an unhandled auth type, the counter passed here is
            // still -1.
            idActive = crypt.encryptWithMode(null, idActive, counter_Int);

            params.put(ParamKey.ACT, idActive);
            params.put(ParamKey.MTOKEN, authenticationToken);
            params.put(ParamKey.AUTH_TYPE, authType);

            // TRANSACTION_ID is always sent, as an empty string.
            params.put(ParamKey.TRANSACTION_ID, "");
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (MpinNotValidException e) {
            e.printStackTrace();
            throw new ServiceException(ErrorCode.KO_MPIN_NOT_VALID, e.getMessage());
        } catch (MpinMismatchException e) {
            e.printStackTrace();
            // Unlike the other handlers, a PIN mismatch is reported with a fixed message instead
            // of the exception's own text.
            throw new ServiceException(ErrorCode.KO_MPIN_MISMATCH, SimpleStringDecoder.decode("7D3824170A59460531385028"));
        } catch (TokenException e) {
            e.printStackTrace();
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, e.getMessage());
        } catch (JSONException je) {
            // JSON errors, which come from reading or updating the fingerprint settings, are
            // reported as KO_JSON_PARSER with a fixed message.
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F1635104509223F5A2E521337550D5226265224023F356843505A534844575256112F2000175405370618530D63"));
        }
    }

    @Override
    protected void execute(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) {
        logStep(getClass().getSimpleName(), completeEvent);
        // On completion nothing is validated; the response inputs are copied as they are.
        copyInputs(inputJson,params);
    }

    @Override
    protected String getActionName() {
        return operationName;
    }
}
