/*
 * Kinds of biometric authentication that a request body may name.
 */
package com.talvarix.auth;

public enum AuthType {
    BIOM_AUTH_FINGERPRINT,
    BIOMETRIC_PROMPT
}
