package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.core.ServiceException;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talvarix.model.error.ErrorCode.KO_FP_TOKEN;
import static com.talvarix.model.error.ErrorCode.KO_INPUT_VAL;
import static com.talvarix.model.error.ErrorCode.KO_JSON_PARSER;
import static com.talvarix.model.error.ErrorCode.KO_NOT_ACTIVE_ERROR;

/**
 * {@link com.talvarix.core.Operation#AUTH_BIOMETRICS} handler.
 */
class AuthBiometrics extends BaseHandler {
    private String actionName = SimpleStringDecoder.decode("511D391105595A05353841295640");

    /**
     * validates the fingerprint session token, then returns the stored OTPs and the user id
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if the fingerprint token is invalid, if an input field is missing, if mobile banking is not active or if the stored settings hold no OTPs
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        String OTPs;
        try {
            String fpToken;
            String UID;
            try {
                fpToken = (String) input.getRequired(FieldKey.FINGERPRINT_SESSION_TOKEN);
                if (this.isValidSignature(fpToken, caller)) {
                    try {
                        UID = (String) input.getOptional(FieldKey.UID, false);
                    } catch (Exception ignored) {
                        UID = "";
                    }
                } else {
                    throw new ServiceException(KO_FP_TOKEN, SimpleStringDecoder.decode(""));
                }

                SecureStorage storage = new SecureStorage(caller);
                if (!storage.isMobileBankingActive()) {
                    throw new ServiceException(KO_NOT_ACTIVE_ERROR, KO_NOT_ACTIVE_ERROR.getMessage());
                }

                JSONObject settings = FingerprintUtils.loadSettings(storage);
                OTPs = settings.getString(FieldKey.OTPS.getKey());
                output.put(ParamKey.OTPS, OTPs);
                output.put(ParamKey.UID, UID);

                activate(caller);
            } catch (JsonMissingException e) {
                throw new ServiceException(KO_INPUT_VAL, e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServiceException(KO_JSON_PARSER, e.getMessage());
        }
    }
}
