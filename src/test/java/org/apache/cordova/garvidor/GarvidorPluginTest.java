/*
 * Robolectric tests that boot the host activity and check that the Garvidor plug-in is registered
 * and that its start sets up the library and its notification channels. They then drive plug-in
 * actions through PluginHost.exec and read the callback messages and shared preferences those
 * actions write. GarvidorTestSupport.reset runs before each test so library state never carries
 * over. Answers that arrive asynchronously are polled with GarvidorTestSupport.await instead of
 * being read right away.
 */
package org.apache.cordova.garvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.garvidor.library.Garvidor;
import com.garvidor.library.GarvidorTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uc.talvarix.PluginHost;

@RunWith(RobolectricTestRunner.class)
public class GarvidorPluginTest {

    @Before
    public void freshLibrary() throws Exception {
        // Without this, the shared Garvidor instance would keep the component and notification
        // switch left by an earlier test, and the init assertions would pass or fail for the wrong
        // reason.
        GarvidorTestSupport.reset();
    }

    @Test
    public void hostLoadsThePluginAndItsStartInitialisesTheLibrary() throws Exception {
        // Building the host runs the activity's full setup, which is what loads the plug-ins and
        // runs their start; the test makes no explicit init call.
        PluginHost host = new PluginHost();

        assertTrue(host.plugin("GarvidorPlugin") instanceof GarvidorPlugin);
        // A non-null component is the only sign checked here that library init actually ran.
        assertNotNull(Garvidor.getInstance().component);

        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are looked up by exact id string, so renaming an id in the plug-in makes
        // getNotificationChannel return null and the next line throw.
        NotificationChannel app = manager.getNotificationChannel("com.talvarix.channel.app");
        assertEquals("ExampleBank", app.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_MAX, app.getImportance());
        assertNotNull(manager.getNotificationChannel("GARVIDOR_STATUS"));

        // the plug-in turns the library's own notifications off once init has called back
        assertFalse(Garvidor.getInstance().isNotificationsEnabled());
        // The in-memory switch is already off, but the stored "false" under push_show is written
        // later, so it is polled rather than read once.
        GarvidorTestSupport.await("the switch stored", () -> "false".equals(
                host.activity.getSharedPreferences("garvidor_storage", Context.MODE_PRIVATE).getString("push_show", null)));
    }

    /**
     * Returns only the newest message once any result exists, so an action that answers twice is
     * read by its latest answer.
     */
    private static String exec(PluginHost host, String action, String args) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.exec("GarvidorPlugin", action, args, cb);
        GarvidorTestSupport.await(action + " answer", () -> cb.last() != null);
        return cb.last().getStrMessage();
    }

    @Test
    public void pushStatusIsOnOffOrDisabledInSettingsAndOnlyOnLetsStart() throws Exception {
        PluginHost host = new PluginHost();
        SharedPreferences prefs = host.activity.getSharedPreferences("Garvidor", Context.MODE_PRIVATE);

        // With nothing stored and notifications allowed, the answer is "on", and the next line
        // shows the action also persists that value.
        assertEquals("on", exec(host, "isPushNotificationActive", "[]"));
        assertEquals("on", prefs.getString("pushNotificationStatus", null));

        // commit is synchronous, so the next exec already reads "off".
        prefs.edit().putString("pushNotificationStatus", "off").commit();
        assertEquals("off", exec(host, "isPushNotificationActive", "[]"));
        // Credentials are stored so that start has everything except an "on" status; answering
        // "ko" shows the status alone blocks it.
        prefs.edit().putString("user", "anna").putString("password", "secret").commit();
        assertEquals("ko", exec(host, "start", "[]"));

        prefs.edit().putString("pushNotificationStatus", "on").commit();
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored value says "on" but the system switch is off, and the answer "pushDisabled"
        // shows the system switch wins.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("pushDisabled", exec(host, "isPushNotificationActive", "[]"));

        assertEquals("OK", exec(host, "goToNotificationsSettings", "[]"));
        // The intent is read from the application's shadow, and the check below requires
        // FLAG_ACTIVITY_NEW_TASK on it.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aClickedNotificationPayloadReachesTheForcedCallbackOnceAndIsFlaggedOnce() throws Exception {
        PluginHost host = new PluginHost();
        Intent clicked = new Intent(host.activity, host.activity.getClass())
                .putExtra("fromNotification", true)
                .putExtra("payload", "{\"id\":\"7\",\"title\":\"Offer\"}")
                .putExtra("props", "{\"kind\":\"promo\"}");
        // newIntent hands the clicked intent to the running activity, and the pause-resume round
        // mirrors the app returning to the front.
        host.controller.newIntent(clicked);
        host.controller.pause().resume();

        // JS registers after the click arrived: the payload waits for it
        PluginHost.Recorder forced = host.recorder();
        // The callback is registered only after the click, so this proves a pending payload is
        // held and delivered on registration.
        host.exec("GarvidorPlugin", "setForcedCallback", "[]", forced);
        GarvidorTestSupport.await("the forced callback", () -> forced.last() != null);
        // payload and props arrive as nested JSON objects, not as the raw strings put in the
        // extras.
        JSONObject delivered = new JSONObject(forced.last().getStrMessage());
        assertEquals("7", delivered.getJSONObject("payload").getString("id"));
        assertEquals("promo", delivered.getJSONObject("props").getString("kind"));
        // keepCallback true lets the same JS callback receive later payloads.
        assertTrue(forced.last().getKeepCallback());

        PluginHost.Recorder flag = host.recorder();
        // The args array is echoed, with true appended only while a click is pending: ["x"]
        // becomes ["x",true], then ["x"] on the next call.
        host.exec("GarvidorPlugin", "getBackgroundClickedNotification", "[\"x\"]", flag);
        assertEquals("[\"x\",true]", flag.last().getStrMessage());
        host.exec("GarvidorPlugin", "getBackgroundClickedNotification", "[\"x\"]", flag);
        assertEquals("[\"x\"]", flag.last().getStrMessage());

        // Another resume, a sleep and a looper idle give any repeat delivery time to post, and the
        // count below stays at one.
        host.controller.pause().resume();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, forced.results.size());
    }
}
