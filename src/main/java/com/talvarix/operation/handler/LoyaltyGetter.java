/*
 * Returns the token stored under TokenKeys.KEY_EXTRA in secure storage as the LYL output. The
 * lookup goes through the inherited getToken method. A null or empty token raises
 * KO_LOGIN_REQUIRED, and a JSON failure during the lookup raises KO_JSON_PARSER.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.core.ServiceException;
import com.talvarix.core.TokenKeys;
import com.talvarix.fingerprint3.SecureStorage;

import org.json.JSONException;

import static com.talvarix.model.error.ErrorCode.KO_JSON_PARSER;
import static com.talvarix.model.error.ErrorCode.KO_LOGIN_REQUIRED;

/**
 * {@link com.talvarix.core.Operation#LOYALTY_GETTER} handler.
 */
public class LoyaltyGetter extends BaseHandler {

    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper context) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            final SecureStorage storage = new SecureStorage(context);
            final String loyalty = getToken(TokenKeys.KEY_EXTRA, storage);
            // The null check must come first; comparing against the empty literal then works as a
            // plain emptiness test, since letter case is irrelevant for an empty string.
            if (loyalty == null || "".equalsIgnoreCase(loyalty)) {
                throw new ServiceException(KO_LOGIN_REQUIRED, KO_LOGIN_REQUIRED.getMessage());
            }
            output.put(ParamKey.LYL, loyalty);
        } catch (JSONException e) {
            throw new ServiceException(KO_JSON_PARSER, e.getMessage());
        }
    }
}
