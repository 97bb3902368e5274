package com.talvarix.json.reader;

import static com.talvarix.der.SimpleStringDecoder.decode;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {

    private JSONObject json;

    /**
     * Null or empty text gives an empty object instead of an error. Any parse failure becomes
     * MalformedJsonException with a fixed message, and the cause is not attached.
     */
    public JsonReader(String jsonString) throws MalformedJsonException {
        try {
            if (jsonString != null && jsonString.length() > 0) {
                json = new JSONObject(jsonString);
            }
            else {
                json = new JSONObject();
            }
        }
        catch (Exception e) {
            throw new MalformedJsonException(decode("601A221B2B55581B703C5232465A2A574E533C2652240628263141414B450152444544543B721D1F07113D1E025548201C3443540F35"));
        }
    }

    /**
     * Throws only when the key is absent. A JSON null value is returned as JSONObject.NULL.
     */
    public Object getValue(JsonKey key) throws MissingValueException {
        try {
            return json.get(key.getValue());
        }
        catch (JSONException e) {
            throw new MissingValueException(decode("601A221B2B55581B703E5634475A21460749336319251A6B7C68") + key.getValue() + decode("10416D1F355F58482424566051562742175720261660102E263E54470E53445251585C422C72021F0712331714"));
        }
    }

    public boolean hasKey(JsonKey key) {
        return json.has(key.getValue());
    }

}
