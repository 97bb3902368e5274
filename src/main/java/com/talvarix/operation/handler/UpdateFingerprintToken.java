/*
 * Replaces one stored fingerprint challenge token with the NEW_TOKEN input. The optional TYPE
 * field picks the device or the login challenge key, with the device key as the default. The
 * settings JSON is loaded from the context, must already contain that key, and is saved back with
 * the new value. Missing inputs give KO_INPUT_VAL, an absent key gives KO_FP_NOT_ACTIVE_ERROR, and
 * settings JSON errors give KO_JSON_PARSER.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.core.ServiceException;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talvarix.model.error.ErrorCode.KO_FP_NOT_ACTIVE_ERROR;
import static com.talvarix.model.error.ErrorCode.KO_INPUT_VAL;
import static com.talvarix.model.error.ErrorCode.KO_JSON_PARSER;

/**
 * {@link com.talvarix.core.Operation#UPDATE_FINGERPRINT_TOKEN} handler.
 */
class UpdateFingerprintToken extends BaseHandler {

    /**
     * updates the fingerprint token
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if fingerprint is not active or invalid
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            String settingsKey = null;

            String newToken = (String) input.getRequired(FieldKey.NEW_TOKEN);
            if (input.hasKey(FieldKey.TYPE)) {
                String type = (String) input.getRequired(FieldKey.TYPE);
                // A TYPE that matches neither value leaves settingsKey null; no stored key can
                // match it, so the request ends with KO_FP_NOT_ACTIVE_ERROR rather than an input
                // error.
                if (type.equalsIgnoreCase(SimpleStringDecoder.decode("63"))) {
                    settingsKey = FingerprintKeys.DEVICE_CHALLENGE_KEY;
                } else if (type.equalsIgnoreCase(SimpleStringDecoder.decode("7C"))) {
                    settingsKey = FingerprintKeys.LOGIN_CHALLENGE_KEY;
                }
            } else { // default is the device challenge key
                settingsKey = FingerprintKeys.DEVICE_CHALLENGE_KEY;
            }

            JSONObject json = FingerprintUtils.loadSettingsFromContext(caller);

            // The key must already exist, so this handler never creates a challenge entry; the
            // empty strings that EnableFingerprint writes for disabled features still count as
            // present.
            if (!json.has(settingsKey)) {
                throw new ServiceException(KO_FP_NOT_ACTIVE_ERROR, KO_FP_NOT_ACTIVE_ERROR.getMessage());
            }

            json.put(settingsKey, newToken);
            // The whole loaded settings object is written back, so all other keys are kept with
            // their current values.
            FingerprintUtils.saveSettingsToContext(caller, json);
        } catch (JsonMissingException e) {
            throw new ServiceException(KO_INPUT_VAL, e.getMessage());
        } catch (JSONException e) {
            throw new ServiceException(KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
        }
    }
}
