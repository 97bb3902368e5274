/*
 * Routes an authentication request by its type string, compared ignoring case. Two types start
 * Samsung fingerprint identification, a third calls session.start(1), and any other type sends a
 * KO_GENERIC_ERROR JSON to the listener. Any Throwable from these steps is caught and reported as
 * a KO_FP_TOKEN JSON with its message appended.
 */
package com.talvarix.fingerprint2;

import android.app.Activity;
import android.content.ContextWrapper;

import com.talvarix.auth.Authenticator;
import com.talvarix.auth.fingerprint.AuthSession;
import com.talvarix.controllers.MPListener;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.error.ErrorResponse;
import com.talvarix.der.SimpleStringDecoder;

public class SamsungAuthHandler implements Authenticator {
    @Override
    public void authenticate(MPListener listener, String typeOfAuth, ContextWrapper wrapper) {
        try {
            AuthSession session = new AuthSession(wrapper, listener);
            // A null typeOfAuth throws NullPointerException here, and the catch below reports it
            // as KO_FP_TOKEN.
            if (typeOfAuth.equalsIgnoreCase(SimpleStringDecoder.decode("75062C1B2B55")) || typeOfAuth.equalsIgnoreCase(SimpleStringDecoder.decode("7C072A1029"))) {
                // The cast needs the wrapper to be an Activity. Otherwise the ClassCastException
                // ends in the KO_FP_TOKEN report.
                SamsungFingerprintController controller = new SamsungFingerprintController(session, (Activity) wrapper);
                controller.startIdentify(wrapper);
            } else if (typeOfAuth.equalsIgnoreCase(SimpleStringDecoder.decode("74013E18255C50"))) {
                session.start(1);
            } else {
                listener.onResult(new ErrorResponse(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("751A3F16351056003F2340295B54645F1E42262206290C257427571568484F4644454243203C1B5A351426185144076D1D28")).toJson());
            }
        } catch (Throwable t) {
            listener.onResult(new ErrorResponse(ErrorCode.KO_FP_TOKEN, SimpleStringDecoder.decode("751A3F163510470D243E5A25435A2A574E413D2D1525113B26215F410E5244^5fE5C563A72091318047216035F056D1D22465C0B3562130D5040375109426E63") + t.getMessage()).toJson());
        }
    }
}
