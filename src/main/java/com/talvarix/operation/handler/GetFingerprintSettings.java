package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.core.ServiceException;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link com.talvarix.core.Operation#GET_FINGERPRINT_SETTINGS} handler.
 */
class GetFingerprintSettings extends BaseHandler {


    /**
     * gets fingerprint settings, falling back to default values if the stored settings are invalid
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            JSONObject settingsJson = FingerprintUtils.loadSettingsFromContext(caller);
            String login = settingsJson.getString(FingerprintKeys.LOGIN_ENABLED_KEY);
            String transaction = settingsJson.getString(FingerprintKeys.DEVICE_ENABLED_KEY);
            String limits = settingsJson.getString(FingerprintKeys.LIMITS_MODE_KEY);

            // noinspection HardCodedStringLiteral
            output.put(ParamKey.FINGERPRINT_LOGIN, login);
            // noinspection HardCodedStringLiteral
            output.put(ParamKey.FINGERPRINT_AUTH, transaction);
            // noinspection HardCodedStringLiteral
            output.put(ParamKey.FINGERPRINT_LIMITS, limits);
        } catch (JSONException e) {
            // noinspection HardCodedStringLiteral
            output.put(ParamKey.FINGERPRINT_LOGIN, SimpleStringDecoder.decode("5609210A22"));
            // noinspection HardCodedStringLiteral
            output.put(ParamKey.FINGERPRINT_AUTH, SimpleStringDecoder.decode("5609210A22"));
            // noinspection HardCodedStringLiteral
            output.put(ParamKey.FINGERPRINT_LIMITS, SimpleStringDecoder.decode("1D59"));
        }
    }
}
