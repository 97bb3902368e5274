/*
 * Base for response messages. Subclasses set status, code and payload, and toJson writes these
 * three into one JSON object string. The keys are decoded once, when the class loads.
 */
package com.talvarix.model;

import com.talvarix.der.SimpleStringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseBase {

    private static final String statusKey = SimpleStringDecoder.decode("431C2C0D3243");

    private static final String codeKey = SimpleStringDecoder.decode("431C2C0D324376073429");

    private static final String payloadKey = SimpleStringDecoder.decode("5D0D3E0A265750");

    protected String status;

    protected int code;

    protected Object payload;

    public String toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put(statusKey, status);
            json.put(codeKey, code);
            // org.json's put with a null value removes the key, so a null payload is simply absent
            // from the output.
            json.put(payloadKey, payload);
        }
        catch (JSONException ex) {
            // ignored: whatever was added so far is returned
        }

        // If a put fails, the string still holds the fields added before it.
        return json.toString();
    }
}
