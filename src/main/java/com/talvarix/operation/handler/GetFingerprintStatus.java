/*
 * Reports whether fingerprint authentication can be used on the device, as a status, a status code
 * and a message. buildStatusJson picks one path: devices that SamsungFingerprintController
 * supports are queried through the Spass SDK, other devices on Marshmallow or later through
 * FingerprintAuthenticator, and older devices are reported as unsupported. Failures inside these
 * checks become an unsupported result instead of propagating. prepare then copies the three values
 * into the output as strings.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.talvarix.fingerprint2.SamsungFingerprintController;
import com.talvarix.fingerprint.DeviceSupport;
import com.talvarix.fingerprint.FingerprintAuthenticator;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.core.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talvarix.model.error.ErrorCode.KO_JSON_PARSER;

/**
 * {@link com.talvarix.core.Operation#GET_FINGERPRINT_STATUS} handler.
 */
@SuppressWarnings("ConstantNamingConvention")
class GetFingerprintStatus extends BaseHandler {
    /**
     * The registered and not-registered status values also serve as the message text in their own
     * cases.
     */
    public static final String STATUS_UNSUPPORTED = SimpleStringDecoder.decode("7B27");
    public static final String STATUS_NOT_REGISTERED = SimpleStringDecoder.decode("712B19301171772415");
    public static final String STATUS_UNAVAILABLE = SimpleStringDecoder.decode("7601231E2242451A3922476066563646074431631B3343253B3C11465B51514E53435755693B015A0009375015551E241A22");
    public static final String STATUS_REGISTERED = SimpleStringDecoder.decode("7F23");
    public static final String KEY_MESSAGE = SimpleStringDecoder.decode("5D0D3E0A265750");
    public static final String KEY_STATUS = SimpleStringDecoder.decode("431C2C0D3243");
    public static final String KEY_STATUS_CODE = SimpleStringDecoder.decode("431C2C0D324376073429");
    /**
     * This code is used for every outcome except an enrolled finger, which gets the integer 201
     * instead; even the not-registered case reuses it.
     */
    public static final String STATUS_CODE_UNSUPPORTED = SimpleStringDecoder.decode("1D59");

    /**
     * generates a Json based on the fingerprint library used
     *
     * @param caller   calling context
     * @return the generated Json object
     * @throws JSONException if a value cannot be put into the Json object
     */
    public static JSONObject buildStatusJson(ContextWrapper caller) throws JSONException {
        // Each branch fills the same three keys and returns right away, so no branch's values are
        // overwritten by another.
        JSONObject result = new JSONObject();

        try {
            // samsung device? (use pass sdk to retrieve fingerprint status)
            if (SamsungFingerprintController.isSupportedDevice()) {
                Spass spass = new Spass();
                try {
                    // Initialization must succeed before any feature query; each kind of failure
                    // gets its own message and returns early with an unsupported status.
                    spass.initialize(caller);
                } catch (SsdkUnsupportedException e) {
                    // Exception occurs if the device is not Samsung device.
                    result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, STATUS_UNAVAILABLE);
                    return result;
                } catch (UnsupportedOperationException e) {
                    // Exception occurs if the security level of the device is below Samsung Pass minimum requirements.
                    result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, SimpleStringDecoder.decode("7601231E2242451A3922476066563646074431631B3343253B3C11475B4F4F484F50125E27721B121141361507590B2857"));
                    return result;
                } catch (Exception e) {
                    // Some other exception occured
                    result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, SimpleStringDecoder.decode("770D231C3559564814294529565664751C553B31"));
                    return result;
                }
                try {
                    // A SpassFingerprint is created only when the device fingerprint feature is
                    // enabled; then an enrolled finger yields the registered status with code 201,
                    // and no enrolled finger yields not-registered with the unsupported code.
                    if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                        SpassFingerprint spassFingerprint = new SpassFingerprint(caller);
                        if (spassFingerprint.hasRegisteredFinger()) {
                            result.put(KEY_STATUS, STATUS_REGISTERED);
                            result.put(KEY_STATUS_CODE, 201);
                            result.put(KEY_MESSAGE, STATUS_REGISTERED);
                        } else {
                            result.put(KEY_STATUS, STATUS_NOT_REGISTERED);
                            result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                            result.put(KEY_MESSAGE, STATUS_NOT_REGISTERED);
                        }
                    } else {
                        result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                        result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                        result.put(KEY_MESSAGE, STATUS_UNAVAILABLE);
                    }
                } catch (UnsupportedOperationException e) {
                    result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, SimpleStringDecoder.decode("63380C2A146F662D021A7A03706C0D6331691B172D1236051A017F72"));
                    return result;
                } catch (Exception e) {
                    // Some other exception occured
                    result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, SimpleStringDecoder.decode("770D231C3559564814294529565664751C553B31"));
                    return result;
                }
                return result;
            } else if (!SamsungFingerprintController.isSupportedDevice() && DeviceSupport.isMarshmallowOrLater()) {
                // Hardware is checked before enrollment: no hardware gives the unavailable
                // message, hardware without enrolled fingerprints gives not-registered, and only
                // both present give code 201.
                boolean isEnabled = FingerprintAuthenticator.isHardwareAvailable(caller);
                if (!isEnabled) {
                    result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, STATUS_UNAVAILABLE);
                } else if (!FingerprintAuthenticator.hasEnrolledFingerprints(caller)) {
                    result.put(KEY_STATUS, STATUS_NOT_REGISTERED);
                    result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                    result.put(KEY_MESSAGE, STATUS_NOT_REGISTERED);
                } else {
                    result.put(KEY_STATUS, STATUS_REGISTERED);
                    result.put(KEY_STATUS_CODE, 201);
                    result.put(KEY_MESSAGE, STATUS_REGISTERED);
                }
                return result;
            } else if (!SamsungFingerprintController.isSupportedDevice() && !DeviceSupport.isMarshmallowOrLater()) {
                result.put(KEY_STATUS, STATUS_UNSUPPORTED);
                result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
                result.put(KEY_MESSAGE, STATUS_UNAVAILABLE);
                return result;
            }

            // Fallback when none of the three branches matched; as long as isSupportedDevice and
            // isMarshmallowOrLater give stable answers, those branches cover every case.
            result.put(KEY_STATUS, STATUS_UNSUPPORTED);
            result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
            result.put(KEY_MESSAGE, STATUS_UNAVAILABLE);
            return result;
        } catch (Exception e) {
            // This also catches a JSONException thrown by an earlier put; if the puts here throw
            // again, the method exits with that JSONException.
            result.put(KEY_STATUS, STATUS_UNSUPPORTED);
            result.put(KEY_STATUS_CODE, STATUS_CODE_UNSUPPORTED);
            result.put(KEY_MESSAGE, SimpleStringDecoder.decode("770D231C3559564814294529565664751C553B31"));
            return result;
        }
    }

    /**
     * gets the fingerprint status
     *
     * @param input    input data
     * @param output   output data
     * @param caller   calling context
     * @throws ServiceException this exception will be thrown if the fingerprint status cannot be read
     */
    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) throws ServiceException {
        logEntry(getClass().getSimpleName(), startEvent);
        try {
            JSONObject result = buildStatusJson(caller);
            // getString turns the integer 201 into the text 201, so the output always receives
            // string values whichever path built the result.
            output.put(ParamKey.STATUS, result.getString(KEY_STATUS));
            output.put(ParamKey.STATUS_CODE, result.getString(KEY_STATUS_CODE));
            output.put(ParamKey.MESSAGE, result.getString(KEY_MESSAGE));
        } catch (JSONException e) {
            // The JSONException is wrapped as the cause together with the error code, rather than
            // passed as a message string.
            throw new ServiceException(e, KO_JSON_PARSER);
        }
    }
}
