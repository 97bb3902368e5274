/*
 * Runs a PIN login in two phases. prepare reads the PIN and the stored activation code and
 * counter, and derives the PDM flag and request id from the saved tokens. It then adds an
 * activation value encrypted from the PIN, code and counter. execute saves the returned codes,
 * challenges, seed and tokens to secure storage for later actions, and passes only uid on.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.core.TokenKeys;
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

import java.util.Map;

import org.json.JSONException;

class Login extends BaseAction {

    private final String loginTag = SimpleStringDecoder.decode("5C072A1029");

    @Override
    protected void prepare(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), startEvent);

        try {
            // A missing PIN raises JsonMissingException, which the outer catch maps to
            // KO_INPUT_VAL.
            String pin = (String) jsonSource.getRequired(FieldKey.PIN);

            // Recupero mpin e counter per la generazione dell'azioneCode
            SecureStorage storage = new SecureStorage(context);
            String mpin = storage.readSetting(StorageKey.ACTIVATION_CODE);
            String counter = storage.readSetting(StorageKey.COUNTER);

            String act;
            if (mpin == null) {
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, SimpleStringDecoder.decode("710B3910315141013F221332504231591C4230"));
            }

            if (counter == null) {
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, SimpleStringDecoder.decode("7307381733554748222952245C5D23100B55262C00604B0501047D1C"));
            }

            Map<String, String> tokens = getTokens(storage);

            String origin = tokens.get(TokenKeys.KEY_ORIGIN);
            String apit = tokens.get(TokenKeys.KEY_REQUEST_ID);


            // A null or empty origin selects the first decoded PDM constant. Any other origin,
            // such as "web", selects the second.
            if (origin == null || "".equalsIgnoreCase(origin)) {
                paramContainer.put(ParamKey.PDM, SimpleStringDecoder.decode("01"));
            } else {
                paramContainer.put(ParamKey.PDM, SimpleStringDecoder.decode("00"));
            }

            // apit is null when the token map holds no request id, and it is passed to put
            // unchanged.
            paramContainer.put(ParamKey.APIT, apit);


            // Eseguo la crittografia
            act = new PayloadCrypto().encryptWithMode(pin, mpin, Integer.parseInt(counter));

            // Preparo il parametro ATTIVAZIONE per la jsonString
            paramContainer.put(ParamKey.ACT, act);

        }  catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());

        } catch (JSONException e) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, e.getMessage());
        }
    }

    @Override
    protected String getActionName() {
        return loginTag;
    }

    @Override
    protected void execute(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), completeEvent);

        try {
            // Leggo e salvo i valori del result
            String uid = (String) jsonSource.getRequired(FieldKey.UID);
            // The values from uid through lyl are all read before the first storage write. A
            // missing uid, adesionCode, checksum or actSha therefore aborts with nothing stored.
            String adesionCode = (String) jsonSource.getRequired(FieldKey.ADESION_CODE);
            String checksum = (String) jsonSource.getRequired(FieldKey.CHECKSUM);
            String challenges = (String) jsonSource.getOptional(FieldKey.CHALLENGE, false);
            String seed = (String)jsonSource.getOptional(FieldKey.SEED,false);
            String actSha = (String) jsonSource.getRequired(FieldKey.ACT_SHA);
            String pdm = jsonSource.getString(FieldKey.PDM, false);
            String apit = jsonSource.getString(FieldKey.APIT, false);
            String initialCounter = SimpleStringDecoder.decode("00");
            String lyl = jsonSource.getString(FieldKey.LYL, false);

            // Salvo alcuni parametri utilizzati poi per le ulteriori azioni
            SecureStorage storage = new SecureStorage(context);
            storage.writeSetting(StorageKey.ADESION_CODE_C, adesionCode);
            storage.writeSetting(StorageKey.ACTIVATION_SHA, actSha);
            storage.writeSetting(StorageKey.CHECKSUM, checksum);
            // The counter is reset to the initial value only when a non-empty challenge list
            // arrives. Otherwise the previous counter stays, and the next prepare encrypts with
            // it.
            if (challenges != null && !challenges.equalsIgnoreCase("")) {
                storage.writeSetting(StorageKey.CHALLENGES, challenges);
                storage.writeSetting(StorageKey.COUNTER, initialCounter);
            }
            // An absent or empty seed leaves any previously stored seed in place.
            if(seed!=null && !seed.equalsIgnoreCase(""))
                storage.writeSetting(StorageKey.SEED, seed);

            // pdm, apit and lyl come from getString with a false flag and are saved together.
            storeTokens(pdm, apit, lyl, storage);

            if ("".equalsIgnoreCase(lyl)) {
            }

            // Only uid reaches the container. Every other returned value goes to storage only.
            paramContainer.put(ParamKey.UID, uid);

        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        }
    }
}
