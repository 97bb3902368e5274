/*
 * Connects JavaScript calls to the Garvidor push library. execute maps each action name to a
 * handler, and the handler replies through the callback context with short status strings. onStart
 * initialises the library, onResume starts it again whenever stored credentials exist, and it is
 * stopped whenever the push-enabled check fails. The user, password and push preference are kept
 * in the "Garvidor" shared preferences. A notification payload in the current intent is delivered
 * by forceCallbackIfNeeded only once both the intent and the forced callback are present,
 * whichever of the two arrives first.
 */
package org.apache.cordova.garvidor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.garvidor.library.Garvidor;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.notifications.Notification;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that drives Garvidor. Most actions run on Cordova's thread pool. The launching or
 * newest intent is kept so that a notification payload can be forwarded to the JavaScript callback
 * registered with setForcedCallback.
 */
public class GarvidorPlugin extends CordovaPlugin {

    /**
     * onResume sets this from the "fromNotification" extra, and getBackgroundClickedNotification
     * clears it after reading, so it is reported at most once per resume.
     */
    public static boolean backgroundClickedNotification = false;
    /**
     * Kept open with keepCallback so that several payloads can be sent to it over time. It is
     * written and read under the plugin's monitor.
     */
    private CallbackContext forcedCallback;
    /**
     * Holds the cleaned payload taken from onResume's extras. It is "" when the extras had none or
     * when parsing failed.
     */
    public static String payload = "";
    /**
     * True between onResume and onStop.
     */
    public static boolean onResume = false;
    /**
     * The intent whose payload is still waiting to be delivered. It is set in onStart, onNewIntent
     * or onResume and cleared once the payload has been sent.
     */
    private Intent newIntent;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)throws JSONException {

        // On JELLY_BEAN and below, every action, including an unknown one, reports "OK" and does
        // nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){

            switch (action){
                case "start":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    start(callbackContext, args);
                                }
                            });
                    break;
                case "isConnected":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    isConnected(callbackContext);
                                }
                            });
                    break;
                case "setForcedCallback":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    // Locks the same monitor as forceCallbackIfNeeded, so storing
                                    // the callback and checking the pending intent cannot
                                    // interleave with a delivery from onResume.
                                    synchronized (GarvidorPlugin.this) {
                                        forcedCallback = callbackContext;
                                        // An intent that onResume saw before any callback existed
                                        // is delivered now.
                                        if (newIntent != null) {
                                            forceCallbackIfNeeded();
                                        }
                                    }
                                }
                            });
                    break;
                case "stop":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    stop(callbackContext);
                                }
                            });
                    break;
                case "sendMessageReadNotification":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    sendMessageReadNotification(callbackContext, args);
                                }
                            });
                    break;
                case "isPushNotificationActive":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    isPushNotificationActive(callbackContext, args);
                                }
                            });
                    break;
                case "deleteCredentials":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    deleteCredentials(callbackContext, args);
                                }
                            });
                    break;
                case "goToNotificationsSettings":
                    cordova.getThreadPool().execute(
                            new Runnable() {
                                @Override public void run(){
                                    goToNotificationsSettings(callbackContext, args);
                                }
                            });
                    break;
                case "getBackgroundClickedNotification":
                    // This action runs on the calling thread, and keepCallback leaves the
                    // JavaScript callback open for further results.
                    PluginResult pr = getBackgroundClickedNotification(args);
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);
                    return true;
                default:
                    // An unknown action gets "KO", but execute still returns true below.
                    callbackContext.error("KO");
                    break;
            }

        }else{

            callbackContext.success("OK");
        }
        return true;
    }

    private void isConnected(CallbackContext callbackContext){
        Log.d("GarvidorPlugin", "isConnected() function");

        boolean res =  false;
        try {
            // The reply is success only while the library reports it is running; any exception's
            // message goes to the error callback.
            res = Garvidor.getInstance().isRunning();
            if (res) {
                callbackContext.success("ok");
                return;
            }

            callbackContext.error("ko");
        }catch (Exception e){
            callbackContext.error(e.getMessage());
        }
    }

    private void start(CallbackContext callbackContext, JSONArray args){
        Log.d("GarvidorPlugin", "start() function");

        boolean success = startGarvidor();
        Garvidor.getInstance().isRunning();

        if(success) {
            callbackContext.success("ok");
            return;
        }
        callbackContext.error("ko");
    }

    private void stop(CallbackContext callbackContext){
        Log.d("GarvidorPlugin", "stop() function");
        stopGarvidor();
        callbackContext.success("ok");
    }

    private void sendMessageReadNotification(CallbackContext callbackContext, JSONArray args){
        Log.d("GarvidorPlugin", "sendMessageReadNotification() function");
        try {
            // args[0] is the count, the message ids follow it
            int size = args.getInt(0);
            // For example, args [2,"a","b"] marks "a" and "b" as opened. If the count is larger
            // than the number of ids, args.get throws after the earlier ids were already sent, and
            // the reply is "ko".
            for (int i = 0; i < size; i++) {
                // A non-string id makes the cast fail, which also ends in "ko".
                Garvidor.getInstance().notifyMessageOpened((String) args.get(i + 1));
            }
            callbackContext.success("ok");
        }catch (Exception e){
            callbackContext.error("ko");
        }
    }

    private void isPushNotificationActive(CallbackContext callbackContext, JSONArray args){
        Log.d("GarvidorPlugin", "isPushNotificationActive() function");
        try {
            String res = "on";
            // "pushDisabled" means system notifications are off for the app, and "off" means only
            // the stored user setting is off. The check also stops Garvidor when it fails.
            if (!isPushNotificationActive()) {
               // This is a second, separate query of the system setting; the first was made inside
               // isPushNotificationActive.
               if(!isRegisteredForRemoteNotifications())
                   res = "pushDisabled";
                else
                   res = "off";
            }
            callbackContext.success(res);
        }catch (Exception e){
            callbackContext.error("ko");
        }
    }

    private void deleteCredentials(CallbackContext callbackContext, JSONArray args){

        Log.d("GarvidorPlugin", "deleteCredentials() function");
        if(deleteCredentials())
            callbackContext.success("OK");
        else
            callbackContext.error("KO");
    }

    private void goToNotificationsSettings(CallbackContext callbackContext, JSONArray args){
        Log.d("GarvidorPlugin", "goToNotificationsSettings() function");

        goToNotificationsSettings();
        callbackContext.success("OK");
    }

    /**
     * Retrieve credentials (user, password) assigned to Garvidor service.
     * @return User credentials used by GarviDor
     */
    private Map<String,String> getGarvidorCredentials(){
        // Both keys are put into the map even when null, but the null check on return decides the
        // result.
        Map<String,String> credentials = new HashMap<String,String>();
        SharedPreferences garvidorSharedPreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("Garvidor", Context.MODE_PRIVATE);
        String user = garvidorSharedPreferences.getString("user",null);
        String password = garvidorSharedPreferences.getString("password",null);
        credentials.put("user",user);
        credentials.put("password",password);
        // The result is null unless both values are stored, so callers only need a null check.
        return  (user != null && password != null)? credentials : null;
    }

    private PluginResult getBackgroundClickedNotification(JSONArray args) {
        if(GarvidorPlugin.backgroundClickedNotification) {
            // The JavaScript arguments are sent back as a JSON string, with true appended only
            // when the flag is set: an empty array gives "[]" or "[true]".
            args.put(GarvidorPlugin.backgroundClickedNotification);
        }
        String res = args.toString();
        // Clearing the flag after reading means a second call omits true until onResume sets it
        // again.
        GarvidorPlugin.backgroundClickedNotification = false;

        return new PluginResult(PluginResult.Status.OK,res);
    }

    public boolean startGarvidor(){
        Log.d("GARVIDOR", "startGarvidor function");
        // isPushNotificationActive also stops Garvidor whenever it returns false.
        if(!isPushNotificationActive()) {
            // The push check comes first, so missing credentials are checked only when push is
            // enabled.
            Log.d("GARVIDOR", "startGarvidor interrupted: Notifications are not enabled");
            return false;
        }
        
        Map<String, String> credentials = getGarvidorCredentials();
        if(credentials == null) {
            Log.d("GARVIDOR", "startGarvidor interrupted: credentials not available");
            // Missing credentials also stop the library, in the same way a failed push check does.
            stopGarvidor();
            return false;
        }
        
        String user =  credentials.get("user");
        String password = credentials.get("password");

        Log.d("GARVIDOR", "startGarvidor start invoked");
        try {
            // The drawable named "icon" is looked up by name in the app's package; getIdentifier
            // returns 0 when no such resource exists.
            int iconPush = getAppResource("icon", "drawable");
            Notification push = Notification.builder()
                    .swipeToDismissEnabled(false)
                    .circleColor(Color.parseColor("#B9B9B9"))
                    .iconId(iconPush)
                    .build();

            // The notification style and the user are set before start. Any exception from this
            // chain makes the method return false.
            Garvidor.getInstance().setPush(push).setUser(user, password).start();
            Log.d("startGarvidor-isConnec", String.valueOf(Garvidor.getInstance().isRunning()));
            return true;
        } catch (Exception e) {
            Log.d("startGarvidor", "startGarvidor error: " + e.getLocalizedMessage());
        }
            
        return false;
    }

    public void stopGarvidor() {
        // The library runs clean in both the success and the failure callback, so its state is
        // cleared whichever way the stop ends.
        Garvidor.getInstance().stop(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                Garvidor.getInstance().clean();
                Log.d("GARVIDOR", "stopGarvidor - success " + aBoolean);
            }

            @Override
            public void failure(Throwable throwable) {
                Garvidor.getInstance().clean();
                Log.e("GARVIDOR", "stopGarvidor - failure " + throwable.getMessage());
            }
        });
    }

    public boolean isUserSettingPushActive() {
        SharedPreferences garvidorSharedPreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("Garvidor", Context.MODE_PRIVATE);
        String isPushActiveString = garvidorSharedPreferences.getString("pushNotificationStatus",null);
        // A missing value is treated as enabled and saved as "on", so a first run defaults to push
        // on. Any stored value other than "on" counts as off.
        if (isPushActiveString == null) {
            SharedPreferences.Editor editor = garvidorSharedPreferences.edit();
            editor.putString("pushNotificationStatus", "on");
            editor.commit();
            return true;
        }
        return isPushActiveString.equals("on");
    }

    public boolean isRegisteredForRemoteNotifications() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(cordova.getActivity().getApplicationContext());
        // This reflects whether the user allows notifications for the app in the system settings.
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public boolean isPushNotificationActive() {
        boolean isRegisteredForRemoteNotificationsBool = isRegisteredForRemoteNotifications();
        // This call can write the default "on" preference as a side effect.
        boolean isUserSettingPushActiveBool = isUserSettingPushActive();

        boolean isPushNotificationActive = isRegisteredForRemoteNotificationsBool && isUserSettingPushActiveBool;
        Log.d("GARVIDOR", "isPushNotificationActive: " + isPushNotificationActive);
        if(!isPushNotificationActive) {
            Log.d("GARVIDOR", "isRegisteredForRemoteNotificationsBool: " + isRegisteredForRemoteNotificationsBool + " isUserSettingPushActive: " + isUserSettingPushActiveBool);
            stopGarvidor();
        }
            
        return isPushNotificationActive;
    }

    public boolean deleteCredentials() {
        // Garvidor is stopped before the credentials are removed. The result of commit is returned
        // to the caller.
        stopGarvidor();
        SharedPreferences garvidorSharedPreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("Garvidor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = garvidorSharedPreferences.edit();
        // Only the user and password are removed; the pushNotificationStatus preference is kept.
        editor.remove("user");
        editor.remove("password");
        return editor.commit();
    }

    public void goToNotificationsSettings() {
        // This opens the general application settings screen. FLAG_ACTIVITY_NEW_TASK is required
        // because the activity is started from the application context rather than from an
        // Activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().getApplicationContext().startActivity(intent);
    }

    @Override
    public void onStart() {
        // Below JELLY_BEAN the library is not initialised at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            return;
        }

        // An intent already set by onNewIntent is kept instead of being replaced by the launch
        // intent.
        if(newIntent == null) {
            newIntent = cordova.getActivity().getIntent();
        }
        // init reports through the callback. After a successful init, disableNotifications is
        // called on the library.
        Garvidor.getInstance().init(cordova.getActivity().getApplicationContext(), "com.talvarix.channel.app", "ExampleBank", new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                Log.i("start", "GarvidorPlugin has been initialized: " + aBoolean);
                Garvidor.getInstance().disableNotifications(); 
            }

            @Override
            public void failure(Throwable throwable) {
                Log.i("start", "GarvidorPlugin init error: " + throwable.toString());
            }
        });
    }

    @Override
    public void onStop(){
        onResume = false;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // This replaces any payload still waiting to be delivered. The new intent is processed on
        // the next onResume.
        this.newIntent = intent;
    }

    @Override
    public void onResume(boolean p) {
        onResume = true;

        Map<String,String> credentials = getGarvidorCredentials();
        if(credentials != null) {
            //l'utente e' loggato e quindi controlliamo che garvidor sia partito e senno' lo startiamo
            startGarvidor();
        }
        // The badge counter is reset and all of the app's notifications are cancelled on every
        // resume, whether or not the app was opened from a notification.
        this.resetWidgetBadgeCounter();

        Bundle extras;
        // Without a pending intent, the activity's current intent is used, and the extras stay
        // null if that is also missing.
        if(newIntent == null) {
            newIntent = cordova.getActivity().getIntent();
            extras = newIntent != null ? newIntent.getExtras() : null;
        } else {
            extras = newIntent.getExtras();
        }

        NotificationManager notificationManager =
                (NotificationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // cancelAll removes every notification this app has posted.
        notificationManager.cancelAll();

        if (extras != null) {
            try {
                // getBoolean returns false when the extra is absent.
                backgroundClickedNotification = extras.getBoolean("fromNotification");
                Bundle clonedBundle = (Bundle) extras.clone();

                JSONObject eventualNotificationContent = new JSONObject();
                eventualNotificationContent.put("bundle", clonedBundle);
                payload = extras.getString("payload");
                if (payload != null && !payload.isEmpty()) {
                    final String searchStartString = "{";
                    final String searchEndString = "}";

                    // The payload is cut from the first "{" to the first "}" inclusive; for
                    // example 'x{"a":1}y' gives '{"a":1}'. If there is no "{", from is -1 and
                    // substring throws, and the catch below resets both the payload and the flag.
                    int from = payload.indexOf(searchStartString);
                    int to = payload.indexOf(searchEndString);

                    payload = payload.substring(from, to + 1);

                    // Literal backslash-n pairs are removed before all other backslashes, so \"
                    // becomes ". Reversing the order would leave a stray "n" wherever a \n was.
                    payload = payload.replace("\\n", "");
                    payload = payload.replace("\\", "");

                    // forceCallbackIfNeeded reads the raw extras from newIntent, not this cleaned
                    // field.
                    forceCallbackIfNeeded();
                } else {
                    payload = "";
                }
            } catch (Exception e){
                payload = "";
                GarvidorPlugin.backgroundClickedNotification = false;
                e.printStackTrace();
            }
        } else {
            GarvidorPlugin.backgroundClickedNotification = false;
        }
        Log.i("INFO", "On resume, sto entrando dalla notifica?: "+ GarvidorPlugin.backgroundClickedNotification);
    }

    public synchronized void forceCallbackIfNeeded() {

        // Only an intent that carries a payload extra is delivered; newIntent is left untouched
        // otherwise.
        if(newIntent != null && newIntent.hasExtra("payload")) {
            newIntent.getBooleanExtra("isCrm", false);
            String payloadObj = newIntent.getStringExtra("payload");
            String propsObj = newIntent.getStringExtra("props");

            JSONObject res = new JSONObject();

            // If parsing throws a JSONException, the result is still built and sent with whichever
            // fields were added before the failure.
            try {
                res.put("payload", new JSONObject(payloadObj));
                res.put("props", new JSONObject(propsObj));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without a callback nothing is removed, so the intent stays pending and
            // setForcedCallback delivers it later.
            if (forcedCallback != null) {
                PluginResult pr = new PluginResult(PluginResult.Status.OK, res.toString());
                newIntent.removeExtra("fromNotification");
                pr.setKeepCallback(true);
                forcedCallback.sendPluginResult(pr);
                // Removing the extra and clearing newIntent ensure each payload is sent only once.
                // When newIntent came from getIntent, the activity's own intent loses the extra
                // too, so the fallback in onResume cannot resend it.
                newIntent.removeExtra("payload");
                newIntent = null;
            }
        }
        else {
            Log.i("", "GF - resumed NO INTENT");
        }
    }

    /**
     * Reset widget badge
     * This method resets the counter of unread messages, which is used by the widget badge.
     */
    private void resetWidgetBadgeCounter() {

        SharedPreferences p = cordova.getActivity().getSharedPreferences("Widget_Badge", Context.MODE_PRIVATE);
        int counter = p.getInt("Counter", 0);
        // The preference is written only when the counter is non-zero, which avoids a commit on
        // every resume.
        if (counter != 0) {
            SharedPreferences.Editor editor = p.edit();
            editor.putInt("Counter",0);
            editor.commit();
        }
    }

    public int getAppResource(String field, String type) {
        // The lookup is by name in the app's own package, and the result is 0 when no match
        // exists.
        return  cordova.getActivity().getResources().getIdentifier(field, type, cordova.getActivity().getPackageName());
    }

}
