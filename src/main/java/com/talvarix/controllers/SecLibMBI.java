/*
 * Static entry points that build a fresh RequestRouter or BiometricAuth on every call, so nothing
 * is kept between calls. MBLib and onRespMBLib both go through RequestRouter: the first calls
 * dispatch with a file name, the second calls dispatchLocal with two JSON strings. MBLibFP hands
 * its request to BiometricAuth together with a listener instead of returning a value.
 */
package com.talvarix.controllers;

import android.content.ContextWrapper;

import com.talvarix.auth.BiometricAuth;
import com.talvarix.core.RequestRouter;

public class SecLibMBI {

    public static String MBLib(String jsonRequest, String fileName, ContextWrapper context) {

        RequestRouter router = new RequestRouter();
        return router.dispatch(jsonRequest, fileName, context);
    }

    /**
     * Returns nothing itself; any outcome can only reach the caller through the MPListener passed
     * to authenticate.
     */
    public static void MBLibFP(String jsonRequest, MPListener callback, ContextWrapper context) {

        BiometricAuth fingerprintAuth = new BiometricAuth();
        fingerprintAuth.authenticate(jsonRequest, callback, context);
    }

    public static String onRespMBLib(String jsonIn, String json, ContextWrapper context) {

        RequestRouter router = new RequestRouter();
        return router.dispatchLocal(jsonIn, json, context);
    }
}
