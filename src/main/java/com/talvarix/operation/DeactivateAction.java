/*
 * Deactivates the device. prepare checks the signature method, encrypts the stored activation code
 * with the stored counter when both exist, copies the input JSON, and adds ACT and the signature
 * parameters. When processLocal gets result "0", execute copies the response into the executor and
 * deletes the fingerprint images.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONObject;

/**
 * Execute deactivation operation.
 */
class DeactivateAction extends BaseAction {

    private final String actionName = SimpleStringDecoder.decode("540D2C1A3359430924255C2E");

    /**
     * The signature method must pass isValidSignatureMethod (1 to 5, or -1). Otherwise KO_INPUT_VAL is thrown
     * with the rejected value in the message.
     */
    @Override
    protected void prepare(JsonSource source, ParamContainer executor, ContextWrapper context)
            throws ServiceException {
        logStep(this.getClass().getSimpleName() , startEvent);

        try {
            String signatureMethod = (String) source.getRequired(FieldKey.SIGNATURE_METHOD);

            if (!isValidSignatureMethod(signatureMethod)) {
                throw new ServiceException(ErrorCode.KO_INPUT_VAL,
                        SimpleStringDecoder.decode("640028593459520631384632501329551A4F3B275268") + signatureMethod +
                        SimpleStringDecoder.decode("1948241767445D0D70255D304047647A1D483A631B3343253B3C115641535344424313"));
            }

            // Activation code and counter come from the values ActivateAction stored.
            SecureStorage storage = new SecureStorage(context);
            String act = storage.readSetting(StorageKey.ACTIVATION_CODE);
            String counter = storage.readSetting(StorageKey.COUNTER);
            String encryptedAct = "";

            // When either value is missing, ACT is sent as an empty string and deactivation still
            // proceeds; AuthBiometricsAction fails in the same situation.
            if (act != null && counter != null) {
                // A stored counter that is not a decimal integer throws NumberFormatException,
                // which is mapped below to KO_GENERIC_ERROR.
                int intCounter = Integer.parseInt(counter);
                PayloadCrypto crypto = new PayloadCrypto();
                encryptedAct = crypto.encryptWithMode(null, act, intCounter);
            }

            // The input JSON is copied into the executor before ACT and SIGNATURE_PARAMS are put.
            copyInputs(source, executor);
            executor.put(ParamKey.ACT, encryptedAct);
            // SIGNATURE_PARAMS is required and must be a JSONObject; it is passed on as its string
            // form. If it is absent, JsonMissingException leads to KO_INPUT_VAL.
            executor.put(ParamKey.SIGNATURE_PARAMS, ((JSONObject) source.getRequired(FieldKey.SIGNATURE_PARAMS)).toString());
        } catch (JsonMissingException ex) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, ex.getMessage());
        } catch (NumberFormatException ex) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR,
                    SimpleStringDecoder.decode("64002859245F40062429416046472B420B43742A1C6017233168555058484244015E4111273D1B5A15413C051C520D3F"));
        }
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    @Override
    protected void execute(JsonSource source, ParamContainer executor, ContextWrapper context) {
        // execute has no failure path: it copies the response into the executor, then deletes the
        // fingerprint images.
        logStep(this.getClass().getSimpleName(), completeEvent);

        copyInputs(source, executor);

        clearSession(context);
    }
}
