package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;

import static com.talvarix.model.error.ErrorCode.KO_INPUT_VAL;

/**
 * {@link com.talvarix.core.Operation#CRYPTO_SERVICE_OFFLINE} handler.
 */
class CryptoServiceOffline extends BaseHandler {

    /**
     * generates a crypted offline payload
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if the payload or type fields are missing, or if a type different from SimpleStringDecoder.decode("75") or SimpleStringDecoder.decode("74") is encountered
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            String payload = (String) input.getRequired(FieldKey.PAYLOAD);
            String type = (String) input.getRequired(FieldKey.TYPE);

            if (!type.equalsIgnoreCase(SimpleStringDecoder.decode("75")) && !type.equalsIgnoreCase(SimpleStringDecoder.decode("74"))) {
                throw new ServiceException(KO_INPUT_VAL, SimpleStringDecoder.decode("64113D1C6740541A312156345041645D1B5420631025432E3D3C59505C01066406175D4369752B5D"));
            }

            PayloadCrypto crypto = new PayloadCrypto();
            String cryptedPayload = crypto.applyCache(type, payload);
            output.put(ParamKey.RESPONSE, cryptedPayload);
        } catch (JsonMissingException e) {
            throw new ServiceException(KO_INPUT_VAL, e.getMessage());
        }
    }
}
