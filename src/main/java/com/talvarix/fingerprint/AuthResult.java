package com.talvarix.fingerprint;

/**
 * Simple class for Auth outcome.
 */
enum AuthResult {
    ERROR,
    CANCEL
}
