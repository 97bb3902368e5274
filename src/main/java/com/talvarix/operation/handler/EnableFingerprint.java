package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.core.ServiceException;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talvarix.model.error.ErrorCode.KO_JSON_PARSER;

/**
 * {@link com.talvarix.core.Operation#ENABLE_FINGERPRINT} handler.
 */
class EnableFingerprint extends BaseHandler {

    /**
     * clears the stored challenge tokens of the disabled fingerprint features
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if the fingerprint settings are unavailable or invalid
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            JSONObject json = FingerprintUtils.loadSettingsFromContext(caller);
            boolean loginEnabled = Boolean.parseBoolean(json.getString(FingerprintKeys.LOGIN_ENABLED_KEY));
            boolean deviceEnabled = Boolean.parseBoolean(json.getString(FingerprintKeys.DEVICE_ENABLED_KEY));

            if (!loginEnabled) {
                json.put(FingerprintKeys.LOGIN_CHALLENGE_KEY, "");
            }

            if (!deviceEnabled) {
                json.put(FingerprintKeys.DEVICE_CHALLENGE_KEY, "");
            }

            FingerprintUtils.saveSettingsToContext(caller, json);
        } catch (JSONException e) {
            throw new ServiceException(KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
        }
    }
}
