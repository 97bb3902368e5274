/*
 * Builds an encrypted online payload. It reads the payload and type, rejects any type outside two
 * accepted values, and for the first of them enriches the JSON payload with the device signature,
 * a hashed device id and the library version before calling PayloadCrypto.buildPayload. The crypto
 * result is parsed as JSON: a status other than the expected code becomes KO_EKEY, and otherwise
 * its content field becomes the RESPONSE output. Missing inputs map to KO_INPUT_VAL, and JSON
 * errors outside the enrichment step map to KO_JSON_PARSER.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.device.DeviceInfo;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talvarix.model.error.ErrorCode.KO_EKEY;
import static com.talvarix.model.error.ErrorCode.KO_INPUT_VAL;
import static com.talvarix.model.error.ErrorCode.KO_JSON_PARSER;

/**
 * {@link com.talvarix.core.Operation#CRYPTO_SERVICE_ONLINE} handler.
 */
class CryptoServiceOnline extends BaseHandler {

    /**
     * generates an online crypted payload
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if the payload or type fields are missing, or if a type different from SimpleStringDecoder.decode("75") or SimpleStringDecoder.decode("74") is encountered or if an exception is thrown during the generation of the payload
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            String payload = (String) input.getRequired(FieldKey.PAYLOAD);
            String type = (String) input.getRequired(FieldKey.TYPE);

            if (!type.equalsIgnoreCase(SimpleStringDecoder.decode("75")) &&
                    !type.equalsIgnoreCase(SimpleStringDecoder.decode("74"))) {
                throw new ServiceException(KO_INPUT_VAL, SimpleStringDecoder.decode("64113D1C6740541A312156345041645D1B5420631025432E3D3C59505C01066406175D4369752B5D"));
            }

            // add device descriptor, fingerprint and library version to the payload
            if (type.equalsIgnoreCase(SimpleStringDecoder.decode("75"))) {
                // A payload that does not parse as a JSON object skips enrichment: the exception
                // is caught here, not by the outer KO_JSON_PARSER handler, and the original string
                // goes on to buildPayload unchanged.
                try {
                    JSONObject payLoadJson = new JSONObject(payload);
                    payLoadJson.put(ParamKey.DEV_DESCRIPTOR.getText(), DeviceInfo.getDeviceSignature(caller));
                    String deviceIdHash = DeviceInfo.getDeviceIdHash(caller);
                    // The fingerprint field carries the device id hash after passing it once more
                    // through PayloadCrypto.sha1, not the raw hash that GetDeviceInfo outputs.
                    payLoadJson.put(ParamKey.FINGERPRINT.getText(), new PayloadCrypto().sha1(deviceIdHash));
                    payLoadJson.put(ParamKey.LIBRARY_VERSION.getText(), "v2.2.2");
                    payload = payLoadJson.toString();
                } catch (JSONException e) {
                    // swallow it
                }
            }

            // The signature is read again because buildPayload needs it for both accepted types,
            // while the read above happens only for the enriched type.
            String deviceDescriptor = DeviceInfo.getDeviceSignature(caller);
            PayloadCrypto crypto = new PayloadCrypto();

            String result = crypto.buildPayload(type, payload, deviceDescriptor);
            JSONObject jsonResponse = new JSONObject(result);
            // The crypto result must be a JSON object holding both the status field and the
            // content field; if it is not JSON, or either field is absent, getString throws
            // JSONException and the caller receives KO_JSON_PARSER.
            String responseStatus = jsonResponse.getString(SimpleStringDecoder.decode("420B"));
            if (!responseStatus.equalsIgnoreCase(SimpleStringDecoder.decode("00"))) {
                throw new ServiceException(KO_EKEY, SimpleStringDecoder.decode("751A3F163510560734290960") + responseStatus + SimpleStringDecoder.decode("0B48001C3443540F357613") + jsonResponse.getString(SimpleStringDecoder.decode("5D0D3E0A265750")));
            }

            // get is used instead of getString, so a nested JSON value is stored as it is rather
            // than being converted to text.
            output.put(ParamKey.RESPONSE, jsonResponse.get(SimpleStringDecoder.decode("5D0D3E0A265750")));
        } catch (JsonMissingException e) {
            throw new ServiceException(KO_INPUT_VAL, e.getMessage());
        } catch (JSONException e) {
            throw new ServiceException(KO_JSON_PARSER, SimpleStringDecoder.decode("601A221B2B55581B703E5634475A214607493363172E00392D3845504A01534452425E45"));
        }
    }
}
