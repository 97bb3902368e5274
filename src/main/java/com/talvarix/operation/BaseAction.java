/*
 * Shared base for the online operations, covering both sides of one exchange. finish builds the
 * outgoing request: it adds device fields, the library version and a new crypto session key,
 * encrypts the executor map, and replaces the executor data with a JSON object holding the
 * payload, key and IV. processLocal handles the reply: it reads the envelope, decrypts it,
 * extracts the payload, action and result, and dispatches on the result code. On "0" it runs the
 * subclass execute; for other codes it builds an ErrorResponse. Every checked failure is turned
 * into an ErrorResponse JSON string rather than thrown.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.BaseTokenHandler;
import com.talvarix.core.ServiceException;
import com.talvarix.core.TokenKeys;
import com.talvarix.crypto.SessionKeyStore;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.device.DeviceInfo;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonParseException;
import com.talvarix.json.JsonSource;
import com.talvarix.json.reader.JsonKey;
import com.talvarix.json.reader.JsonReader;
import com.talvarix.json.reader.MalformedJsonException;
import com.talvarix.json.reader.MissingValueException;
import com.talvarix.json.response.InvalidResponseException;
import com.talvarix.json.response.JsonResponseReader;
import com.talvarix.json.response.MissingFieldException;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.error.ErrorResponse;
import com.talvarix.model.session.ConnectionStatus;
import com.talvarix.model.session.SessionInfo;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import java.security.SignatureException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base class for all operations.
 */
abstract class BaseAction extends BaseTokenHandler {

    // constants for logging events
    protected static final String startEvent = SimpleStringDecoder.decode("420D3C0C224341");
    /**
     * These event tags are only passed to logStep, whose body is empty, so they have no runtime
     * effect.
     */
    protected static final String completeEvent = SimpleStringDecoder.decode("420D3E09285E460D");

    /**
     * isValidSignatureMethod accepts 1 to 5 inclusive, or NO_LIMIT (-1).
     */
    private static final Integer MAX_RANGE = 5;
    /**
     * The bounds are boxed Integers. The range check unboxes them for <= and >=, and NO_LIMIT is
     * compared with equals.
     */
    private static final Integer MIN_RANGE = 1;
    private static final Integer NO_LIMIT = -1;

    /**
     * Execute the main logic of the operation.
     *
     * @param input   JSON source parsed from response
     * @param params  parameter container to populate
     * @param context application context
     * @throws ServiceException if parsing or execution fails
     */
    protected abstract void execute(JsonSource input, ParamContainer params, ContextWrapper context)
            throws ServiceException;

    /**
     * Return operation name used in payload and logging.
     *
     * @return action name
     */
    protected abstract String getActionName();

    /**
     * The arguments are ignored; validation only marks the inherited connection status as ONLINE.
     */
    @Override
    protected void validate(String operation, String input, ContextWrapper context) {
        this.connectionStatus = ConnectionStatus.ONLINE;
    }

    @Override
    protected void finish(JsonSource input, ParamContainer executor, ContextWrapper context) {
        PayloadCrypto jcea = new PayloadCrypto();

        // One session key string is used in four places: it is stored in the executor, used to
        // encrypt the form, and used to derive both the base64 encryption key and the MAC key sent
        // alongside. It must therefore be created before all of them.
        final String cryptoSessionKey = SessionKeyStore.getInstance().createSession();
        final String fingerprint = DeviceInfo.getDeviceIdHash(context);

        executor.put(ParamKey.DEV_DESCRIPTOR, DeviceInfo.getDeviceSignature(context));
        executor.put(ParamKey.FINGERPRINT, fingerprint);

        if (DeviceInfo.hasInvalidDeviceIds(context)) {
            // NEW_FINGERPRINT is added only when the device IDs are invalid and a fingerprint
            // refresh is not needed; in every other case the key is left out.
            if (!DeviceInfo.needsFingerprintRefresh(context)) {
                executor.put(ParamKey.NEW_FINGERPRINT, randomLetter());
            }
        }

        executor.put(ParamKey.LIBRARY_VERSION, "v2.2.2");
        executor.put(ParamKey.CRYPTO_SESSION_KEY, cryptoSessionKey);

        // The map is taken after LIBRARY_VERSION and CRYPTO_SESSION_KEY are put, so both travel
        // inside the encrypted message.
        String msg = jcea.encryptForm(executor.toMap(), cryptoSessionKey);
        String b = jcea.getEncKeyBase64(cryptoSessionKey);
        // The value sent under the IV key is the base64 MAC key of the session, not a separate
        // initialisation vector.
        String iv = jcea.getMacKeyBase64(cryptoSessionKey);

        HashMap<String, String> params = new HashMap<>();

        params.put(ParamKey.MESSAGE_PAYLOAD.getText(), msg);
        params.put(ParamKey.KEY_B.getText(), b);
        params.put(ParamKey.IV.getText(), iv);

        // setData replaces the executor data with exactly three entries. ACTION is put afterwards,
        // so it is not part of the encrypted message.
        executor.setData(new JSONObject(params));
        executor.put(ParamKey.ACTION, getActionName());
    }

    /**
     * A successful reply is serialised through SessionInfo with OFFLINE status, whatever validate
     * set.
     */
    private String buildOfflineResponse(ParamContainer executor) {
        return new SessionInfo(ConnectionStatus.OFFLINE, executor).toJson();
    }

    /**
     * The only effect is to delete the stored fingerprint images. ActivateAction calls it in
     * prepare, DeactivateAction calls it in execute, and processLocal calls it when the reply
     * action matches a fixed value.
     */
    protected void clearSession(ContextWrapper context) {
        DeviceInfo.deleteFingerprintImages(context);
    }

    /**
     * Examples: "3" gives true, "0" and "6" give false, and "-1" gives true through NO_LIMIT.
     * "abc" and null both make parseInt throw NumberFormatException, which is caught, so they give
     * false.
     */
    boolean isValidSignatureMethod(String value) {
        Integer i;

        try {
            i = Integer.parseInt(value);

            if ((i <= MAX_RANGE && i >= MIN_RANGE) || i.equals(NO_LIMIT)) {
                return true;
            }
        } catch (NumberFormatException ignored) {
        }

        return false;
    }

    protected void copyInputs(final JsonSource input, final ParamContainer executor) {
        // The whole executor data object is replaced by the input JSON; no merge takes place.
        executor.setData(input.getJson());
    }

    protected void logStep(String stepName, String operation) {}

    @Override
    public String processLocal(String operation, String input, ContextWrapper context) {
        // A null or empty reply returns KO_INPUT_VAL at once, before any parsing, decryption or
        // storage access.
        if (input == null || input.length() == 0) {
            return new ErrorResponse(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("640028593455471E353E13325040345F005431631B33432521245D15415301444C474648")).toJson();
        }

        PayloadCrypto crypto = new PayloadCrypto();
        ParamContainer executor = createExecutor();

        try {
            // start with received response
            JsonResponseReader responseReader = new JsonResponseReader(input);

            // The value returned by getAction is the encrypted message that is decrypted below,
            // not the name of an action.
            String message = responseReader.getAction();
            String keyb = responseReader.getKey();
            String iv = responseReader.getIv();

            // check the IV field
            if (iv == null || iv.equalsIgnoreCase(SimpleStringDecoder.decode("5E1D2115")))
                return new ErrorResponse(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("5337240A185E40043C")).toJson();

            // decrypt to read result payload
            String decryptedResult = crypto.decryptWithKey(message, keyb, iv);

            String action;
            String result;
            String text;
            String payload;
            JsonSource newInput;

            JsonReader jsonReader = new JsonReader(decryptedResult);
            // PAYLOAD is required and read through toString, so it may be a nested JSON value. It
            // becomes the JsonSource that execute and the "-22" branch read from.
            payload = jsonReader.getValue(JsonKey.PAYLOAD).toString();

            newInput = createRequest(payload);

            // ACTION is optional. When it matches a fixed decoded value, the fingerprint images
            // are deleted before the result code is checked, whatever that code is.
            if (jsonReader.hasKey(JsonKey.ACTION)) {
                action = (String) jsonReader.getValue(JsonKey.ACTION);

                if (action.equalsIgnoreCase(SimpleStringDecoder.decode("62"))) {
                    clearSession(context);
                }
            }

            result = (String) jsonReader.getValue(JsonKey.RESULT);

            switch (result) {
                // "0" is the only success path: the subclass execute fills the executor, and its
                // contents are returned.
                case "0":
                    execute(newInput, executor, context);

                    return buildOfflineResponse(executor);
                case "-52":
                    text = (String) jsonReader.getValue(JsonKey.MESSAGE);

                    // Only a "-52" reply whose message contains a fixed marker is handled here.
                    // That case removes the stored request-id token and returns KO_SILENTLOGIN;
                    // any other "-52" reply breaks out to the generic handling below.
                    if (text.contains(SimpleStringDecoder.decode("7138042D"))) {
                        SecureStorage storage = new SecureStorage(context);

                        removeToken(TokenKeys.KEY_REQUEST_ID, storage);

                        ErrorCode errorCode = ErrorCode.KO_SILENTLOGIN;
                        text = (String) jsonReader.getValue(JsonKey.MESSAGE);

                        return new ErrorResponse(errorCode, text).toJson();
                    }

                    break;
                case "-22":
                    int code = Integer.parseInt(result);
                    // For "-22" the text comes from MESSAGE_PAYLOAD inside the decrypted payload
                    // rather than the envelope MESSAGE, and a missing field maps to KO_INPUT_VAL.
                    text = (String) newInput.getRequired(FieldKey.MESSAGE_PAYLOAD);
                    ErrorCode errorCode = ErrorCode.fromCode(code);

                    return new ErrorResponse(errorCode, text).toJson();
                case "-23":
                    text = (String) jsonReader.getValue(JsonKey.MESSAGE);

                    // "-23" always maps to KO_LOGIN_WITH_PIN_REQUIRED and carries the envelope
                    // message.
                    return new ErrorResponse(ErrorCode.KO_LOGIN_WITH_PIN_REQUIRED, text).toJson();
            }

            text = (String) jsonReader.getValue(JsonKey.MESSAGE);

            // A message equal to the same marker checked for the IV is sent back as an empty
            // string.
            if (text.equalsIgnoreCase(SimpleStringDecoder.decode("5E1D2115"))) {
                text = "";
            }

            int code = Integer.parseInt(result);
            ErrorCode errorCode = ErrorCode.fromCode(code);

            // Result codes that ErrorCode does not know fall back to KO_SERVER; for example, "-99"
            // with no matching code gives KO_SERVER.
            if (errorCode == null) {
                errorCode = ErrorCode.KO_SERVER;
            }

            return new ErrorResponse(errorCode, text).toJson();
        } catch (ServiceException ex) {
            // A ServiceException keeps its own code and message, so subclass failures reach the
            // caller unchanged.
            return new ErrorResponse(ex).toJson();
        } catch (SignatureException ex) {
            return new ErrorResponse(ErrorCode.KO_EKEY,
                    SimpleStringDecoder.decode("601A221B2B55581B70285623474A3444074933630628066B272D43434B530153^4f25E27210A4054") + ex.getMessage()).toJson();
        } catch (MissingFieldException | MissingValueException | JsonMissingException ex) {
            // Missing fields or values at any layer map to KO_INPUT_VAL, and parse failures at any
            // layer map to KO_JSON_PARSER.
            return new ErrorResponse(ErrorCode.KO_INPUT_VAL, ex.getMessage()).toJson();
        } catch (MalformedJsonException | InvalidResponseException | JsonParseException ex) {
            return new ErrorResponse(ErrorCode.KO_JSON_PARSER, ex.getMessage()).toJson();
        }
    }
}
