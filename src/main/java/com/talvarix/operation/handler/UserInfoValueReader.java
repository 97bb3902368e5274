/*
 * Returns one entry of the stored user-info JSON: prepare takes the KEY field from the request,
 * reads and parses the USER_INFO setting from SecureStorage and puts the entry's string value into
 * the response as VALUE.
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
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoValueReader extends BaseHandler {

    @Override
    protected void prepare(JsonSource data, ParamContainer resp, ContextWrapper context) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            // A missing KEY field raises JsonMissingException, reported as KO_INPUT_VAL.
            String key = (String) data.getRequired(FieldKey.KEY);
            SecureStorage secureStorage = new SecureStorage(context);
            String userInfo = secureStorage.readSetting(StorageKey.USER_INFO);
            // Nothing stored yet gives KO_READING_ERROR before any parsing.
            if (userInfo == null) {
                throw new ServiceException(ErrorCode.KO_READING_ERROR, SimpleStringDecoder.decode("640028593243501A1922552F15552D5C0B073B2D52340B2E742C54434742440145585742693C000E54042A19024449"));
            } else {
                JSONObject userInfoJson = new JSONObject(userInfo);
                // getString throws JSONException for a key that is not present, so an unknown key
                // ends up as the same KO_JSON_PARSER error as corrupt stored data.
                String value = userInfoJson.getString(key);
                resp.put(ParamKey.VALUE, value);
            }
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (JSONException ex) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F1635104509223F5A2E521330580B07213017322A2532271153474D44014E4512432C261D1311173B1E16101C251C674654042529"));
        }
    }

}
