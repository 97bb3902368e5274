/*
 * Stand-in for the IBM MobileFirst client: the answer to a request that failed (an HTTP error
 * status, or no connection).
 */
package com.worklight.wlclient.api;

public class WLFailResponse extends WLResponse {
    WLFailResponse(int status, String responseText) {
        super(status, responseText);
    }
}
