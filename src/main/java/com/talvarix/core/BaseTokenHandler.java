package com.talvarix.core;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.device.DeviceInfo;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.JsonFieldReader;
import com.talvarix.json.JsonParseException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.ConnectionStatus;
import com.talvarix.model.session.SessionInfo;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamStore;
import com.talvarix.model.error.ErrorResponse;
import com.talvarix.session.SessionToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseTokenHandler is the base of the request handlers; it also stores and reads the tokens kept in secure storage.
 */
public abstract class BaseTokenHandler implements RequestHandler {

    /**
     * Passed to SessionInfo on success; this is not the ContextWrapper given to process.
     */
    protected ConnectionStatus connectionStatus;

    /**
     * Merges origin, request id and extra into the stored token JSON. A null or empty argument
     * keeps the stored value for that key. When nothing is stored, all keys start as empty
     * strings. Unparsable stored JSON aborts with KO_JSON_PARSER before anything is written.
     */
    public static void storeTokens(final String origin, final String requestId, final String extra, SecureStorage st) throws ServiceException {
        String jsonString = st.readSetting(StorageKey.TOKENS);
        Map<String, String> tokens = defaultTokens(st);
        if (jsonString != null && !"".equalsIgnoreCase(jsonString)) {
            try {
                // A stored object replaces the defaults entirely, so a key missing from it stays
                // missing unless it is set below.
                tokens = parseTokens(jsonString);
            } catch (JSONException e) {
                throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F16351061073B295D331559375F00733B0E133043283B2647505C52484E4F19"));
            }
        }
        if (origin != null && !"".equalsIgnoreCase(origin))
            tokens.put(TokenKeys.KEY_ORIGIN, origin);
        if (requestId != null && !"".equalsIgnoreCase(requestId))
            tokens.put(TokenKeys.KEY_REQUEST_ID, requestId);
        if (extra != null && !"".equalsIgnoreCase(extra))
            tokens.put(TokenKeys.KEY_EXTRA, extra);
        try {
            jsonString = toJson(tokens);
        } catch (JSONException e) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F16351061073B295D33151329511E733B09012F0D6B37275F434B5352484E591C"));
        }
        // Written only after serialisation succeeds, so a failure leaves the previous value in
        // storage.
        st.writeSetting(StorageKey.TOKENS, jsonString);
    }

    /**
     * Starting map when nothing is stored: all three keys present with empty values.
     */
    private static Map<String, String> defaultTokens(SecureStorage st) {
        Map<String, String> tokens = new HashMap<>();
        tokens.put(TokenKeys.KEY_REQUEST_ID, "");
        tokens.put(TokenKeys.KEY_ORIGIN, "");
        tokens.put(TokenKeys.KEY_EXTRA, "");
        return tokens;
    }

    /**
     * Returns "" when nothing is stored, but null when the stored JSON lacks the key. Parse errors
     * propagate as JSONException, not ServiceException.
     */
    public static String getToken(final String key, SecureStorage st) throws JSONException {
        String jsonString = st.readSetting(StorageKey.TOKENS);
        Map<String, String> tokens;
        if (jsonString != null && !"".equalsIgnoreCase(jsonString)) {
            tokens = parseTokens(jsonString);
            return tokens.get(key);
        } else
            return "";
    }

    /**
     * Defaults are returned only when storage is null or empty; otherwise the result holds exactly
     * the stored keys.
     */
    public static Map<String, String> getTokens(SecureStorage st) throws JSONException {
        String jsonString = st.readSetting(StorageKey.TOKENS);
        Map<String, String> tokens = defaultTokens(st);
        if (jsonString != null && !"".equalsIgnoreCase(jsonString)) {
            tokens = parseTokens(jsonString);
        }
        return tokens;
    }

    /**
     * Blanks the value instead of deleting the key, so later reads see "" rather than null.
     * Nothing is written if storage is empty or the key is absent.
     */
    public static void removeToken(String key, SecureStorage st) throws ServiceException {
        String jsonString = st.readSetting(StorageKey.TOKENS);
        Map<String, String> tokens;
        if (jsonString != null && !"".equalsIgnoreCase(jsonString)) {
            try {
                tokens = parseTokens(jsonString);
            } catch (JSONException e) {
                throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F16351061073B295D331559375F00733B0E133043283B2647505C52484E4F19"));
            }
            if (tokens.containsKey(key)) {
                tokens.put(key, "");
                try {
                    jsonString = toJson(tokens);
                    st.writeSetting(StorageKey.TOKENS, jsonString);
                } catch (JSONException e) {
                    throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F16351061073B295D33151329511E733B09012F0D6B37275F434B5352484E591C"));
                }
            }
        }

    }

    private static String toJson(Map<String, String> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (String key : map.keySet())
            obj.put(key, map.get(key));
        return obj.toString();
    }

    /**
     * For "{}" names() is null, but length() is 0, so the loop never touches it.
     */
    private static Map<String, String> parseTokens(String jsonString) throws JSONException {
        Map<String, String> tokens = new HashMap<>();
        JSONObject obj = new JSONObject(jsonString);
        JSONArray names = obj.names();
        for (int i = 0; i < obj.length(); i++) {
            String k = names.getString(i);
            tokens.put(k, obj.getString(k));
        }
        return tokens;
    }

    @Override
    public String process(final String requestMessage, final String token, final ContextWrapper context) {
        String result;
        // Runs outside the try, so anything it throws reaches the caller instead of becoming an
        // error response.
        validate(requestMessage, token, context);
        try {
            JsonSource req = createRequest(token);
            ParamContainer exc = createExecutor();
            // prepare must run before finish; a ServiceException from prepare skips both finish
            // and the session reply.
            prepare(req, exc, context);
            finish(req, exc, context);
            result = new SessionInfo(this.connectionStatus, exc).toJson();
        } catch (final ServiceException bex) {
            // KO_LOGIN_REQUIRED keeps its own code and message; every other ServiceException is
            // converted whole.
            if (bex.getErrorCode().equals(ErrorCode.KO_LOGIN_REQUIRED)) {
                result = new ErrorResponse(ErrorCode.KO_LOGIN_REQUIRED, bex.getMessage()).toJson();
            } else {
                result = new ErrorResponse(bex).toJson();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            result = new ErrorResponse(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("770D231C3559562D223E5C321D") + ex.getMessage() + SimpleStringDecoder.decode("19")).toJson();
        }
        return result;
    }

    /**
     * Implementing of this method is strategic for obtaining and compiling information useful for input commands.
     * @param requestMessage the operation code
     * @param token the request payload
     * @param context ContextWrapper object, context from which the operation was invoked
     */
    protected abstract void validate(final String requestMessage, final String token, final ContextWrapper context);

    /**
     * Implementing of this method is strategic for obtaining and compiling information useful for input commands.
     * @param req JsonSource object, the request read from the payload
     * @param exc ParamContainer object, is the container to populate with request information arriving from outside
     * @param context ContextWrapper object, context from which the operation was invoked
     */
    protected abstract void prepare(final JsonSource req, final ParamContainer exc, final ContextWrapper context) throws ServiceException;

    /**
     * Implementing of this method is strategic for obtaining and compiling information useful for input commands.
     * @param req JsonSource object, the request read from the payload
     * @param exc ParamContainer object, is the container to populate with request information arriving from outside
     * @param context ContextWrapper object, context from which the operation was invoked
     */
    protected abstract void finish(final JsonSource req, final ParamContainer exc, final ContextWrapper context);

    protected JsonSource createRequest(final String message) throws JsonParseException {
        return new JsonFieldReader(message);
    }

    protected ParamContainer createExecutor() {
        return new ParamStore();
    }

    /**
     * Checks the message against the fingerprint token kept in the stored settings.
     * @param message the string to be checked
     * @param ctx ContextWrapper object, context from which the operation was invoked
     * @return whether the check passed
     */
    protected boolean isValidSignature(final String message, final ContextWrapper ctx) throws ServiceException {
        // Stays false when the settings are not configured or hold no token entry. An inactive
        // mobile banking state throws KO_NOT_ACTIVE_ERROR instead of returning false.
        boolean result = false;
        try {
            SecureStorage st = new SecureStorage(ctx);
            JSONObject settings = FingerprintUtils.loadSettings(st);
            if (st.isMobileBankingActive()) {
                boolean conf = FingerprintUtils.isSettingsSet(st);
                if (conf) {
                    if (settings.has(SimpleStringDecoder.decode("4401201C3444540520"))) {
                        Object fpt = settings.get(SimpleStringDecoder.decode("4401201C3444540520"));
                        if (fpt != null) {
                            long token = settings.getLong(SimpleStringDecoder.decode("4401201C3444540520"));
                            String uuid = DeviceInfo.getDeviceIdHash(ctx);
                            result = SessionToken.verifySession(message, token, uuid, 0);
                        }
                    }
                }
            } else {
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());
            }

        } catch (JSONException jse) {
            throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
        }
        return result;
    }

    /**
     * Returns the digits 0 to 9, each exactly once, in random order.
     */
    protected int[] shuffleDigits() {
        int[] sID = new int[10]; // contains a permutation of the numbers
        Random rGenerator = new SecureRandom();  //returns between 0 to 9
        ArrayList<Integer> digitlist = new ArrayList<Integer>();
        // Pick the numbers at random until
        // all have been picked once
        for (int index = 0; index < sID.length; index++) {
            // decide on a valid number to be inserted
            int nextDigit = rGenerator.nextInt(10);
            if (index == 0) {
                // if we are about to generate the very first number
                // no other numbers have been processed
                // guaranteed valid
                sID[0] = nextDigit;
                digitlist.add(sID[0]);
            } else {
                // if not the first number then it has to be checked
                // against all the others
                while (digitlist.contains(nextDigit)) {
                    nextDigit = rGenerator.nextInt(10);
                }
                sID[index] = nextDigit;
                digitlist.add(sID[index]);
            }
        }
        return sID;
    }

    /**
     * Accepts a list like "[3, 1, 4]" and returns {3, 1, 4}. An empty list, "" or "[]", leaves one
     * empty item, so parseInt throws NumberFormatException, as it does for any non-integer item.
     */
    protected int[] parseIntArray(String arrayOfString) {
        String[] items = arrayOfString.replaceAll("\\[|\\]|\\s", "").split("\\,");
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Integer.parseInt(items[i]);
        }
        return result;
    }

    /**
     * Both bounds are inclusive: min 2 and max 5 give nextInt(4) + 2, a value from 2 to 5. A max
     * below min makes the bound zero or negative, and nextInt throws.
     */
    protected int randomInRange(int min, int max) {
        Random rGenerator = new SecureRandom();
        return rGenerator.nextInt((max - min) + 1) + min;
    }

    /**
     * Returns a copy without the element at indexToDelete; for example, index 1 of {4, 5, 6} gives
     * {4, 6}. An index outside the array yields an unchanged copy, and the input is never
     * modified.
     */
    protected int[] removeAt(int indexToDelete, int[] array) {
        int[] result;
        int arrayCurrentIndex = 0;
        int resultIndex = 0;
        List<Integer> tempResult = new ArrayList<>();
        for (int element : array) {
            if (arrayCurrentIndex != indexToDelete) {
                tempResult.add(element);
            }
            arrayCurrentIndex++;
        }
        result = new int[tempResult.size()];
        for (Integer elem : tempResult) {
            result[resultIndex] = elem;
            resultIndex++;
        }
        return result;
    }

    /**
     * Overwrites the settings entry that isValidSignature reads as a long with a fixed value, then
     * saves the settings back.
     */
    public void activate(ContextWrapper context) throws ServiceException {
        JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
        try {
            settings.put(SimpleStringDecoder.decode("4401201C3444540520"), SimpleStringDecoder.decode("00"));
        } catch (JSONException e) {
            throw new ServiceException(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode("751A3F16351076073E3F462D50672B5B0B49"));
        }
        FingerprintUtils.saveSettingsToContext(context, settings);
    }

    /**
     * Returns one upper-case letter from 'A' to 'Z'; for example, a draw of 2 gives 65 + 2 = 67,
     * which is 'C'.
     */
    public String randomLetter() {
        String result;
        Random rGenerator = new SecureRandom();
        int random = rGenerator.nextInt(26); //exclusive
        // upper-case letter from 'A' (65) onwards
        result = Character.toString((char) (random + 65));
        return result;
    }

    /**
     * Subtracts the default zone's offset at that instant, daylight saving included. With an
     * offset of +1 h, 3,600,000 ms are removed.
     */
    public long toUtc(long localTimestamp) {
        TimeZone timezone = Calendar.getInstance().getTimeZone();
        return localTimestamp - timezone.getOffset(localTimestamp);
    }

}
