package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;

import static com.talvarix.model.error.ErrorCode.KO_GENERIC_ERROR;
import static com.talvarix.model.error.ErrorCode.KO_INPUT_VAL;
import static com.talvarix.model.error.ErrorCode.KO_NOT_ACTIVE_ERROR;

/**
 * {@link com.talvarix.core.Operation#CHECK_ADES_CODE} handler.
 */
class CheckAdesCode extends BaseHandler{
    /**
     * locally verifies the correctness of a given ades code
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if the secure storage is not initialized or no ade code is available
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            String adesCode = (String) input.getRequired(FieldKey.ADESION_CODE);

            SecureStorage storage = new SecureStorage(caller);
            String adescodeCrypted = storage.readSetting(StorageKey.ADESION_CODE_C);
            if (adescodeCrypted == null) {
                throw new ServiceException(KO_NOT_ACTIVE_ERROR, KO_NOT_ACTIVE_ERROR.getMessage());
            }

            PayloadCrypto crypto = new PayloadCrypto();
            String adesCodeCryptedSalted = crypto.sha1Dated(adesCode);
            if (!adescodeCrypted.equalsIgnoreCase(adesCodeCryptedSalted)) {
                throw new ServiceException(KO_GENERIC_ERROR, SimpleStringDecoder.decode("671A22172010540C353F5A2F5B13275F0A42"));
            }
        } catch (JsonMissingException e) {
            throw new ServiceException(KO_INPUT_VAL, e.getMessage());
        }
    }
}
