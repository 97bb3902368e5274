/*
 * Maps each AuthenticatorType to a handler class and creates a new instance by reflection on every
 * create call.
 */
package com.talvarix.auth.fingerprint;

import com.talvarix.auth.Authenticator;
import com.talvarix.fingerprint.AuthHandler;
import com.talvarix.fingerprint2.SamsungAuthHandler;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorRegistry {
    /**
     * Static and refilled by every constructor with the same two entries, so it is complete once
     * any registry exists.
     */
    private static final Map<AuthenticatorType, Class> implementations = new HashMap();

    public AuthenticatorRegistry() {
        implementations.put(AuthenticatorType.BIOM_AUTH_FINGERPRINT_SAMSUNG, SamsungAuthHandler.class);
        implementations.put(AuthenticatorType.BIOM_AUTH_FINGERPRINT_NATIVE, AuthHandler.class);
    }

    public Authenticator create(AuthenticatorType type) {
        Authenticator authenticator = null;

        try {
            // newInstance needs an accessible no-argument constructor; if instantiation fails with
            // either caught exception, create returns null.
            authenticator = (Authenticator)getImplementation(type).newInstance();
        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {

        }

        return authenticator;
    }


    private Class<Authenticator> getImplementation(AuthenticatorType type) {
        return implementations.get(type);
    }
}
