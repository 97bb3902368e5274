package eu.fennonex.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameter map of a request: a JSON object, written and read as JSON text.
 */
public class ParamMap extends JSONObject {

	public ParamMap() {
		super();
	}

	public ParamMap(String json) throws JSONException {
		super(json);
	}
}
