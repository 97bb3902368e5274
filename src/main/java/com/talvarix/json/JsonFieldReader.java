/*
 * Parses a JSON message once, at construction, and reads its fields by FieldKey. It turns org.json
 * failures into this package's exceptions or into null. getRequired, getOptional and getString all
 * go through readValue, which can also reject blank values. They differ in whether blank checking
 * is forced and whether a failure is thrown as JsonMissingException or swallowed as null.
 */
package com.talvarix.json;

import com.talvarix.der.SimpleStringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldReader implements JsonSource {

    private JSONObject json;

    public JsonFieldReader(String jsonMessage) throws JsonParseException {

        try {
            // Null, empty or one-character input gives an empty object with no parse attempt. For
            // example "{" has length 1 and yields an empty object, so later reads fail as missing
            // fields rather than here.
            if (jsonMessage != null && jsonMessage.length() > 1)
                json = new JSONObject(jsonMessage);
            else
                json = new JSONObject();

        } catch (Exception ex) {
            // Any exception from parsing, not only JSONException, becomes a JsonParseException,
            // and the original cause is not attached.
            throw new JsonParseException(SimpleStringDecoder.decode("601A221B2B55581B703C5232465A2A574E533C2652300232382750510E534442445E44542D72061454083C000444"));
        }
    }


    @Override
    public Object getRequired(FieldKey key) throws JsonMissingException {

        try {
            // Blank checking is always on for required reads, so an empty or whitespace-only value
            // counts as missing.
            return readValue(key, true);
        }
        catch (Exception ex) {
            // Catches both an absent key, which makes get throw JSONException, and a blank value
            // rejected by readValue; the message is the decoded text followed by the field's key.
            throw new JsonMissingException(SimpleStringDecoder.decode("75102E1C37445C073E6C412554572D5E09073D2D0235176B1E3B5E5B0E474E53015C5748696F4F") + key.getKey());
        }
    }

    @Override
    public Object getOptional(FieldKey key, boolean avoidNullString) {

        try {
            return readValue(key, avoidNullString);
        }
        catch (Exception ex) {
            // Returns null both for an absent key and, when avoidNullString is true, for a blank
            // value, so callers can't tell the two apart.
            return null;
        }
    }

    @Override
    public String getString(FieldKey key, boolean avoidNullString) {

        try {
            // A present value that is not a String, such as a number, fails the cast and yields
            // null; it is not converted to text.
            return (String)readValue(key, avoidNullString);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private Object readValue(FieldKey key, boolean avoidNullString) throws JsonMissingException, JSONException {

        // JSONObject.get throws JSONException for an absent key. A JSON null comes back as
        // JSONObject.NULL, whose toString is "null", so it passes the blank check below.
        Object value = json.get(key.getKey());

        // Trims, then compares with the empty string. For example "  " trims to "" and is
        // rejected, while "0" is kept.
        if (avoidNullString && (value == null || value.toString().trim().equalsIgnoreCase("")))
            throw new JsonMissingException(SimpleStringDecoder.decode("640028592A515B0C31385C324C132F5517077C") + key.getKey()
                    + SimpleStringDecoder.decode("1948240A675E5A1C703C412546562A444E4826631B34443874265E410E424E5353525145693B015A00093750185E18380D674054113C235224"));

        return value;
    }


    @Override
    public JSONObject getJson() {
        // Returns the internal object itself, not a copy, so changes made by the caller affect
        // later reads.
        return this.json;
    }

    @Override
    public boolean hasKey(FieldKey key) {

        // Checks presence only: a key mapped to a blank string still returns true here, even
        // though getRequired would reject it.
        return json.has(key.getKey());

    }
}
