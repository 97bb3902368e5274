/*
 * Handles a biometrics setup request in two phases. prepare checks that the device has an enrolled
 * fingerprint, reads the request type and the optional ids, and builds an encrypted activation
 * value from the stored code and counter. It then applies settings changes chosen by the type.
 * execute writes the server response into the fingerprint settings held by the context. Input and
 * JSON failures reach the caller as ServiceException with an error code.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.fingerprint.FingerprintAuthenticator;
import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.der.SimpleStringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
class BiometricsInitializerAction extends BaseAction {
    /**
     * Each string is decoded once per instance. The last three are compared case-insensitively
     * with the request type to choose a branch in prepare.
     */
    private final String biometricsTag = SimpleStringDecoder.decode("7906240D05595A05353841295640");
    private final String enrollType = SimpleStringDecoder.decode("420D2A");
    private final String operationType = SimpleStringDecoder.decode("511D3911");
    private final String tokenType = SimpleStringDecoder.decode("40093414225E411B");

    @Override
    protected void prepare(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), startEvent);

        // This check runs before any input or storage is read, so a device with no enrolled
        // fingerprint fails with KO_FP_TOKEN.
        if (!FingerprintAuthenticator.hasEnrolledFingerprints(context)) {
            throw new ServiceException(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode("6400285923554301332913245A563710004820631A21152E74291153474F46445347405827264F09110F211F03"));
        }

        String type;
        // The defaults stay in place if an optional read throws. The inner catch drops that
        // failure, so only a missing type aborts through the outer catch.
        String trd = "";
        String uid = "";
        try {
            type = (String) jsonSource.getRequired(FieldKey.TYPE);
            try {
                trd = (String) jsonSource.getOptional(FieldKey.TRD, false);
                uid = (String) jsonSource.getOptional(FieldKey.UID, false);
            } catch (Exception e) {
            }
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        }

        // Recupero mpin e counter per la generazione dell'azioneCode, si recuperano tutti i parametri presenti nel json
        SecureStorage storage = new SecureStorage(context);
        String mpin = storage.readSetting(StorageKey.ACTIVATION_CODE);
        String counter = storage.readSetting(StorageKey.COUNTER);
        JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
        // Settings that hold a session time but neither enabled flag get defaults filled in from storage
        // before the enrol or operation branch saves them.
        if (settings.has(FingerprintKeys.SESSION_TIME_KEY) &&
                !settings.has(FingerprintKeys.LOGIN_ENABLED_KEY) &&
                !settings.has(FingerprintKeys.DEVICE_ENABLED_KEY)) {
            try {
                // If filling the defaults throws, the assignment never happens, so settings keeps
                // its loaded contents and the flow continues.
                settings = FingerprintUtils.putDefaults(storage, settings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String act;
        // Both checks come before Integer.parseInt, which would throw NumberFormatException on a
        // null counter.
        if (mpin == null) {
            throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, SimpleStringDecoder.decode("710B3910315141013F221332504231591C4230"));
        }

        if (counter == null) {
            throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, SimpleStringDecoder.decode("7307381733554748222952245C5D23100B55262C00604B0501047D1C"));
        }

        // The first argument is null here, while Login passes the user PIN. The counter must parse
        // as a decimal int, for example "7" gives 7. A non-numeric stored value throws
        // NumberFormatException, which is not turned into a ServiceException.
        act = new PayloadCrypto().encryptWithMode(null, mpin, Integer.parseInt(counter));

        // The enrol type computes a result code and saves the settings. The operation type records
        // the operation marker, then saves the settings. The token type changes nothing. Any other
        // type, such as "X", throws KO_INPUT_VAL before anything reaches the container.
        if (type.equalsIgnoreCase(enrollType)) {
            FingerprintUtils.computeResultCode(jsonSource, context);
            FingerprintUtils.saveSettings(storage, settings);
        } else if (type.equalsIgnoreCase(operationType)) {
            storage.writeSetting(StorageKey.SDS_OPE, operationType);
            FingerprintUtils.saveSettings(storage, settings);
        } else if (!type.equalsIgnoreCase(tokenType)) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("6609210C22105A0E70385B25151430491E4273630221112A392D45505C01485201595D456931000806043104"));
        }

        // UID, ACT and TYPE are put after the copied inputs. uid is still the empty default if the
        // optional read threw.
        copyInputs(jsonSource, paramContainer);
        paramContainer.put(ParamKey.UID, uid);
        paramContainer.put(ParamKey.ACT, act);
        paramContainer.put(ParamKey.TYPE, type);
    }

    @Override
    protected void execute(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), completeEvent);

        try {
            // Both values are required. The response text is stored in the context settings under
            // its own input key name and saved back to the context.
            String uid = (String) jsonSource.getRequired(FieldKey.UID);
            String pt = (String) jsonSource.getRequired(FieldKey.SDS_RESPONSE);
            if (pt.contains(SimpleStringDecoder.decode("5106290B28595152313C586D5E563D1D0646272B"))) {

            }
            JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
            settings.put(FieldKey.SDS_RESPONSE.getKey(), pt);
            FingerprintUtils.saveSettingsToContext(context, settings);
            paramContainer.put(ParamKey.UID, uid);
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (JSONException e) {
            // A failure to put into the settings is reported as KO_JSON_PARSER.
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F1635104509223F5A2E521337550D5226265224023F356843505A534844575256112F2000175405370618530D63"));
        }
    }

    @Override
    protected String getActionName() {
        return biometricsTag;
    }
}
