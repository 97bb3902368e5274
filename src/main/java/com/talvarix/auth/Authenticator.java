/*
 * Contract for a biometric authenticator that reports its outcome through the listener.
 */
package com.talvarix.auth;

import android.content.ContextWrapper;

import com.talvarix.controllers.MPListener;

public interface Authenticator {
    void authenticate(MPListener listener, String requestData, ContextWrapper context);
}
