/*
 * Connection states with the numeric codes that SessionInfo copies into its response code.
 */
package com.talvarix.model.session;

public enum ConnectionStatus {

    ONLINE(200),
    OFFLINE(201);

    private int code;

    private ConnectionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
