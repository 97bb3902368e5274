/*
 * A keyed parameter set backed by a JSONObject, which can also be exported as a string-to-string
 * map.
 */
package com.talvarix.model.session.params;

import android.support.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

public interface ParamContainer {

    void put(ParamKey key, @NonNull Object value);

    void setData(JSONObject data);

    JSONObject getData();

    Map<String, String> toMap();
}
