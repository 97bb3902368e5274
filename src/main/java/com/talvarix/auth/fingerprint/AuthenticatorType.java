/*
 * Concrete fingerprint implementations that the registry can create.
 */
package com.talvarix.auth.fingerprint;

public enum AuthenticatorType {
    BIOM_AUTH_FINGERPRINT_SAMSUNG,
    BIOM_AUTH_FINGERPRINT_NATIVE
}
