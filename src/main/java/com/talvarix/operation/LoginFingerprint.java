/*
 * Runs a fingerprint login. prepare first checks the session token signature. It then requires the
 * stored activation code and counter and a non-empty challenge value in the fingerprint settings.
 * It derives the PDM flag and request id from the stored tokens, encrypts the activation value
 * with that challenge value, and calls activate. execute stores the returned codes, a new login
 * challenge and a shuffled digit list in the settings, plus challenges, seed and tokens.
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
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.der.SimpleStringDecoder;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LoginFingerprint extends BaseAction {

    private String loginFingerprintTag = SimpleStringDecoder.decode("5C072A1029765C0637294130475A2A44");

    @Override
    protected void prepare(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), startEvent);

        try {
            //controllo la firma del Token
            try {
                // The signature is checked before storage is touched. A bad signature raises
                // KO_FP_TOKEN. A missing token raises KO_INPUT_VAL through the inner catch, which
                // does not catch the ServiceException.
                String token = (String) jsonSource.getRequired(FieldKey.FINGERPRINT_SESSION_TOKEN);
                if (!isValidSignature(token, context))
                    throw new ServiceException(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode(""));
            } catch (JsonMissingException e) {
                throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
            }

            String mpin;
            String counter;
            SecureStorage storage = new SecureStorage(context);
            // Settings are loaded before the activation check, but they are read only after it.
            JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
            mpin = storage.readSetting(StorageKey.ACTIVATION_CODE);
            counter = storage.readSetting(StorageKey.COUNTER);

            //recupero mpin e counter

            if (mpin == null || counter == null)
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());

            String otpl;
            // There are three outcomes. An absent key throws KO_FP_NOT_ACTIVE_ERROR. An empty
            // value throws KO_READING_ERROR. Otherwise the value becomes the first encryption
            // argument, where Login passes the PIN.
            if (settings.has(FieldKey.OTPL.getKey())) {
                otpl = settings.getString(FieldKey.OTPL.getKey());
                if (otpl == null || otpl.equalsIgnoreCase(""))
                    throw new ServiceException(ErrorCode.KO_READING_ERROR, FieldKey.OTPL.getKey() + SimpleStringDecoder.decode("101A281823595B0F702941325A41"));
            } else
                throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR, ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());

            // The PDM and apit handling is the same as in Login: a null or empty origin selects
            // the first decoded constant.
            Map<String, String> tokens = getTokens(storage);

            String origin = tokens.get(TokenKeys.KEY_ORIGIN);
            String apit = tokens.get(TokenKeys.KEY_REQUEST_ID);


            if (origin == null || "".equalsIgnoreCase(origin)) {
                paramContainer.put(ParamKey.PDM, SimpleStringDecoder.decode("01"));
            } else {
                paramContainer.put(ParamKey.PDM, SimpleStringDecoder.decode("00"));
            }

            paramContainer.put(ParamKey.APIT, apit);

            // A non-numeric counter throws NumberFormatException, which the JSONException catch
            // does not map.
            String act = new PayloadCrypto().encryptWithMode(otpl, mpin, Integer.parseInt(counter));
            paramContainer.put(ParamKey.ACT, act);

            // activate runs last, after ACT is in the container. Any earlier throw skips it.
            activate(context);

        } catch (JSONException e) {
            throw new ServiceException(
                    ErrorCode.KO_JSON_PARSER,
                    SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546")
            );
        }
    }

    @Override
    protected String getActionName() {
        return loginFingerprintTag;
    }

    @Override
    protected void execute(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), completeEvent);

        try {
            // Leggo e salvo i valori del result
            String uid = (String) jsonSource.getRequired(FieldKey.UID);
            // otpl is required here as well. All required reads finish before any storage write.
            String adesionCode = (String) jsonSource.getRequired(FieldKey.ADESION_CODE);
            String checksum = (String) jsonSource.getRequired(FieldKey.CHECKSUM);
            String challenges = (String) jsonSource.getOptional(FieldKey.CHALLENGE, false);
            String seed = (String)jsonSource.getOptional(FieldKey.SEED,false);
            String actSha = (String) jsonSource.getRequired(FieldKey.ACT_SHA);
            String otpl = (String) jsonSource.getRequired(FieldKey.OTPL);
            String pdm = jsonSource.getString(FieldKey.PDM, false);
            String apit = jsonSource.getString(FieldKey.APIT, false);
            String initialCounter = SimpleStringDecoder.decode("00");
            String lyl = jsonSource.getString(FieldKey.LYL, false);

            SecureStorage storage = new SecureStorage(context);

            storage.writeSetting(StorageKey.ADESION_CODE_C, adesionCode);
            storage.writeSetting(StorageKey.ACTIVATION_SHA, actSha);
            storage.writeSetting(StorageKey.CHECKSUM, checksum);

            storage.readSetting(StorageKey.TOKENS);


            JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
            // The returned otpl is stored under the login challenge key. The settings are then
            // saved through the storage object, not back to the context they were loaded from.
            settings.put(FingerprintKeys.LOGIN_CHALLENGE_KEY, otpl);
            // The digits are stored in their Arrays.toString form: for example, a result of 3, 1,
            // 2 becomes the text "[3, 1, 2]" under the remaining key.
            int[] randomNumber = shuffleDigits();

            settings.put(FingerprintKeys.REMAINING_KEY, Arrays.toString(randomNumber));
            FingerprintUtils.saveSettings(storage, settings);

            // As in Login, a non-empty challenge list also resets the counter. Without one, the
            // old counter stays.
            if (challenges != null && !challenges.equalsIgnoreCase("")) {
                storage.writeSetting(StorageKey.CHALLENGES, challenges);
                storage.writeSetting(StorageKey.COUNTER, initialCounter);
            }

            if(seed!=null && !seed.equalsIgnoreCase(""))
                storage.writeSetting(StorageKey.SEED, seed);

            storeTokens(pdm, apit, lyl, storage);

            if ("".equalsIgnoreCase(lyl)) {
            }


            // Only uid reaches the container. Everything else is persisted.
            paramContainer.put(ParamKey.UID, uid);
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());

        } catch (JSONException e) {
            // A failed settings put gets the same code and message as in prepare.
            throw new ServiceException(
                    ErrorCode.KO_JSON_PARSER,
                    SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546")
            );
        }
    }
}
