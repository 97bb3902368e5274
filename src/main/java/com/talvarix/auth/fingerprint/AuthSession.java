/*
 * Reports the outcome of a fingerprint session to a listener as JSON. start builds a session token
 * from the device id hash, the current time and a failure count. It records that time in the
 * stored fingerprint settings and sends the token wrapped in an offline SessionInfo. fail and
 * succeed each send an ErrorResponse carrying the given reason. Each outcome, including a checked
 * failure while building the token, is delivered as a single listener.onResult call through
 * sendResult.
 */
package com.talvarix.auth.fingerprint;

import android.content.ContextWrapper;

import com.talvarix.controllers.MPListener;
import com.talvarix.core.ServiceException;
import com.talvarix.device.DeviceInfo;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.error.ErrorResponse;
import com.talvarix.model.session.ConnectionStatus;
import com.talvarix.model.session.SessionInfo;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.model.session.params.ParamStore;
import com.talvarix.session.SessionToken;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthSession {
    /**
     * Used to derive the device id and to load and save the fingerprint settings.
     */
    protected ContextWrapper context;
    protected MPListener listener;

    public AuthSession(ContextWrapper context, MPListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The failure count is passed unchanged into the generated token.
     */
    public void start(Integer failedAttempts) {
        generateToken(failedAttempts);
    }

    public void fail(String reason) {
        ErrorResponse err = new ErrorResponse(ErrorCode.KO_FP_TOKEN, reason);
        sendResult(err.toJson());
    }

    public void succeed(String reason) {
        ErrorResponse err = new ErrorResponse(ErrorCode.KO_FP_TOKEN, reason);
        sendResult(err.toJson());
    }


    private void generateToken(Integer failedAttempts) {
        try {
            String deviceId = DeviceInfo.getDeviceIdHash(context);
            // One timestamp serves as both the stored session time and the token time, so the two
            // always match.
            Long now = new Date().getTime();
            JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
            settings.put(FingerprintKeys.SESSION_TIME_KEY, now);
            // Settings are saved before the token is generated, so a ServiceException from
            // generateSession still leaves the new session time stored.
            FingerprintUtils.saveSettingsToContext(context, settings);
            SessionToken sessionToken = SessionToken.generateSession(now, deviceId, failedAttempts);

            ParamContainer params = new ParamStore();
            params.put(ParamKey.SESSION_TOKEN, sessionToken.getToken());

            SessionInfo sessionInfo = new SessionInfo(ConnectionStatus.OFFLINE, params);
            sendResult(sessionInfo.toJson());

        } catch (ServiceException e) {
            ErrorResponse err = new ErrorResponse(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
            sendResult(err.toJson());
        } catch (JSONException e) {
            ErrorResponse err = new ErrorResponse(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
            sendResult(err.toJson());
        }
    }

    private void sendResult(String value) {
        listener.onResult(value);
    }
}
