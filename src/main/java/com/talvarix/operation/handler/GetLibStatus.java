package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.fingerprint3.SecureStorage;

/**
 * {@link com.talvarix.core.Operation#GET_LIB_STATUS} handler.
 */
class GetLibStatus extends BaseHandler {

    /**
     * populates the output with information about library status
     *
     * @param input    input data
     * @param output   output data
     * @param context  calling context
     * @see SecureStorage
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper context) {
        logEntry(getClass().getSimpleName(), startEvent);
        if (SecureStorage.hasMobileBankingActiveFor(context)) {
            output.put(ParamKey.STATUS, SimpleStringDecoder.decode("01"));
        } else {
            output.put(ParamKey.STATUS, SimpleStringDecoder.decode("00"));
        }
    }
}
