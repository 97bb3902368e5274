package com.talvarix.fingerprint;

/**
 * Simple class for AES key storage selection.
 */
enum KeyStorageType {
    KEYSTORE, SHARED_PREFERENCES, SECURE_DATA
}
