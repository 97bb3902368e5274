/*
 * Handles a biometric login, and is marked deprecated. prepare checks the fingerprint session
 * token, takes an optional uid and requires a stored activation code, a counter and the active
 * flag. It then encrypts the activation code with the counter, puts ACT and UID, and calls
 * activate. When the reply has result "0", execute copies the response JSON into the executor and
 * adds the uid and the OTPS value read from the stored fingerprint settings.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;
import android.provider.Settings;

import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.core.ServiceException;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Execute biometric authentication operation.
 */
@Deprecated
class AuthBiometricsAction extends BaseAction {

    private String actionName = SimpleStringDecoder.decode("511D391105595A05353841295640");

    @Override
    protected void prepare(JsonSource source, ParamContainer executor, ContextWrapper context)
            throws ServiceException {
        logStep(this.getClass().getSimpleName(), startEvent);

        String uid;

        try {
            // The token is required; when it is absent, JsonMissingException is mapped to
            // KO_INPUT_VAL before any signature check runs.
            String signature = (String) source.getRequired(FieldKey.FINGERPRINT_SESSION_TOKEN);

            if (!isValidSignature(signature, context)) {
                // When the inherited isValidSignature rejects the token, the call fails with
                // KO_FP_TOKEN and stops before storage is read.
                throw new ServiceException(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode(""));
            }

            try {
                // Any exception while reading the optional UID, not only a missing key, falls back
                // to an empty uid, so a login without a uid still goes ahead.
                uid = (String) source.getOptional(FieldKey.UID, false);
            } catch (Exception e) {
                uid = "";
            }
        } catch (JsonMissingException ex) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, ex.getMessage());
        }

        SecureStorage storage = new SecureStorage(context);
        String act = storage.readSetting(StorageKey.ACTIVATION_CODE);
        String counter = storage.readSetting(StorageKey.COUNTER);

        // All three conditions must hold: the active flag set, and both the activation code and
        // the counter present. If any one fails, KO_NOT_ACTIVE_ERROR is thrown and nothing is put
        // into the executor.
        if (!storage.isMobileBankingActive() || act == null || counter == null) {
            throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR,
                    ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());
        }

        JSONObject settings = FingerprintUtils.loadSettings(storage);

        try {
            settings.getString(FieldKey.TRD.getKey());
        } catch (JSONException ignored) {

        }

        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        PayloadCrypto crypto = new PayloadCrypto();
        // The stored counter is parsed as an int and passed as the encryption mode argument, so it
        // must be a decimal integer string.
        String encryptedAct = crypto.encryptWithMode(null, act, Integer.parseInt(counter));

        executor.put(ParamKey.ACT, encryptedAct);
        executor.put(ParamKey.UID, uid);

        // activate is called only after ACT and UID are in the executor, and only when every check
        // above has passed.
        activate(context);
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    @Override
    protected void execute(JsonSource source, ParamContainer executor, ContextWrapper context)
            throws ServiceException {
        logStep(this.getClass().getSimpleName(), completeEvent);

        // The executor data is replaced with the response JSON first, and UID and OTPS are put
        // after it.
        copyInputs(source, executor);

        try {
            String uid = (String) source.getRequired(FieldKey.UID);
            SecureStorage storage = new SecureStorage(context);
            String stringSettings = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);

            JSONObject json = new JSONObject(stringSettings);
            // The OTPS value is read by the text of ParamKey.OTPS. A missing key or settings that
            // do not parse both throw JSONException, which is mapped to KO_JSON_PARSER with a
            // fixed message.
            String otps = json.getString(ParamKey.OTPS.getText());

            executor.put(ParamKey.UID, uid);
            executor.put(ParamKey.OTPS, otps);
        } catch (JsonMissingException ex) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, ex.getMessage());
        } catch (JSONException e) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER,
                    SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
        }
    }
}
