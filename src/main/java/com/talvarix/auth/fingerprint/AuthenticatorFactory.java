/*
 * Chooses the fingerprint authenticator for the device: the Samsung handler when the Samsung
 * controller reports support, and the native handler otherwise, both created through
 * AuthenticatorRegistry.
 */
package com.talvarix.auth.fingerprint;

import com.talvarix.auth.Authenticator;
import com.talvarix.fingerprint2.SamsungFingerprintController;

public class AuthenticatorFactory {
    public static Authenticator createAuthenticator() {
        if(SamsungFingerprintController.isSupportedDevice()) {
           return new AuthenticatorRegistry().create(AuthenticatorType.BIOM_AUTH_FINGERPRINT_SAMSUNG);
        } else {
            return new AuthenticatorRegistry().create(AuthenticatorType.BIOM_AUTH_FINGERPRINT_NATIVE);
        }
    }
}
