/*
 * Stand-in for the IBM MobileFirst client: receives the answer to a resource request.
 */
package com.worklight.wlclient.api;

public interface WLResponseListener {
    void onSuccess(WLResponse response);

    void onFailure(WLFailResponse response);
}
