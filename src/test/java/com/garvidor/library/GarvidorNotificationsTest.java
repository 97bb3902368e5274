/*
 * Robolectric tests that drive the library's Android side: push wake-ups, push-token upload,
 * notification clicks, the modal dialog and the receiver callbacks. Before each test, setUp starts
 * a local MessagingApiServer and puts its base URL in the "garvidor.api.url" property. It then
 * resets the library and creates a PluginHost, so every test begins from the same state. Tests
 * trigger the library by starting services or calling onReceive directly. They then read
 * Robolectric's shadow queues of started services, broadcasts, notifications and dialogs. The two
 * helpers search those queues by intent action.
 */
package com.garvidor.library;

import static com.garvidor.library.GarvidorTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.InvalidLibraryException;
import com.garvidor.library.firebase.GarvidorFirebaseMessagingService;
import com.garvidor.library.jobs.UpdateFirebaseTokenJobService;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.RichMessage;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.google.firebase.messaging.FirebaseMessagingService;

import example.vendor.messaging.MessagingApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import uc.talvarix.PluginHost;

/** The library's Android components: push wake-up, token refresh, notification clicks, receivers. */
@RunWith(RobolectricTestRunner.class)
public class GarvidorNotificationsTest {
    private MessagingApiServer api;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so records such as registrations from one test can't show
        // up in the next.
        api = new MessagingApiServer(1, 2).start();
        // The token test later finds its upload in this server's registrations list, which shows
        // the library's API calls reach this address.
        System.setProperty("garvidor.api.url", api.baseUrl());
        GarvidorTestSupport.reset();
        new PluginHost();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tests hand intents to InternalReceiver by calling onReceive themselves rather than
        // through a registered instance.
        GarvidorTestSupport.unregisterInternalReceiver(app);
    }

    @After
    public void tearDown() {
        // Stopping here pairs with the start in setUp, so no server stays open between tests.
        api.stop();
    }

    /**
     * getNextStartedService removes each intent it returns, so intents with other actions are used
     * up while searching and are gone for later calls. The one-element array carries the match out
     * of the lambda, because captured locals must be effectively final.
     */
    private Intent nextStartedService(String action) throws Exception {
        Intent[] found = new Intent[1];
        await("a " + action + " request", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private boolean broadcast(String action) {
        // The loop runs over a copy of the recorded broadcasts, because broadcasts from background
        // work may be added while it runs. Any one broadcast with the action is enough; extras and
        // count are not checked.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A messaging event with no token extra counts as a push. It must post the checking
     * notification on the GARVIDOR_STATUS channel, bind a service and queue a BACKGROUND_CHECK
     * start.
     */
    @Test
    public void aPushWhileStoppedShowsTheCheckAndStartsTheServiceInTheForeground() throws Exception {
        Robolectric.buildService(GarvidorFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);

        Notification checking = shadowOf(notifications).getNotification(3673463);
        assertEquals(app.getString(R.string.garvidor_notification_title_checking_for_messages),
                shadowOf(checking).getContentTitle().toString());
        assertEquals("GARVIDOR_STATUS", checking.getChannelId());
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.garvidor.library.action.BACKGROUND_CHECK", check.getAction());

        // the service the check starts runs in the foreground with the checking notification
        MessagingService service = Robolectric.buildService(MessagingService.class, check).create().startCommand(0, 1).get();
        // The started service must go to the foreground under the same notification id the push
        // posted, so the checking notification stays on screen.
        await("the foreground mode", () -> shadowOf(service).getLastForegroundNotificationId() == 3673463);
    }

    @Test
    public void aNewTokenIsSentToTheApiByTheScheduledJob() throws Exception {
        // A stored user is needed first, because the job sends the user's identifier with the
        // token.
        GarvidorTestSupport.users().setUser(new User("eve", "eve-pass")).blockingGet();
        Robolectric.buildService(GarvidorFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-2"))
                .create().startCommand(0, 1);

        // The new token is not sent at once. The service schedules a job, and the test runs the
        // job service itself with the execute intent it finds.
        Intent job = nextStartedService("com.firebase.jobdispatcher.ACTION_EXECUTE");
        Robolectric.buildService(UpdateFirebaseTokenJobService.class, job).create().startCommand(0, 1);

        // Two things must happen: the API must receive "token-2" for "eve", and the stored user
        // must get the same push token.
        await("the token at the API", () -> !api.registrations().isEmpty() && "token-2".equals(api.registrations().get(0).pushToken));
        assertEquals("eve", api.registrations().get(0).identifier);
        await("the token stored", () -> "token-2".equals(GarvidorTestSupport.users().getUser().blockingGet().getPushToken()));
    }

    @Test
    public void aReloginNotificationClickAndAnOpenedMessageGoThroughTheInternalReceiver() throws Exception {
        // Notifications are turned on first, so relogin posts to the shadow NotificationManager.
        Garvidor.getInstance().enableNotifications();
        Garvidor.getInstance().notificationManager.relogin();
        Notification relogin = shadowOf(notifications).getNotification(666);
        assertEquals("Authentication lost", shadowOf(relogin).getContentTitle().toString());
        // The click intent is the one saved in the notification's PendingIntent; it targets
        // InternalReceiver, not the app directly.
        Intent click = shadowOf(relogin.contentIntent).getSavedIntent();
        assertEquals(InternalReceiver.class.getName(), click.getComponent().getClassName());
        new InternalReceiver().onReceive(app, click);
        await("the relogin click broadcast", () -> broadcast(GarvidorIntents.RELOGIN_NOTIFICATION_CLICKED.action));

        GarvidorDbMessage message = GarvidorDbMessage.builder().uuid("m-9").body("Hi").sender("backend@xmpp.vendor.example/Server")
                .recipient("eve").state("RECEIVED_CONFIRMED").serverSentTime("2026-01-10T12:00:00Z").previewText("Hi").build();
        // The message is stored before it is opened, because the read time is checked on the
        // stored row.
        GarvidorTestSupport.db().put(message).blockingGet();
        new InternalReceiver().onReceive(app, new Intent(GarvidorIntents.RECEIVER_OPENED_MESSAGE.action).setClass(app, InternalReceiver.class)
                .putExtra("com.garvidor.library", GarvidorMessage.create(message)));

        // Opening must start a MESSAGE_OPENED service request with the uuid, set the stored read
        // time, and broadcast RECEIVER_OPENED_MESSAGE again.
        Intent opened = nextStartedService("com.garvidor.library.action.MESSAGE_OPENED");
        assertEquals("m-9", opened.getStringExtra("uuid"));
        assertNotNull(GarvidorTestSupport.db().get("m-9").blockingGet().read());
        assertTrue(broadcast(GarvidorIntents.RECEIVER_OPENED_MESSAGE.action));
    }

    @Test
    public void receiversDispatchEachEventToItsCallback() {
        List<String> calls = new ArrayList<>();
        // Each callback appends a tag, so the list records both which intents reached a callback
        // and their order.
        GarvidorTwoWayReceiver receiver = new GarvidorTwoWayReceiver() {
            public void onConnecting(Context c) { calls.add("connecting"); }
            public void onConnected(Context c) { calls.add("connected"); }
            public void onDisconnected(int code, Context c) { calls.add("disconnected " + code); }
            public void onMessageReceived(GarvidorMessage m, Context c) { calls.add("received " + m.id()); }
            public void onMessageOpened(GarvidorMessage m, Context c) { calls.add("opened " + m.id()); }
            public void onNotificationClicked(GarvidorMessage m, Context c) { calls.add("clicked " + m.id()); }
            public void onReloginNotificationClicked(Context c) { calls.add("relogin"); }
            // The Empty error is tagged separately because it is checked by identity, not by a
            // code.
            public void onRegistrationFailed(GarvidorAuthenticationError e, Context c) { calls.add(e == GarvidorAuthenticationError.Empty ? "failed empty" : "failed " + e.getCode()); }
            public void onMessageSent(GarvidorMessage m, Context c) { calls.add("sent " + m.id()); }
            public void onMessageSentConfirmed(GarvidorMessage m, Context c) { calls.add("confirmed " + m.id()); }
        };
        GarvidorMessage message = GarvidorMessage.builder().id("u1").body("b").sender("s").sentTime("t").state("SENT").previewText("p").build();
        // Ten intents give seven calls. GOT_MESSAGE without a message payload calls nothing. No
        // intent carries 15, so the receiver supplies that disconnection code on its own.
        receiver.onReceive(app, new Intent(GarvidorIntents.CONNECTED.action));
        receiver.onReceive(app, new Intent(GarvidorIntents.DISCONNECTED.action));
        receiver.onReceive(app, new Intent(GarvidorIntents.NETWORK_ERROR.action).putExtra("disconnection_code", 11));
        receiver.onReceive(app, new Intent(GarvidorIntents.NETWORK_ERROR.action).putExtra("disconnection_code", 4));
        receiver.onReceive(app, new Intent(GarvidorIntents.NETWORK_ERROR.action));
        receiver.onReceive(app, new Intent(GarvidorIntents.INVALID_LIBRARY.action).putExtra("error_code", 98).putExtra("error_msg", "bad"));
        receiver.onReceive(app, new Intent(GarvidorIntents.INVALID_LIBRARY.action).putExtra("error_code", 98));
        receiver.onReceive(app, new Intent(GarvidorIntents.RECEIVER_SENT_CONFIRMED_MESSAGE.action).putExtra("com.garvidor.library", message));
        receiver.onReceive(app, new Intent(GarvidorIntents.RECEIVER_GOT_MESSAGE.action));
        receiver.onReceive(app, new Intent(GarvidorIntents.RELOGIN_NOTIFICATION_CLICKED.action));
        assertEquals(java.util.Arrays.asList("connected", "disconnected 15", "failed empty", "disconnected 4", "failed 98",
                "confirmed u1", "relogin"), calls);

        calls.clear();
        // The one-way receiver has no sent callbacks. The expected list holds only the click and
        // the disconnect, so RECEIVER_SENT_MESSAGE calls nothing here.
        GarvidorReceiver oneWay = new GarvidorReceiver() {
            public void onMessageReceived(GarvidorMessage m, Context c) { calls.add("received " + m.id()); }
            public void onMessageOpened(GarvidorMessage m, Context c) { calls.add("opened " + m.id()); }
            public void onNotificationClicked(GarvidorMessage m, Context c) { calls.add("clicked " + m.id()); }
            public void onConnecting(Context c) { calls.add("connecting"); }
            public void onDisconnected(int code, Context c) { calls.add("disconnected " + code); }
            public void onConnected(Context c) { calls.add("connected"); }
            public void onRegistrationFailed(GarvidorAuthenticationError e, Context c) { calls.add("failed " + e.getCode()); }
        };
        oneWay.onReceive(app, new Intent(GarvidorIntents.NOTIFICATION_CLICKED.action).putExtra("com.garvidor.library", message));
        oneWay.onReceive(app, new Intent(GarvidorIntents.RECEIVER_SENT_MESSAGE.action).putExtra("com.garvidor.library", message));
        oneWay.onReceive(app, new Intent(GarvidorIntents.NETWORK_ERROR.action).putExtra("disconnection_code", 3));
        assertEquals(java.util.Arrays.asList("clicked u1", "disconnected 3"), calls);
    }

    @Test
    public void aReceivedMessageShowsStatusBarAndModalNotificationsWhoseClicksReachTheInternalReceiver() throws Exception {
        // The overlay permission is reported as granted before modal notifications are enabled.
        ShadowSettings.setCanDrawOverlays(true);
        Garvidor.getInstance().enableNotifications();
        Garvidor.getInstance().enableModalNotification();
        GarvidorDbMessage message = GarvidorDbMessage.builder().uuid("m-5").body("Your card is on its way").sender("backend@xmpp.vendor.example/Server")
                .recipient("eve").state("RECEIVED_CONFIRMED").serverSentTime("2026-01-10T12:00:00Z").previewText("Your card is on its way").build();

        Garvidor.getInstance().notificationManager.onReceived(RichMessage.builder().message(message).build());

        // The status-bar notification id is the message uuid's hashCode, so each message gets its
        // own slot. Its title is the sender and its text is the body.
        Notification shown = shadowOf(notifications).getNotification("m-5".hashCode());
        assertEquals("backend@xmpp.vendor.example/Server", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your card is on its way", shadowOf(shown).getContentText().toString());
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        new InternalReceiver().onReceive(app, click);
        Intent clicked = null;
        // The last NOTIFICATION_CLICKED broadcast that carries the package name as a category is
        // kept. That is the copy InternalReceiver sends out for the app.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (GarvidorIntents.NOTIFICATION_CLICKED.action.equals(intent.getAction()) && intent.hasCategory(app.getPackageName())) {
                clicked = intent;
            }
        }
        assertEquals("m-5", ((GarvidorMessage) clicked.getParcelableExtra("com.garvidor.library")).id());

        await("the modal notification", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog modal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the dialog's positive button posts work to the main looper; idle() runs it
        // before the broadcasts are searched.
        modal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = null;
        // The modal's click must go the same way as the status-bar click: a broadcast to
        // InternalReceiver with NOTIFICATION_CLICKED and the message.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (intent.getComponent() != null && InternalReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                launched = intent;
            }
        }
        assertEquals(GarvidorIntents.NOTIFICATION_CLICKED.action, launched.getAction());
        assertEquals("m-5", ((GarvidorMessage) launched.getParcelableExtra("com.garvidor.library")).id());
    }

    @Test
    public void eachStatusBarNotificationOpensItsOwnMessage() {
        Garvidor.getInstance().enableNotifications();
        for (String uuid : new String[]{"m-6", "m-7"}) {
            GarvidorDbMessage message = GarvidorDbMessage.builder().uuid(uuid).body("Hi").sender("backend@xmpp.vendor.example/Server")
                    .recipient("eve").state("RECEIVED_CONFIRMED").serverSentTime("2026-01-10T12:00:00Z").previewText("Hi").build();
            Garvidor.getInstance().notificationManager.onReceived(RichMessage.builder().message(message).build());
        }

        // Both messages are shown before either intent is read. PendingIntents that compare equal
        // ignore extras and can share one saved intent, so m-6 returning its own id shows the two
        // intents are kept apart.
        for (String uuid : new String[]{"m-6", "m-7"}) {
            Intent click = shadowOf(shadowOf(notifications).getNotification(uuid.hashCode()).contentIntent).getSavedIntent();
            assertEquals(uuid, ((GarvidorMessage) click.getParcelableExtra("com.garvidor.library")).id());
        }
    }

    @Test
    public void withoutPlayServicesThePushTokenStepFailsAsAnInvalidLibrary() {
        // Robolectric has no Play Services, so getToken must end in error within five seconds. If
        // it succeeds, errors().get(0) throws and the test fails.
        Throwable error = Garvidor.getInstance().fcmMessagingManager.getToken().test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().get(0);
        assertTrue(error.toString(), error instanceof InvalidLibraryException);
    }
}
