/*
 * Exposes one Cordova action to JavaScript: when the action name matches the constant below, it
 * ends the current Dynatrace visit and sends the agent's result back through the callback as a
 * string.
 */
package com.dynatrace.cordova.plugin;

import com.dynatrace.android.agent.Dynatrace;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DynatraceCordovaPlugin extends CordovaPlugin {
    public static final String ACTION_UEM_END_SESSION = "endVisit";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
             // Any other action name returns false, which tells Cordova that this plugin did not
             // handle the call.
             if (action.equals(DynatraceCordovaPlugin.ACTION_UEM_END_SESSION)) {
                callbackContext.success(String.valueOf(Dynatrace.endVisit()));
                return true;
        }
        else {
            return false;
        }
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }
}
