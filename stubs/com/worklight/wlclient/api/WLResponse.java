/*
 * Stand-in for the IBM MobileFirst client (com.worklight.wlclient.api), which no registry serves:
 * the answer to a resource request, as text.
 */
package com.worklight.wlclient.api;

public class WLResponse {
    private final int status;
    private final String responseText;

    WLResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseText() {
        return responseText;
    }
}
