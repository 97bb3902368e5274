/*
 * Single-method callback that SecLibMBI hands to BiometricAuth.authenticate to receive a string
 * result.
 */
package com.talvarix.controllers;

public interface MPListener {

    public void onResult(String result);
}
