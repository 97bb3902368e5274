/*
 * Stores one key/value pair in the user-info JSON kept in SecureStorage. prepare reads the current
 * object, or starts an empty one when none is stored, puts the pair taken from the request and
 * writes the whole object back as a string.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoValueWriter extends BaseHandler {
    @Override
    protected void prepare(JsonSource data, ParamContainer resp, ContextWrapper context) throws ServiceException {

        logEntry(getClass().getSimpleName(), startEvent);

        try {
            String value;
            // Both KEY and VALUE are required; either one missing gives KO_INPUT_VAL and nothing
            // is written.
            String key = (String) data.getRequired(FieldKey.KEY);
            value = (String) data.getRequired(FieldKey.VALUE);
            SecureStorage secureStorage = new SecureStorage(context);
            String userInfo = secureStorage.readSetting(StorageKey.USER_INFO);
            JSONObject userInfoJson;
            // Existing entries are kept, so only the requested key is added or replaced.
            if (userInfo != null) {
                userInfoJson = new JSONObject(userInfo);
                if (userInfoJson.has(key)) {
                    String oldValue = userInfoJson.getString(key);
                    oldValue.equalsIgnoreCase(value);
                }
                // put replaces any earlier value under the same key, so the last write wins.
                userInfoJson.put(key, value);
                secureStorage.writeSetting(StorageKey.USER_INFO, userInfoJson.toString());
            } else {
                // The first write creates the object: key "a" with value "b" stores {"a":"b"}.
                userInfoJson = new JSONObject();
                userInfoJson.put(key, value);
                secureStorage.writeSetting(StorageKey.USER_INFO, userInfoJson.toString());
            }
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (JSONException ex) {
            // Stored text that does not parse throws before any write, so a corrupt setting is
            // left unchanged and reported as KO_JSON_PARSER.
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F1635104509223F5A2E521330580B07213017322A2532271153474D44"));
        }
    }
}
