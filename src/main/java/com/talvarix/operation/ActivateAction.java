/*
 * Stores a new activation on the device. prepare reads the required ACT value, deletes the stored
 * fingerprint images and passes ACT on to the request. When BaseAction.processLocal gets result
 * "0", it calls execute. execute reads the activation fields from the decrypted payload and writes
 * them into SecureStorage, together with a fresh random code and an active flag. It also stores
 * the tokens and a timestamp entry, then returns only the uid to the caller.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.core.ServiceException;
import com.talvarix.device.DeviceInfo;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Execute activation operation.
 */
class ActivateAction extends BaseAction {

    private final String actionName = SimpleStringDecoder.decode("510B39103151410D");

    @Override
    protected void prepare(JsonSource source, ParamContainer executor, ContextWrapper context)
            throws ServiceException {
        // logStep has an empty body in BaseAction, so this call only marks the step and has no
        // side effect.
        logStep(this.getClass().getSimpleName(), startEvent);

        try {
            // A missing ACT throws JsonMissingException, which becomes KO_INPUT_VAL, before
            // clearSession runs, so bad input leaves the fingerprint images in place.
            String act = (String) source.getRequired(FieldKey.ACT);

            // Only the fingerprint images are deleted here, because BaseAction.clearSession does
            // nothing else; stored settings such as COUNTER are overwritten later in execute.
            clearSession(context);

            executor.put(ParamKey.ACT, act);
        } catch (JsonMissingException ex) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, ex.getMessage());
        }
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    @Override
    protected void execute(JsonSource source, ParamContainer executor, ContextWrapper context)
            throws ServiceException {
        logStep(this.getClass().getSimpleName(), completeEvent);

        try {
            // All seven required fields are read before SecureStorage is created or written, so if
            // any one is missing the call fails with KO_INPUT_VAL and nothing is written.
            String uid = (String) source.getRequired(FieldKey.UID);
            String adesionCode = (String) source.getRequired(FieldKey.ADESION_CODE);
            String checksum = (String) source.getRequired(FieldKey.CHECKSUM);
            String challenges = (String) source.getRequired(FieldKey.CHALLENGE);
            String seed = (String) source.getRequired(FieldKey.SEED);
            String actSha = (String) source.getRequired(FieldKey.ACT_SHA);
            String act = (String) source.getRequired(FieldKey.ACT);
            // PDM and APIT are read in optional mode and are only handed on to storeTokens.
            String pdm = source.getString(FieldKey.PDM, false);
            String apit = source.getString(FieldKey.APIT, false);
            String counter = SimpleStringDecoder.decode("00");
            SecureStorage storage = new SecureStorage(context);

            storage.writeSetting(StorageKey.CHALLENGES, challenges);
            // COUNTER is set to a fixed decoded value on each activation. AuthBiometricsAction and
            // DeactivateAction later read it back with Integer.parseInt.
            storage.writeSetting(StorageKey.COUNTER, counter);
            storage.writeSetting(StorageKey.ACTIVATION_CODE, act);
            storage.writeSetting(StorageKey.ADESION_CODE_C, adesionCode);
            // A new 8-character code is drawn on every activation, so a repeated activation
            // replaces the previous ACTIVATION_CODE_R.
            String random = generateRandomCode(8);
            storage.writeSetting(StorageKey.ACTIVATION_CODE_R, random);
            storage.writeSetting(StorageKey.CHECKSUM, checksum);
            storage.writeSetting(StorageKey.SEED, seed);
            storage.writeSetting(StorageKey.ACTIVATION_SHA, actSha);

            storage.writeSetting(StorageKey.MOBILE_BANKING_ACTIVE, SimpleStringDecoder.decode("01"));
            // The fingerprint settings are reset to an empty string. AuthBiometricsAction.execute
            // parses this setting as a JSONObject, and an empty string does not parse, so that
            // call fails with KO_JSON_PARSER until the setting is rewritten.
            storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, "");

            storeTokens(pdm, apit, null, storage);

            // The stored value joins three parts in order: the current epoch milliseconds, a
            // decoded separator, and the boolean returned by DeviceInfo.isAutoTimeEnabled.
            storage.writeSetting(StorageKey.NEW_FP, System.currentTimeMillis() +
                    SimpleStringDecoder.decode("134B") + DeviceInfo.isAutoTimeEnabled(context));

            // The uid is the only field put into the executor, so it is the only one the OFFLINE
            // SessionInfo response returns.
            executor.put(ParamKey.UID, uid);
        } catch (JsonMissingException ex) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, ex.getMessage());
        }
    }

    /**
     * Each character comes from SecureRandom.nextInt(36). Values 0 to 9 are shifted by 0x30 to
     * give the digits '0' to '9'. Values 10 to 35 are shifted by 0x61 - 10 to give 'a' to 'z'; for
     * example 12 + 87 = 99, which is 'c'. A length of 0 returns an empty string.
     */
    private String generateRandomCode(int length) {

        Random r = new SecureRandom();

        char[] code = new char[length];

        for (int z =0; z < length; z++)
        {
            //converto da intero a carattere corrispondente
            int tmp = r.nextInt(36);
            if (tmp < 10) {
                tmp += 0x30;
            }
            else {
                tmp += 0x61 - 10;
            }
            code[z] = (char) tmp;
        }
        return new String(code);
    }
}
