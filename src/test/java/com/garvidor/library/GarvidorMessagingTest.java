/*
 * End-to-end tests of the messaging plug-in on Robolectric, run against an XMPP server, an HTTP
 * API server and a connectivity probe that are started once per class. Before each test, system
 * properties point the library at them, library state is reset, and two XMPP parties log in as
 * sender and receiver, recording each normal message they get. Robolectric only queues service
 * starts, so helpers pop the requested intents and run them on a MessagingService controller. The
 * last tests build the received and opened message managers over a connection subclass fed from a
 * relay.
 */
package com.garvidor.library;

import static com.garvidor.library.GarvidorTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;

import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.common.smack.extensions.PreviewText;
import com.garvidor.common.smack.extensions.ReadNotification;
import com.garvidor.common.smack.extensions.Timestamp;
import com.garvidor.common.smack.extensions.AttachmentPreview;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.RichMessage;
import com.garvidor.library.messages.RichMessageFactory;
import com.garvidor.library.storage.AttachmentManager;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.time.ITimeProvider;
import com.garvidor.library.util.FileUtils;
import com.garvidor.library.xmpp.IMessageSender;
import com.garvidor.library.xmpp.SmackConfigManager;
import com.garvidor.library.xmpp.XmppConnectionManager;
import com.garvidor.library.xmpp.XmppOpenMessageManager;
import com.garvidor.library.xmpp.XmppReceivedMessageManager;
import com.garvidor.library.xmpp.models.OutgoingMessage;
import com.garvidor.library.xmpp.utils.JidEncoder;
import com.jakewharton.rxrelay2.PublishRelay;
import com.google.firebase.iid.FirebaseInstanceId;

import example.probe.ConnectivityProbeServer;
import example.vendor.messaging.MessagingApiServer;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.internal.schedulers.RxThreadFactory;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subjects.PublishSubject;

import uc.talvarix.PluginHost;

/** The messaging jobs end to end: GarvidorPlugin, the MessagingService, prosody and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GarvidorMessagingTest {
    /**
     * Started once for the class, so its recorded registrations pile up across tests.
     */
    private static MessagingApiServer api;
    /**
     * Reports online or offline as setOnline says; one test turns it off, so setUp turns it back
     * on.
     */
    private static ConnectivityProbeServer probe;

    private PluginHost host;
    private Application app;
    /**
     * Logged in as the backend party: pushes come from it, and toBackend gathers the receipts and
     * read notifications the library sends back.
     */
    private XMPPTCPConnection backend;
    /**
     * The party that the library's outgoing texts and files reach; what it gets lands in
     * toIncoming.
     */
    private XMPPTCPConnection incoming;
    /**
     * Copy-on-write because Smack's async listeners add to these lists on their own threads while
     * the test thread iterates them.
     */
    private final List<Message> toBackend = new CopyOnWriteArrayList<>();
    private final List<Message> toIncoming = new CopyOnWriteArrayList<>();
    /**
     * Every controller a test creates, so tearDown can destroy the services still running.
     */
    private final List<ServiceController<MessagingService>> services = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        // Starts the XMPP server that every test's accounts and parties use.
        XmppTestSupport.server();
        api = new MessagingApiServer(1, 2).start();
        // The probe is handed the shared server.p12 keystore and its password.
        probe = new ConnectivityProbeServer(XmppTestSupport.DIR + "/server.p12", "changeit".toCharArray()).start();
    }

    @AfterClass
    public static void stopServers() {
        api.stop();
        probe.stop();
        XmppTestSupport.restoreTrust();
    }

    @Before
    public void setUp() throws Exception {
        // The API and probe addresses go into system properties before any library call in this
        // method.
        System.setProperty("garvidor.api.url", api.baseUrl());
        System.setProperty("garvidor.probe.url", probe.url());
        System.setProperty("garvidor.probe.port", String.valueOf(probe.port()));
        // Each test starts with the probe online, whatever the previous one left.
        probe.setOnline(true);
        // Restores loopback name resolution, which the failed-connect test redirects.
        XmppTestSupport.loopbackNames();
        new SmackConfigManager().setupSmackExtensions();
        GarvidorTestSupport.reset();
        host = new PluginHost();
        app = RuntimeEnvironment.getApplication();
        // The internal receiver is taken off; the notification test calls its onReceive by hand
        // instead.
        GarvidorTestSupport.unregisterInternalReceiver(app);
        // what Play services would hand the app: the push token from the Firebase stand-in
        Garvidor.getInstance().fcmMessagingManager.setFcmToken(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());

        // Each party logs in with resource Server; only normal-type messages are recorded, and the
        // tests find receipts and read notifications among them.
        backend = XmppTestSupport.party("backend", "xmpp.vendor.example", "Server");
        backend.addAsyncStanzaListener(stanza -> toBackend.add((Message) stanza), MessageTypeFilter.NORMAL);
        incoming = XmppTestSupport.party("incoming", "xmpp.messaging.example", "Server");
        incoming.addAsyncStanzaListener(stanza -> toIncoming.add((Message) stanza), MessageTypeFilter.NORMAL);
    }

    @After
    public void tearDown() {
        for (ServiceController<MessagingService> service : services) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the test
            }
        }
        // setUp logs in fresh parties for each test, so these are closed every time.
        backend.disconnect();
        incoming.disconnect();
    }

    /**
     * Sends a plug-in action with JSON array arguments and waits for its callback, since the
     * answer can come later; returns the answer's text, such as ok or ko.
     */
    private String exec(String action, String args) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.exec("GarvidorPlugin", action, args, cb);
        await(action + " answer", () -> cb.last() != null);
        return cb.last().getStrMessage();
    }

    /**
     * Appends the first six characters of a random UUID, all hex digits, so anna becomes anna plus
     * six hex digits and each run gets a fresh account on the shared server.
     */
    private static String unique(String name) {
        return name + UUID.randomUUID().toString().substring(0, 6);
    }

    /** The app's login as JS leaves it in the "Garvidor" preferences. */
    private void credentials(String user, String password) {
        // commit writes synchronously, so the login is stored before this returns.
        app.getSharedPreferences("Garvidor", Context.MODE_PRIVATE).edit().putString("user", user).putString("password", password).commit();
    }

    /** Runs the service start the library asked the system for, as the system would. */
    private ServiceController<MessagingService> runRequestedService(String action) throws Exception {
        // One-element array so the polling lambda can hand the intent out.
        Intent[] requested = new Intent[1];
        await("a " + action + " request", () -> {
            Intent next;
            // Each getNextStartedService call removes the intent from the queue, so started
            // services with other actions are dropped here rather than left for deliver.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(next.getAction())) {
                    requested[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Creates the service with the requested intent and runs onStartCommand with flags 0 and
        // start id 1, as a first start would.
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, requested[0]).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** Hands the service each {@code action} request the library makes, until {@code expected} of them have come. */
    private void deliver(ServiceController<MessagingService> service, String action, int expected) throws Exception {
        // Unlike runRequestedService, this reuses the running service and calls its
        // onStartCommand, with start id 2 for every request.
        int[] delivered = {0};
        await(expected + " " + action + " request(s)", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(next.getAction())) {
                    service.get().onStartCommand(next, 0, 2);
                    delivered[0]++;
                }
            }
            // Requests with other actions are consumed and skipped; if more matching ones come in
            // one poll, all are delivered.
            return delivered[0] >= expected;
        });
    }

    private boolean broadcast(String action) {
        // Iterates a copy because broadcasts can be added while this runs; true once any broadcast
        // with the action was sent during the test.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the login, starts the plug-in, runs the START request and waits for authentication,
     * an ok from isConnected and the CONNECTED broadcast; the callers rely on all three.
     */
    private ServiceController<MessagingService> startConnected(String user, String password) throws Exception {
        credentials(user, password);
        assertEquals("ok", exec("start", "[]"));
        ServiceController<MessagingService> service = runRequestedService("com.garvidor.library.action.START");
        await("the XMPP login", () -> Garvidor.getInstance().xmppConnectionManager.isAuthenticated());
        assertEquals("ok", exec("isConnected", "[]"));
        await("the connected broadcast", () -> broadcast(GarvidorIntents.CONNECTED.action));
        return service;
    }

    private String push(String user, String body, Attachment attachment) throws Exception {
        // The address uses the JidEncoder form of the name that the account was created with, plus
        // the Mobile resource.
        Message message = new Message(JidCreate.entityFullFrom(new JidEncoder().encode(user) + "@" + XmppTestSupport.USER_DOMAIN + "/Mobile"), Message.Type.normal);
        message.setBody(body);
        message.addExtension(new PreviewText("preview of " + body));
        message.addExtension(new Timestamp(new Date()));
        if (attachment != null) {
            message.addExtension(attachment);
        }
        // Asks for a delivery receipt, which receiptTo later looks for on the backend side.
        DeliveryReceiptRequest.addTo(message);
        backend.sendStanza(message);
        // The stanza id doubles as the message's uuid in the store, which state and the
        // read-notification arguments use.
        return message.getStanzaId();
    }

    private boolean receiptTo(List<Message> received, String id) {
        for (Message message : received) {
            // from gives null for messages without a receipt, such as read notifications, and
            // those are skipped.
            DeliveryReceipt receipt = DeliveryReceipt.from(message);
            if (receipt != null && id.equals(receipt.getId())) {
                return true;
            }
        }
        return false;
    }

    private String state(String uuid) {
        GarvidorDbMessage message = GarvidorTestSupport.db().get(uuid).blockingGet();
        // null while the store has no such message, so the await conditions keep polling.
        return message == null ? null : message.state();
    }

    @Test
    public void startReceivesTwoPushesConfirmsThemAndSendsReadNotifications() throws Exception {
        String user = unique("anna");
        XmppTestSupport.account(new JidEncoder().encode(user), XmppTestSupport.USER_DOMAIN, "anna-pass");
        ServiceController<MessagingService> service = startConnected(user, "anna-pass");
        // registration and push token went through the API stand-in
        assertEquals(user, api.registrations().get(api.registrations().size() - 1).identifier);
        // Registrations from earlier tests stay on the API server, so the last one is this test's;
        // only the presence of its push token is checked.
        assertNotNull(api.registrations().get(api.registrations().size() - 1).pushToken);

        String text = push(user, "Your statement is ready", null);
        // A second push with an attachment: file name, MIME type, a download URL on the API server
        // and its remaining fields.
        String withFile = push(user, "Your card", new Attachment("card.png", "image/png",
                java.net.URI.create(api.baseUrl() + "/files/card.png"), "abc", 3));

        // Each message must reach RECEIVED_CONFIRMED; the next step checks that matching receipts
        // reached the backend.
        await("both stored and confirmed", () -> "RECEIVED_CONFIRMED".equals(state(text)) && "RECEIVED_CONFIRMED".equals(state(withFile)));
        await("the delivery receipts", () -> receiptTo(toBackend, text) && receiptTo(toBackend, withFile));
        // The attachment is stored as a file row keyed by the message id, keeping the file name
        // from the stanza.
        assertEquals("card.png", GarvidorTestSupport.db().getFileByMessageId(withFile).blockingGet().filename());
        await("the received broadcast", () -> broadcast(GarvidorIntents.RECEIVER_GOT_MESSAGE.action));

        // The leading number matches the count of ids that follow: two here, one in the email
        // test.
        assertEquals("ok", exec("sendMessageReadNotification", "[2, \"" + text + "\", \"" + withFile + "\"]"));
        // Two MESSAGE_OPENED requests are expected, one per id, each run on the already started
        // service.
        deliver(service, "com.garvidor.library.action.MESSAGE_OPENED", 2);
        // Counts read notifications naming either id; both must arrive, so the count is 2.
        await("the read notifications", () -> {
            int read = 0;
            for (Message message : toBackend) {
                ReadNotification notification = message.getExtension(ReadNotification.ELEMENT, ReadNotification.NAMESPACE);
                if (notification != null && (text.equals(notification.getUuid()) || withFile.equals(notification.getUuid()))) {
                    read++;
                }
            }
            return read == 2;
        });
        // After its read notification each message must end in OPENED_CONFIRMED.
        await("opened and confirmed", () -> "OPENED_CONFIRMED".equals(state(text)) && "OPENED_CONFIRMED".equals(state(withFile)));
    }

    /**
     * Collects message bodies so a test can look for a text among everything the receiving party
     * got.
     */
    private static List<String> bodies(List<Message> messages) {
        List<String> bodies = new ArrayList<>();
        for (Message message : messages) {
            bodies.add(message.getBody());
        }
        return bodies;
    }

    @Test
    public void aSendThatFailsKeepsTheTextAndTheSendButtonWorking() throws Exception {
        // The send field alone, built on the host activity, with its sender replaced so no
        // connection is needed.
        SendFieldView field = new SendFieldView(host.activity);
        List<String> sent = new CopyOnWriteArrayList<>();
        field.sender = new IMessageSender() {
            @Override
            public String send(String body) {
                sent.add(body);
                // Only the first send throws; later ones return an id, so the test sees one
                // failure followed by one success.
                if (sent.size() == 1) {
                    throw new IllegalStateException("Not connected");
                }
                return "1";
            }

            @Override
            public String send(OutgoingMessage message) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sendFile(Context context, String filePath, String body, com.garvidor.library.interfaces.Callback<Boolean> callback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sendFile(Context context, Uri uri, String body, com.garvidor.library.interfaces.Callback<Boolean> callback) {
                throw new UnsupportedOperationException();
            }
        };
        // Child 1 is the text box and child 0 the button that sends it, as the casts and clicks
        // here use them.
        EditText text = (EditText) field.getChildAt(1);
        text.setText("Thanks");
        field.getChildAt(0).performClick();
        await("the failed send", () -> sent.size() == 1);
        // After the failed send the typed text must still be there.
        assertEquals("Thanks", text.getText().toString());

        field.getChildAt(0).performClick();
        await("the second send", () -> sent.size() == 2);
        // After the second, successful send the field is cleared, so the button kept working after
        // the failure.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void aFilePathIsNullWhenTheProviderHasNoRow() {
        // The media URI has no row here, so getPath must answer null rather than throw.
        assertNull(FileUtils.getPath(app, Uri.parse("content://media/external/images/media/1")));
    }

    @Test
    public void anEmailLoginReadsItsPushSendsTextAndFileThenStopsAndForgetsItsCredentials() throws Exception {
        // An email-shaped name, so the user name contains @ both in the JID and in the stored
        // recipient.
        String user = unique("bob") + "@example.com";
        XmppTestSupport.account(new JidEncoder().encode(user), XmppTestSupport.USER_DOMAIN, "bob-pass");
        ServiceController<MessagingService> service = startConnected(user, "bob-pass");

        String pushed = push(user, "Hello Bob", null);
        await("the push confirmed", () -> "RECEIVED_CONFIRMED".equals(state(pushed)));
        // The stored recipient is the plain user name, not its encoded JID form.
        assertEquals(user, GarvidorTestSupport.db().get(pushed).blockingGet().recipient());
        assertEquals("ok", exec("sendMessageReadNotification", "[1, \"" + pushed + "\"]"));
        deliver(service, "com.garvidor.library.action.MESSAGE_OPENED", 1);
        await("opened and confirmed", () -> "OPENED_CONFIRMED".equals(state(pushed)));

        // a text typed into the app's send field
        SendFieldView field = new SendFieldView(host.activity);
        ((EditText) field.getChildAt(1)).setText("Thanks");
        // The sender is not replaced here, so the click goes through the library's own sending.
        field.getChildAt(0).performClick();
        await("the text at the receiving party", () -> bodies(toIncoming).contains("Thanks"));
        // The text counts as confirmed once the RECEIVER_SENT_CONFIRMED_MESSAGE broadcast has gone
        // out.
        await("the text confirmed", () -> broadcast(GarvidorIntents.RECEIVER_SENT_CONFIRMED_MESSAGE.action));

        // a file sent by its path: uploaded to the API, then announced over XMPP
        File document = new File(app.getFilesDir(), "statement.pdf");
        // Known bytes, compared later with what is downloaded from the announced URL.
        byte[] content = "%PDF-1.4 statement".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write(content);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // AtomicReference because the callback can run on another thread than the test.
        AtomicReference<Boolean> sent = new AtomicReference<>();
        Garvidor.getInstance().sendFile(document.getPath(), "Statement", new com.garvidor.library.interfaces.Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                sent.set(result);
            }

            @Override
            public void failure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        await("the file sent", () -> Boolean.TRUE.equals(sent.get()));
        Attachment[] announced = new Attachment[1];
        await("the file at the receiving party", () -> {
            for (Message message : toIncoming) {
                // Keeps the first message that carries an attachment; later ones don't replace it.
                announced[0] = announced[0] != null ? announced[0] : Attachment.fromStanza(message);
            }
            return announced[0] != null;
        });
        assertEquals("statement.pdf", announced[0].getFilename());
        // Downloads from the announced URL to show the upload reached the API server with the same
        // bytes.
        try (InputStream in = announced[0].getUrl().toURL().openStream()) {
            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            // read returns -1 at the end of the stream; the buffer is never empty, so 0 doesn't
            // occur.
            while ((read = in.read(buffer)) > 0) {
                downloaded.write(buffer, 0, read);
            }
            assertArrayEquals(content, downloaded.toByteArray());
        }
        // Two SENT_CONFIRMED rows: the typed text and the file message.
        await("text and file confirmed", () -> GarvidorTestSupport.db().getByState("SENT_CONFIRMED").blockingFirst().size() == 2);

        // The plug-in asks the system to stop the service; the test then destroys the controller
        // itself, as the system would.
        assertEquals("ok", exec("stop", "[]"));
        await("the stop request", () -> shadowOf(app).getNextStoppedService() != null);
        service.destroy();
        // Removed from the list so tearDown doesn't destroy it a second time.
        services.remove(service);
        await("the disconnection", () -> !Garvidor.getInstance().isRunning());
        // Once the library has stopped, isConnected answers ko.
        assertEquals("ko", exec("isConnected", "[]"));
        // Stopping also clears the stored user.
        await("the stored user cleaned", () -> GarvidorTestSupport.users().getUser().blockingGet() == null);

        // deleteCredentials answers OK in capitals, and both preference entries must be gone
        // afterwards.
        assertEquals("OK", exec("deleteCredentials", "[]"));
        assertNull(app.getSharedPreferences("Garvidor", Context.MODE_PRIVATE).getString("user", null));
        assertNull(app.getSharedPreferences("Garvidor", Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void aWrongPasswordIsReportedAsAnAuthenticationFailureAndForgetsTheUser() throws Exception {
        String user = unique("carl");
        XmppTestSupport.account(new JidEncoder().encode(user), XmppTestSupport.USER_DOMAIN, "carl-pass");
        // The account exists, but the stored password doesn't match it.
        credentials(user, "not-carl-pass");
        assertEquals("ok", exec("start", "[]"));
        runRequestedService("com.garvidor.library.action.START");

        await("the authentication failure", () -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                // The expected broadcast is INVALID_LIBRARY with error code 98; the default 0
                // keeps broadcasts without the extra from matching.
                if (GarvidorIntents.INVALID_LIBRARY.action.equals(intent.getAction()) && intent.getIntExtra("error_code", 0) == 98) {
                    return true;
                }
            }
            return false;
        });
        // The failed login also leaves no stored user.
        assertNull(GarvidorTestSupport.users().getUser().blockingGet());
    }

    @Test
    public void whenTheNetworkComesBackTheServiceIsStartedAgainAndReconnects() throws Exception {
        String user = unique("dora");
        XmppTestSupport.account(new JidEncoder().encode(user), XmppTestSupport.USER_DOMAIN, "dora-pass");
        ServiceController<MessagingService> service = startConnected(user, "dora-pass");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        // Waits until the library has registered a network callback; before that, calling the
        // callbacks would reach nothing.
        await("the network watch", () -> !network.getNetworkCallbacks().isEmpty());

        // The active network is marked as disconnected Wi-Fi and every registered callback hears
        // onLost.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // The XMPP connection is closed by hand too, since marking the network lost doesn't touch
        // the socket to the local server.
        Garvidor.getInstance().xmppConnectionManager.disconnect();
        await("the lost connection", () -> !Garvidor.getInstance().isRunning());

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the network marked connected again, onAvailable must make the library ask for a new
        // START, which the test runs on the existing service.
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        deliver(service, "com.garvidor.library.action.START", 1);
        await("the new XMPP login", () -> Garvidor.getInstance().xmppConnectionManager.isAuthenticated());
        assertEquals("ok", exec("isConnected", "[]"));
    }

    @Test
    public void aMessageOpenedFromItsNotificationSendsItsReadNotification() throws Exception {
        String user = unique("erin");
        XmppTestSupport.account(new JidEncoder().encode(user), XmppTestSupport.USER_DOMAIN, "erin-pass");
        ServiceController<MessagingService> service = startConnected(user, "erin-pass");
        String pushed = push(user, "Payment received", null);
        await("the push confirmed", () -> "RECEIVED_CONFIRMED".equals(state(pushed)));

        // onReceive is called directly with the message read from the store, as opening it from
        // its notification would deliver it.
        new InternalReceiver().onReceive(app, new Intent(GarvidorIntents.RECEIVER_OPENED_MESSAGE.action).setClass(app, InternalReceiver.class)
                .putExtra("com.garvidor.library", GarvidorMessage.create(GarvidorTestSupport.db().get(pushed).blockingGet())));
        deliver(service, "com.garvidor.library.action.MESSAGE_OPENED", 1);
        await("the read notification", () -> {
            for (Message message : toBackend) {
                ReadNotification notification = message.getExtension(ReadNotification.ELEMENT, ReadNotification.NAMESPACE);
                if (notification != null && pushed.equals(notification.getUuid())) {
                    return true;
                }
            }
            return false;
        });
        await("opened and confirmed", () -> "OPENED_CONFIRMED".equals(state(pushed)));
    }

    /**
     * Each call builds a new Single holding the time of that call.
     */
    private static final ITimeProvider CLOCK = () -> Single.just(new Date());
    /**
     * Counts subscriptions to the relay-backed stanza stream; JUnit makes a new instance per test,
     * so it starts at zero.
     */
    private final AtomicInteger listening = new AtomicInteger();

    /** The library's connection as the managers see it: stanzas come from {@code stanzas}, sent ones land in {@code sent}. */
    private XmppConnectionManager connection(PublishRelay<Message> stanzas, List<Stanza> sent, boolean receiptsGo) {
        // The managers get this subclass, whose overrides read stanzas from the relay and record
        // sends without a network.
        return new XmppConnectionManager(null, null, null, null, null) {
            @Override
            public Flowable<Message> getOnReceivedStanza() {
                // BUFFER keeps stanzas that arrive faster than the manager consumes them; each
                // subscription is counted in listening.
                return stanzas.toFlowable(BackpressureStrategy.BUFFER).doOnSubscribe(subscription -> listening.incrementAndGet());
            }

            @Override
            public boolean sendStanza(Stanza stanza) {
                // Records every sent stanza and always reports success.
                sent.add(stanza);
                return true;
            }

            @Override
            public boolean sendDeliveryReceipt(Message message) {
                // false lets a test act as if the delivery receipt could not be sent.
                return receiptsGo;
            }
        };
    }

    /**
     * Writes a message in the given state synchronously, as if the backend had sent it to eve, and
     * returns it.
     */
    private static GarvidorDbMessage stored(String uuid, String state) {
        GarvidorDbMessage message = GarvidorDbMessage.builder().uuid(uuid).body("Hi").sender("backend@xmpp.vendor.example/Server")
                .recipient("eve").state(state).serverSentTime("2026-01-10T12:00:00Z").previewText("Hi").build();
        GarvidorTestSupport.db().put(message).blockingGet();
        return message;
    }

    /**
     * A bare message carrying only a delivery receipt for id, as the other side would answer.
     */
    private static Message receipt(String id) {
        Message receipt = new Message();
        receipt.addExtension(new DeliveryReceipt(id));
        return receipt;
    }

    private int networkErrors(int code) {
        int count = 0;
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // Counts NETWORK_ERROR broadcasts with the given disconnection_code; a missing extra
            // reads as 0 and never matches.
            if (GarvidorIntents.NETWORK_ERROR.action.equals(intent.getAction()) && intent.getIntExtra("disconnection_code", 0) == code) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aConnectAttemptThatFailsLeavesNoConnectionBehindSoTheNextOneLogsIn() throws Exception {
        String user = unique("finn");
        XmppTestSupport.account(new JidEncoder().encode(user), XmppTestSupport.USER_DOMAIN, "finn-pass");
        // Names now resolve to another address, so the first connect attempt ends in a network
        // error.
        XmppTestSupport.namesTo(InetAddress.getByName("127.0.0.2"));
        credentials(user, "finn-pass");
        assertEquals("ok", exec("start", "[]"));
        runRequestedService("com.garvidor.library.action.START");
        await("the connection error", () -> broadcast(GarvidorIntents.NETWORK_ERROR.action));

        // Back to loopback, then a direct connect must log in, showing the failed attempt left no
        // connection in its way.
        XmppTestSupport.loopbackNames();
        Garvidor.getInstance().xmppConnectionManager.connect();
        await("the XMPP login", () -> Garvidor.getInstance().xmppConnectionManager.isAuthenticated());
    }

    @Test
    public void aConnectWithoutAStoredUserIsReportedAndLeavesNoAttemptPending() throws Exception {
        // No credentials are stored in this test, so connect has no user to log in with.
        Garvidor.getInstance().xmppConnectionManager.connect();
        await("the invalid user reported", () -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                // The expected report is INVALID_LIBRARY with error code 4043.
                if (GarvidorIntents.INVALID_LIBRARY.action.equals(intent.getAction()) && intent.getIntExtra("error_code", 0) == 4043) {
                    return true;
                }
            }
            return false;
        });
        // After the report, connect must no longer count as in progress.
        assertFalse(Garvidor.getInstance().xmppConnectionManager.isConnecting());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachConnectionErrorIsReportedWithTheConnectivityFoundAfterIt() throws Exception {
        // The service is created while the probe reports offline; a second later the probe is back
        // online, before any error is fed in.
        probe.setOnline(false);
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class).create();
        services.add(service);
        Thread.sleep(1000);
        probe.setOnline(true);

        // The cast relies on getConnectionError returning the relay itself, so the test can push
        // errors into it.
        PublishRelay<Throwable> errors = (PublishRelay<Throwable>) service.get().xmppConnectionManager.getConnectionError();
        errors.accept(new IOException("Connection reset"));
        // Each error must give exactly one more NETWORK_ERROR with code 3, checked after the probe
        // came back online.
        await("the first error, backend side", () -> networkErrors(3) == 1);
        errors.accept(new IOException("Connection reset"));
        await("the second error, backend side", () -> networkErrors(3) == 2);
        // Neither error may be reported with code 4.
        assertEquals(0, networkErrors(4));
    }

    @Test
    public void everyDeliveryReceiptStampsItsSentMessage() throws Exception {
        PublishRelay<Message> stanzas = PublishRelay.create();
        XmppReceivedMessageManager manager = new XmppReceivedMessageManager(new RichMessageFactory(null, CLOCK),
                connection(stanzas, new ArrayList<>(), true), GarvidorTestSupport.db(), Garvidor.getInstance().intentManager, CLOCK);
        manager.setup();
        // PublishRelay drops stanzas sent before anyone subscribes, so the test first waits for at
        // least three subscriptions from setup.
        await("the manager listening", () -> listening.get() >= 3);
        // Two messages already marked SENT_CONFIRMED, each waiting for its receipt.
        String first = stored(unique("s-"), "SENT_CONFIRMED").uuid();
        String second = stored(unique("s-"), "SENT_CONFIRMED").uuid();
        stanzas.accept(receipt(first));
        stanzas.accept(receipt(second));

        // Each receipt must set both receivedAck and readAck on the message it names.
        await("both receipts stamped", () -> {
            GarvidorDbMessage one = GarvidorTestSupport.db().get(first).blockingGet();
            GarvidorDbMessage two = GarvidorTestSupport.db().get(second).blockingGet();
            return one.receivedAck() != null && one.readAck() != null && two.receivedAck() != null && two.readAck() != null;
        });
        manager.dispose();
    }

    @Test
    public void aMessageWhoseReceiptCannotBeSentIsStillStoredAndHandedOn() throws Exception {
        PublishRelay<Message> stanzas = PublishRelay.create();
        // Receipts can't go out here because this connection returns false from
        // sendDeliveryReceipt.
        XmppReceivedMessageManager manager = new XmppReceivedMessageManager(new RichMessageFactory(null, CLOCK),
                connection(stanzas, new ArrayList<>(), false), GarvidorTestSupport.db(), Garvidor.getInstance().intentManager, CLOCK);
        List<RichMessage> handed = new CopyOnWriteArrayList<>();
        // Collects the messages the manager passes on to its listeners.
        manager.registerNewMessageListener(handed::add);
        manager.setup();
        await("the manager listening", () -> listening.get() >= 3);
        Message message = new Message(JidCreate.from("eve@" + XmppTestSupport.USER_DOMAIN + "/Mobile"), Message.Type.normal);
        message.setFrom(JidCreate.from("backend@xmpp.vendor.example/Server"));
        message.setBody("Your statement is ready");
        message.addExtension(new PreviewText("Your statement"));
        message.addExtension(new Timestamp(new Date()));
        // The message asks for a receipt, which this connection can't send.
        DeliveryReceiptRequest.addTo(message);
        stanzas.accept(message);

        await("the message handed on", () -> handed.size() == 1);
        // The handed-on message keeps the stanza id as its uuid.
        assertEquals(message.getStanzaId(), handed.get(0).message().uuid());
        // Stored anyway, but left at RECEIVED rather than a confirmed state, since no receipt went
        // out.
        assertEquals("RECEIVED", state(message.getStanzaId()));
        manager.dispose();
    }

    @Test
    public void readNotificationsGoOnAfterABadOpenIntentAndStopWaitingOnceConfirmed() throws Exception {
        PublishRelay<Message> stanzas = PublishRelay.create();
        List<Stanza> sent = new CopyOnWriteArrayList<>();
        PublishSubject<Intent> opened = PublishSubject.create();
        XmppOpenMessageManager manager = new XmppOpenMessageManager(connection(stanzas, sent, true), GarvidorTestSupport.db(), CLOCK);
        // The opened intents come from this subject instead of broadcasts.
        manager.setBroadcastedOpenMessage(opened.toFlowable(BackpressureStrategy.BUFFER)).setup();
        String uuid = stored(unique("o-"), "RECEIVED_CONFIRMED").uuid();
        // PublishSubject drops items with no observer, so sending waits until setup has
        // subscribed.
        await("the manager listening", opened::hasObservers);
        // An intent with a null uuid comes first; the valid one after it must still be handled.
        opened.onNext(new Intent().putExtra("uuid", (String) null));
        opened.onNext(new Intent().putExtra("uuid", uuid));
        await("the read notification", () -> !sent.isEmpty());
        // Answers the read notification with a receipt for its stanza id.
        stanzas.accept(receipt(sent.get(0).getStanzaId()));
        await("opened and confirmed", () -> "OPENED_CONFIRMED".equals(state(uuid)));
        // Once confirmed, the manager must stop listening for this receipt, so the relay ends with
        // no observers.
        await("the receipt listener ended", () -> !stanzas.hasObservers());
        manager.dispose();
    }

    @Test
    public void previewsAreStoredWithoutHoldingAnIoThreadEach() throws Exception {
        // An IO scheduler whose threads carry the PreviewIo name, installed for every
        // Schedulers.io() call in this test.
        Scheduler io = RxJavaPlugins.createIoScheduler(new RxThreadFactory("PreviewIo"));
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            RichMessageFactory factory = new RichMessageFactory(new AttachmentManager(app), CLOCK);
            // Twenty messages, each with a small attachment preview, created one after another.
            for (int i = 0; i < 20; i++) {
                Message message = new Message(JidCreate.from("eve@" + XmppTestSupport.USER_DOMAIN + "/Mobile"), Message.Type.normal);
                message.setFrom(JidCreate.from("backend@xmpp.vendor.example/Server"));
                message.setBody("Your card");
                message.addExtension(new Timestamp(new Date()));
                message.addExtension(new AttachmentPreview(new byte[]{1, 2, 3}));
                factory.create(message).blockingGet();
                // Pauses between messages, so a worker released by one create can be reused for
                // the next.
                Thread.sleep(50);
            }
            int threads = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                threads += thread.getName().startsWith("PreviewIo") ? 1 : 0;
            }
            // One thread held per message would reach 20; fewer than 10 PreviewIo threads means
            // workers were reused.
            assertTrue(threads + " io threads", threads < 10);
        } finally {
            // Restores the default IO scheduler and shuts this one down, even when the assertion
            // fails.
            RxJavaPlugins.setIoSchedulerHandler(null);
            io.shutdown();
        }
    }
}
