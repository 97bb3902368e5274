/*
 * Each constant carries the full broadcast action string, built from a fixed prefix and the
 * constant's name.
 */
package com.garvidor.library;

/**
 * The broadcast actions the library sends and receives.
 */
public enum GarvidorIntents {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECEIVER_GOT_MESSAGE,
    RECEIVER_OPENED_MESSAGE,
    NOTIFICATION_CLICKED,
    RELOGIN_NOTIFICATION_CLICKED,
    INVALID_LIBRARY,
    NETWORK_ERROR,
    RECEIVER_SENT_MESSAGE,
    RECEIVER_SENT_CONFIRMED_MESSAGE;

    public final String action;

    GarvidorIntents() {
        // For example, CONNECTED gets the action "com.garvidor.library.action.CONNECTED", so
        // renaming a constant changes its action string.
        this.action = "com.garvidor.library.action." + name();
    }
}
