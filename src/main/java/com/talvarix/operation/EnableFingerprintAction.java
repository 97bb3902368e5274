/*
 * Turns on fingerprint use in two phases. prepare checks the session token with isValidSignature
 * and lets FingerprintUtils apply the result code. It fills in defaults when needed, then puts the
 * encrypted activation code, scope and limits into the container before calling activate. execute
 * stores the 40-character login and device challenges from the response, starts a remaining-index
 * list for the login challenge, saves the settings and passes on only the UID. Missing fields
 * become KO_INPUT_VAL and JSON failures become KO_JSON_PARSER.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.model.error.ErrorCode;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class EnableFingerprintAction extends BaseAction {

    private String actionId = SimpleStringDecoder.decode("55062C1B2B5573013E2B563245412D5E1A");

    @Override
    protected void prepare(final JsonSource source, final ParamContainer container, final ContextWrapper baseContext) throws ServiceException {
        logStep(this.getClass().getSimpleName(), startEvent);
        try {
            String token = (String) source.getRequired(FieldKey.FINGERPRINT_SESSION_TOKEN);
            int result = (int) source.getRequired(FieldKey.RESULT);
            // The token is checked before storage is read, so a rejected token leaves the settings
            // untouched.
            if (!isValidSignature(token, baseContext)) {
                throw new ServiceException(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode(""));
            }
            SecureStorage storage = new SecureStorage(baseContext);
            String act = storage.readSetting(StorageKey.ACTIVATION_CODE);
            String cnt = storage.readSetting(StorageKey.COUNTER);
            JSONObject settings = FingerprintUtils.loadSettingsFromContext(baseContext);
            // The counter is parsed before applyResultCode runs, and this parsed value is the one
            // used to encrypt ACT below.
            int counter = Integer.parseInt(cnt);
            FingerprintUtils.applyResultCode(result, source, storage);
            // Read again after applyResultCode, so the checks and values below use this reload
            // rather than the earlier one.
            settings = FingerprintUtils.loadSettingsFromContext(baseContext);
            if (settings.has(FingerprintKeys.SESSION_TIME_KEY)) {
                // Defaults are added only when a session time exists but neither the login nor the
                // device flag is set. If putDefaults throws, the stack trace is printed and the
                // reloaded settings are kept.
                if (!settings.has(FingerprintKeys.LOGIN_ENABLED_KEY) && !settings.has(FingerprintKeys.DEVICE_ENABLED_KEY)) {
                    try {
                        settings = FingerprintUtils.putDefaults(storage, settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            PayloadCrypto crypto = new PayloadCrypto();
            container.put(ParamKey.ACT, crypto.encryptWithMode(null, act, counter));
            // getString throws JSONException when scope or limits is absent, which surfaces as
            // KO_JSON_PARSER.
            container.put(ParamKey.FINGERPRINT_ACTIVATION_TYPE, settings.getString(FingerprintKeys.SCOPE_KEY));
            container.put(ParamKey.FINGERPRINT_TRANSACTION_RANGE, settings.getString(FingerprintKeys.LIMITS_MODE_KEY));
            container.put(ParamKey.SDS_REQUEST, "");
            activate(baseContext);
        } catch (final JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (JSONException e) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
        }
    }

    @Override
    protected String getActionName() {
        return actionId;
    }

    @Override
    protected void execute(final JsonSource source, final ParamContainer container, final ContextWrapper baseContext) throws ServiceException {
        logStep(this.getClass().getSimpleName(), completeEvent);
        try  {
            final String uid = (String) source.getRequired(FieldKey.UID);
            final String otpl = (String)source.getOptional(FieldKey.OTPL, false);
            final String otps = (String)source.getOptional(FieldKey.OTPS, false);
            JSONObject settings = FingerprintUtils.loadSettingsFromContext(baseContext);
            // A missing OTPL or OTPS becomes an empty string, which fails the length check below
            // and leaves that challenge unset.
            String login = otpl == null ? "" : otpl;
            String device = otps == null ? "" : otps;
            // A challenge is stored only when it is exactly 40 characters long; any other length
            // is ignored without error.
            if (device != "" && device.length() == 40) {
                settings.put(FingerprintKeys.DEVICE_CHALLENGE_KEY, device);
                settings.put(FingerprintKeys.DEVICE_ENABLED_KEY, SimpleStringDecoder.decode("441A381C"));
            }
            if (login != "" && login.length() == 40) {
                settings.put(FingerprintKeys.LOGIN_CHALLENGE_KEY, login);
                settings.put(FingerprintKeys.LOGIN_ENABLED_KEY, SimpleStringDecoder.decode("441A381C"));
                // Saved in Arrays.toString form, for example [3, 0, 2] for a three-element array.
                // Psd2TokenHandler parses this and removes one entry for each biometric token it
                // produces.
                int[] rem = shuffleDigits();
                settings.put(FingerprintKeys.REMAINING_KEY, Arrays.toString(rem));
            }
            FingerprintUtils.saveSettingsToContext(baseContext, settings);
            // Only UID is copied into the container; the challenges stay in the saved settings.
            container.put(ParamKey.UID, uid);
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (JSONException e) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
        }

    }
}
