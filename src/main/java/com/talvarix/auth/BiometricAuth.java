/*
 * Parses a JSON request body into a value and an authentication type string, maps that string to
 * an AuthType through a static lookup table, and hands the value to a matching Authenticator.
 * Results never come back as return values. Success and failure both reach the listener as JSON
 * strings, either from the authenticator itself or as an ErrorResponse built here when the type is
 * unknown or no authenticator can be obtained.
 */
package com.talvarix.auth;

import android.content.ContextWrapper;

import com.talvarix.auth.fingerprint.AuthenticatorFactory;
import com.talvarix.controllers.MPListener;
import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.error.ErrorResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricAuth {
    /**
     * Shared by all instances and filled by the constructor, so the fingerprint entry exists only
     * after at least one BiometricAuth has been built.
     */
    private static final Map<String, AuthType> authTypes = new HashMap<>();

    public BiometricAuth() {
        authTypes.put(SimpleStringDecoder.decode("5601231E2242451A3922470140472C"), AuthType.BIOM_AUTH_FINGERPRINT);
    }

    public AuthType getAuthType(String authType) {
        return authTypes.get(authType);
    }

    public static RequestParams parseRequest(String body) {
        JSONObject jObj = new JSONObject();
        RequestParams params = new RequestParams();
        // An empty body, malformed JSON or a missing key leaves the matching default from
        // RequestParams in place instead of failing.
        if(!body.equalsIgnoreCase("")) {
            try { jObj = new JSONObject(body); } catch (JSONException e1) { }
            if (jObj.has(RequestParams.KEY_VALUE)) { try { params.value = jObj.getString(RequestParams.KEY_VALUE); } catch (JSONException e) { } }
            if (jObj.has(RequestParams.KEY_TYPE)) { try { params.authType = jObj.getString(RequestParams.KEY_TYPE); } catch (JSONException e) { } }
        }
        return params;
    }

    public void authenticate(String body, MPListener listener, ContextWrapper context) {
        RequestParams params = parseRequest(body);
        // A fresh instance makes sure the static table holds its entry before the lookup.
        AuthType authType = new BiometricAuth().getAuthType(params.authType);

        if(authType != null) {
            try {
                Authenticator authenticator = getAuthenticator(authType);
                authenticator.authenticate(listener, params.value, context);
            } catch (ServiceException e) {
                listener.onResult(new ErrorResponse(e).toJson());
            }
        } else {
            listener.onResult(new ErrorResponse(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("64002859605F450D222D47295A5D63101E4626221F25172E2668525440014F4E55175054693C1A1618")).toJson());
        }
    }

    private Authenticator getAuthenticator(AuthType type) throws ServiceException {
        switch (type) {
            // AuthenticatorFactory chooses the concrete fingerprint handler for the device.
            case BIOM_AUTH_FINGERPRINT: return AuthenticatorFactory.createAuthenticator();
            // BIOMETRIC_PROMPT maps to no authenticator, so it reaches the ServiceException below,
            // which authenticate turns into an error response.
            case BIOMETRIC_PROMPT: break;
        }
        throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("7601231E2242451A392247605C4064440642742C1C2C1A6B36215E584B555348421753443D3A0A1400083111055F1A6D0A3240450722385624"));
    }
}
