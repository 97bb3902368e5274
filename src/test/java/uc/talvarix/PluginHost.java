/*
 * Test harness that brings MainActivity up as a launch would, so Cordova loads its plug-ins, then
 * runs plug-in actions with JSON arguments as calls from JS would. The protected web view is read
 * by reflection, and the plug-in manager found through it. exec looks up a plug-in by service name
 * and calls execute with a Recorder. The Recorder keeps each PluginResult in a list for tests to
 * inspect, and results are never sent on to the web view.
 */
package uc.talvarix;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as the launcher does and runs plug-in actions the way JS does. */
public class PluginHost {
    /**
     * setup takes the activity through create, start and resume. The controller is kept so tests
     * can drive later lifecycle steps; the activity field must follow it because it reads from it.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    /** The host's web view (CordovaActivity keeps it protected). */
    public CordovaWebView webView() {
        try {
            // The field is looked up on CordovaActivity, where it is declared, because
            // getDeclaredField does not search superclasses from MainActivity.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CordovaPlugin plugin(String service) {
        return webView().getPluginManager().getPlugin(service);
    }

    /** A callback that records every result the plug-in sends. */
    public Recorder recorder() {
        return new Recorder(webView());
    }

    public static class Recorder extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Recorder(CordovaWebView webView) {
            // Every recorder shares the id "cb". This is harmless because sendPluginResult below
            // never calls super, so the id is never used to route a result.
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            // Null means nothing has been sent yet, which is the condition the tests poll on.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    public boolean exec(String service, String action, String args, Recorder cb) throws Exception {
        // A malformed args string throws JSONException here. The returned boolean is whatever
        // execute reports for the action.
        return plugin(service).execute(action, new JSONArray(args), cb);
    }
}
