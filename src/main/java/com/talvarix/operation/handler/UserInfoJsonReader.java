/*
 * Returns the whole stored user-info JSON object as the response data: prepare reads the USER_INFO
 * setting from SecureStorage, parses it and hands the object to resp.setData.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoJsonReader extends BaseHandler{

    @Override
    protected void prepare(JsonSource data, ParamContainer resp, ContextWrapper context) throws ServiceException {

        logEntry(getClass().getSimpleName(), startEvent);

        try {

            SecureStorage secureStorage = new SecureStorage(context);
            String userInfo = secureStorage.readSetting(StorageKey.USER_INFO);
            // No stored user info gives KO_READING_ERROR rather than an empty object.
            if (userInfo == null) {
                throw new ServiceException(ErrorCode.KO_READING_ERROR, SimpleStringDecoder.decode("640028593243501A1922552F15552D5C0B07302C173343253B3C11505648525501585C113D3A0A5A10042419125549"));
            } else {
                JSONObject userInfoJson = new JSONObject(userInfo);
                resp.setData(userInfoJson);
            }

        } catch (JSONException ex) {
            // Malformed stored JSON is reported as KO_JSON_PARSER with a fixed message, and the
            // parser's own text is not passed on.
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F1635104509223F5A2E521330580B07213017322A2532271153474D44"));
        }
    }

}
