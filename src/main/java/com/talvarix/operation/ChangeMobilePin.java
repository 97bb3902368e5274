/*
 * Handles a mobile PIN change. prepare validates the format of the old and new PINs and requires a
 * stored activation code and counter. It then copies the inputs and adds an encrypted activation
 * value. execute only copies the response inputs into the container.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.security.mpin.MpinNotValidException;
import com.talvarix.security.mpin.MpinValue;

class ChangeMobilePin extends BaseAction {
    private final String changeMobilePinTag = SimpleStringDecoder.decode("53002C17205578383922");


    @Override
    protected void prepare(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), startEvent);

        try {
            String oldMpin = (String) jsonSource.getRequired(FieldKey.OLD_MPIN);
            String mpin = (String) jsonSource.getRequired(FieldKey.MPIN);
            // Both objects are built only for their constructor checks. An invalid PIN throws
            // MpinNotValidException, which is mapped to KO_MPIN_NOT_VALID, before storage is
            // touched.
            new MpinValue(oldMpin);
            new MpinValue(mpin);

            // Recupero mpin e counter per la generazione dell'azioneCode
            SecureStorage storage = new SecureStorage(context);
            // The current stored code, not the new PIN, is encrypted. The stored counter is parsed
            // as an integer; a device without them is not active.
            String activationCode = storage.readSetting(StorageKey.ACTIVATION_CODE);
            String counter = storage.readSetting(StorageKey.COUNTER);
            if (activationCode == null || counter == null) {
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());
            }

            // Inputs are copied only after the activation check passes. On a device that is not
            // active, this method never writes to the container.
            copyInputs(jsonSource, paramContainer);

            // The first argument is null, as in the biometrics setup. A non-numeric counter throws
            // NumberFormatException, which neither catch handles.
            String act = new PayloadCrypto().encryptWithMode(null, activationCode, Integer.parseInt(counter));
            paramContainer.put(ParamKey.ACT, act);


        } catch (MpinNotValidException e) {
            throw new ServiceException(ErrorCode.KO_MPIN_NOT_VALID, e.getMessage());
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        }
    }

    @Override
    protected String getActionName() {
        return changeMobilePinTag;
    }


    @Override
    protected void execute(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) {

        logStep(getClass().getSimpleName(), completeEvent);

        // Completion has no failure path of its own. It only logs and copies.
        copyInputs(jsonSource, paramContainer);
    }
}
