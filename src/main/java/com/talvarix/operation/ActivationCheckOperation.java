/*
 * Builds the request parameters for an activation check and, on completion, saves the returned
 * request token. prepare takes the caller's UID and requires an activation code and a counter
 * already in SecureStorage. It encrypts the code with the counter through PayloadCrypto and puts
 * APIT, ACT and UID into the container. execute reads UID and APIT from its input, hands APIT to
 * storeTokens and passes UID on.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.core.TokenKeys;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONException;

public class ActivationCheckOperation extends BaseAction {
    private String operationName = SimpleStringDecoder.decode("6301211C2944790737255D");

    @Override
    protected String getActionName() {
        return operationName;
    }


    @Override
    protected void prepare(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) throws ServiceException {
        logStep(getClass().getSimpleName(), startEvent);
        String uid="";
        String idActive="";
        String apit;

        try {

            try {
                // A missing UID becomes a KO_INPUT_VAL ServiceException carrying the parser's
                // message, before storage is read.
                uid = (String) inputJson.getRequired(FieldKey.UID);
            } catch (JsonMissingException e) {
                throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
            }

            SecureStorage secureStorage = new SecureStorage(contextWrapper);
            secureStorage.readSetting(StorageKey.TOKENS);
            idActive = secureStorage.readSetting(StorageKey.ACTIVATION_CODE);
            String counter = secureStorage.readSetting(StorageKey.COUNTER);
            int counter_Int = 0;

            // If either stored value is absent, the request stops with KO_NOT_ACTIVE_ERROR, and
            // nothing has been put into params yet.
            if(idActive == null || counter == null)
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());

            apit = getToken(TokenKeys.KEY_REQUEST_ID, secureStorage);
            params.put(ParamKey.APIT, apit);

            // The stored counter must be a decimal integer. A NumberFormatException is not caught
            // here, because only JSONException is handled, and by then APIT is already in params.
            counter_Int = Integer.parseInt(counter);
            PayloadCrypto crypt = new PayloadCrypto();
            // The parsed counter is the third argument, so the ACT value sent depends on the
            // stored counter as well as the code.
            idActive = crypt.encryptWithMode(null,idActive,counter_Int);

            params.put(ParamKey.ACT, idActive);
            params.put(ParamKey.UID, uid);

        }catch(JSONException e){
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        }
    }

    @Override
    protected void execute(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) throws ServiceException {
        logStep(getClass().getSimpleName(), completeEvent);
        SecureStorage secureStorage = new SecureStorage(contextWrapper);
        try {
            String uid = (String) inputJson.getRequired(FieldKey.UID);
            String apit = inputJson.getString(FieldKey.APIT, true);
            // Only the request-id slot gets a value; the first and third arguments are passed as
            // null.
            storeTokens(null, apit, null, secureStorage);
            params.put(ParamKey.UID, uid);
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        }
    }
}
