/*
 * Parses response text once into a JSONObject and exposes three string fields under fixed names.
 * Null or empty text becomes an empty object, so construction succeeds and every getter then
 * throws MissingFieldException. A parse failure becomes InvalidResponseException with a fixed
 * message and no attached cause.
 */
package com.talvarix.json.response;

import static com.talvarix.der.SimpleStringDecoder.decode;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseReader {

    /**
     * These three use the same encoded text as ParamKey.ACTION, KEY_B and IV, so they name the
     * same fields.
     */
    private static final String ACTION_NAME = decode("51");
    private static final String KEY_NAME = decode("52");
    private static final String IV_NAME = decode("53");

    private JSONObject json;

    public JsonResponseReader(String jsonString) throws InvalidResponseException {
        try {
            if (jsonString != null && jsonString.length() > 0) {
                json = new JSONObject(jsonString);
            }
            else {
                json = new JSONObject();
            }
        }
        catch (Exception e) {
            throw new InvalidResponseException(decode("601A221B2B555848202D41335C5D23101A4F3163172E00392D3845504A0152445341574369200A09040E3C0314"));
        }
    }

    /**
     * getString throws JSONException when the field is absent, and this rethrows it with a fixed
     * message.
     */
    public String getAction() throws MissingFieldException {
        try {
            return json.getString(ACTION_NAME);
        }
        catch (JSONException e) {
            throw new MissingFieldException(decode("601A221B2B55581B703E5634475A214607493363172E00392D3845504A015140585B5D502D7209081B0C7204195548281724424C1824295760465636460B557431173313243A3B54"));
        }
    }

    public String getKey() throws MissingFieldException {
        try {
            return json.getString(KEY_NAME);
        }
        catch (JSONException e) {
            throw new MissingFieldException(decode("601A221B2B55581B703E5634475A21460749336301290425742E435A430155494417575F2A20160A0004365002551A3B1C3510470D233C5C2E4656"));
        }
    }

    public String getIv() throws MissingFieldException {
        try {
            return json.getString(IV_NAME);
        }
        catch (JSONException e) {
            throw new MissingFieldException(decode("601A221B2B55581B703E5634475A21460749336311321A3B202711464B5252484E59125A2C2B4F1C060E3F5005580D6D1C295347112038562415402142184226630025103B3B264250"));
        }
    }

}
