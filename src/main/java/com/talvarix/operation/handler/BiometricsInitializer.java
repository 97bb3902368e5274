package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.fingerprint.FingerprintAuthenticator;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.core.ServiceException;

import static com.talvarix.model.error.ErrorCode.KO_FP_TOKEN;

/**
 * {@link com.talvarix.core.Operation#BIOMETRICS_INITIALIZER} handler.
 */
class BiometricsInitializer extends BaseHandler {

    /**
     * checks if fingerprint hardware is available
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if fingerprint is unavailable
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        boolean isEnabled = FingerprintAuthenticator.isHardwareAvailable(caller);
        if (!isEnabled) {
            throw new ServiceException(KO_FP_TOKEN, SimpleStringDecoder.decode("6400285923554301332913245A563710004820631A21152E74291153474F46445347405827264F09110F211F03"));
        }
    }
}
