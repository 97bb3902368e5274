/*
 * Performs a PIN login. prepare requires a uid and a PIN, left-pads the uid to length 8 and puts
 * both into the executor. When processLocal gets result "0", execute copies the decrypted response
 * into the executor unchanged.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.core.ServiceException;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

/**
 * Execute PIN login operation.
 */
class PinLoginAction extends BaseAction {

    private final String actionName = SimpleStringDecoder.decode("511D3911225E4101332D47295A5D");

    @Override
    protected void prepare(JsonSource source, ParamContainer executor, ContextWrapper context)
            throws ServiceException {
        logStep(this.getClass().getSimpleName(), startEvent);

        try {
            String uid = (String) source.getRequired(FieldKey.UID);
            // If either UID or PIN is missing, the call fails with KO_INPUT_VAL and nothing is put
            // into the executor.
            String pin = (String) source.getRequired(FieldKey.PIN);

            uid = padWithZeros(uid);
            executor.put(ParamKey.UID, uid);
            executor.put(ParamKey.PIN, pin);
        } catch (JsonMissingException ex) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, ex.getMessage());
        }
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    @Override
    protected void execute(JsonSource source, ParamContainer executor, ContextWrapper context) {
        logStep(this.getClass().getSimpleName(), completeEvent);

        // The executor data is replaced by the response JSON, so the returned session holds
        // whatever the server sent.
        copyInputs(source, executor);
    }

    /**
     * The loop runs 8 - length times and inserts a fixed decoded string at the front each time.
     * For example, "12345" gets three insertions and an 8-character uid gets none. Strings longer
     * than 8 are returned unchanged.
     */
    private String padWithZeros(String str) {
        StringBuilder sb = new StringBuilder();

        sb.append(str);

        if (str.length() <= 8) {
            int zeros = 8 - sb.length();

            for (int i = 0; i < zeros; ++i) {
                sb.insert(0, SimpleStringDecoder.decode("00"));
            }

            return sb.toString();
        }

        return str;
    }
}
