/*
 * Read interface over a JSON message keyed by FieldKey. JsonFieldReader implements it and exposes
 * the parsed object through getJson.
 */
package com.talvarix.json;

import org.json.JSONObject;

public interface JsonSource {

    Object getRequired(FieldKey key) throws JsonMissingException;

    Object getOptional(FieldKey key, boolean avoidNullString) throws JsonMissingException;

    JSONObject getJson();

    String getString(FieldKey key, boolean avoidNullString);

    boolean hasKey(FieldKey key);
}
