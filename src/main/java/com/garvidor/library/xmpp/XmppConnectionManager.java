/*
 * Holds the app's XMPP connection. It builds that connection from the stored user and brand
 * domain, connects and logs in, answers pings and presence subscriptions, and republishes incoming
 * normal messages, authentication events and errors through Rx relays. connect() picks a path from
 * the current state, and a new build and connect then run on an io thread. Smack's
 * ConnectionListener callbacks move the state forward: connected() starts the login, and
 * authenticated() emits onAuthenticated. The connection field and the isConnecting flag are the
 * shared state, and a 30-second timer tied to the flag ends attempts that hang.
 */
package com.garvidor.library.xmpp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.managers.BrandDomainManager;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.managers.SenderValidator;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.notifications.IReloginNeeded;
import com.garvidor.library.xmpp.utils.JidEncoder;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.EntityFullJid;

import timber.log.Timber;

@Singleton
public class XmppConnectionManager implements IDisposable {

    /**
     * Set just before a built connection connects. Cleared on close, on error, on a failed ping,
     * on a connect failure and by disconnect().
     */
    @Nullable
    private XMPPConnection connection;
    /**
     * The build in flight. It is disposed before a new build starts and in dispose().
     */
    @Nullable
    private Disposable connectionSubscription;
    private final SenderValidator senderValidator;
    private final UserManager userManager;
    private final BrandDomainManager brandDomainManager;
    private GarvidorConnectionBuilder garvidorConnectionBuilder;
    /**
     * Carries connect, login, close and timeout errors. It replays nothing, so only current
     * subscribers see them.
     */
    @Nullable
    private PublishRelay<Throwable> onConnectionError = PublishRelay.create();

    /**
     * Serialized, because Smack runs async stanza listeners on several threads at once and
     * concurrent accepts on a plain relay lose stanzas.
     */
    @Nullable
    private Relay<Message> onReceivedStanza = PublishRelay.<Message>create().toSerialized();
    private JidEncoder jidEncoder;
    /**
     * Set through setNotificationManager, not injected. connect() calls relogin() on it when
     * stored data is missing.
     */
    IReloginNeeded notificationManager;
    private IIntentManager intentManager;


    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Emits each connection that reaches connected().
     */
    @Nullable
    private PublishRelay<XMPPConnection> onConnected = PublishRelay.create();

    /**
     * Emits the connection, and whether the stream was resumed, on each successful login.
     */
    @Nullable
    private PublishRelay<Pair<XMPPConnection, Boolean>> onAuthenticated = PublishRelay.create();

    public EntityFullJid getConnectionUser() {
        return connectionUser;
    }

    /**
     * Full JID of the logged-in session, recorded in authenticated(). It is null before the first
     * login.
     */
    EntityFullJid connectionUser;

    @Inject
    public XmppConnectionManager(SenderValidator senderValidator, UserManager userManager, BrandDomainManager brandDomainManager, JidEncoder jidEncoder, IIntentManager intentManager) {
        this.senderValidator = senderValidator;
        this.userManager = userManager;
        this.brandDomainManager = brandDomainManager;
        this.jidEncoder = jidEncoder;
        this.intentManager = intentManager;
    }

    public void setNotificationManager(IReloginNeeded notificationManager) {
        this.notificationManager = notificationManager;
    }

    public Observable<Throwable> getConnectionError() {
        return this.onConnectionError;
    }

    /**
     * Both filters pass only messages of type normal, so the cast below gets a Message. Messages
     * from senders the validator rejects are logged and dropped.
     */
    private void addDefaultStanzaListener() {
        FlexibleStanzaTypeFilter filterSpecific = new FlexibleStanzaTypeFilter<Message>() {
            @Override
            protected boolean acceptSpecific(Message smackMessage) {
                return smackMessage.getType() == Message.Type.normal;
            }
        };
        AndFilter filter = new AndFilter(MessageTypeFilter.NORMAL, filterSpecific);
        this.addListener(smackMessage -> {
            if (senderValidator.isAllowed(smackMessage.getFrom())) {
                Timber.d("XmppConnectionManager received valid stanza: %s", smackMessage.toString());
                onReceivedStanza.accept((Message) smackMessage);
            } else {
                Timber.e("XmppConnectionManager got new smackMessage from unauthorized sender: %s", smackMessage.getFrom());
            }
        }, filter);
    }

    /**
     * Answers get and set pings with an empty result IQ. Result and error pings get no reply.
     */
    private void addPingListener() {
        StanzaTypeFilter filterPing = new StanzaTypeFilter(Ping.class);
        this.addListener(stanza -> {
            IQ iq = (IQ) stanza;
            if (iq.getType().equals(IQ.Type.get) || iq.getType().equals(IQ.Type.set)) {
                sendPacket(IQ.createResultIQ(iq));
            }
        }, filterPing);
    }

    /**
     * Answers a subscribe request from an allowed sender with subscribed, addressed back to that
     * sender. Every other presence is ignored.
     */
    private void addPresenceListener() {
        StanzaTypeFilter filterPresence = new StanzaTypeFilter(Presence.class);
        this.addListener(stanza -> {
            Presence presenceSubscribeReceived = (Presence) stanza;
            if (presenceSubscribeReceived.getType() == Presence.Type.subscribe && senderValidator.isAllowed(presenceSubscribeReceived.getFrom())) {
                Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
                presenceSubscribed.setTo(presenceSubscribeReceived.getFrom());
                sendStanza(presenceSubscribed);
            }
        }, filterPresence);
    }

    /**
     * Sends only while connected. If the link drops during the send, the IQ is lost and only
     * logged.
     */
    public void sendPacket(IQ iq) {
        XMPPConnection xmppConnection = getConnection();
        if (xmppConnection != null && xmppConnection.isConnected()) {
            try {
                xmppConnection.sendStanza(iq);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Timber.d("XmppConnectionManager not connected, skipping pong, error: %s", e.getMessage());
            }
        }
    }


    /**
     * Does nothing when there is no connection, which is why connect() calls setConnection()
     * before it adds listeners.
     */
    public void addListener(@NonNull StanzaListener listener, @NonNull StanzaFilter filter) {
        if (connectionIsInvalid()) {
            return;
        }
        getConnection().addAsyncStanzaListener(listener, filter);
    }

    /**
     * True once the stanza is handed to the connection. False when there is no connection or the
     * send throws. Unlike sendPacket, it does not check isConnected().
     */
    public boolean sendStanza(Stanza smackMessage) {
        try {
            XMPPConnection xmppConnection = getConnection();
            if (xmppConnection != null) {
                xmppConnection.sendStanza(smackMessage);
                return true;
            }
        } catch (SmackException.NotConnectedException | InterruptedException e1) {
            Timber.w(e1, "XmppConnectionManager sendStanza error: %s", e1.getMessage());
        }
        return false;
    }

    /**
     * Acks the stanzas received so far. Returns false when there is no TCP connection, when the
     * server did not enable stream management, or when the link is down.
     */
    public boolean sendSmAcknowledgement() {
        XMPPConnection xmppConnection = getConnection();
        if (xmppConnection == null) {
            Timber.d("XmppConnectionManager sendSmAcknowledgment can't send, connection is null");
            return false;
        }
        if (!(xmppConnection instanceof XMPPTCPConnection)) {
            Timber.e("XmppConnectionManager connection is not XMPPTCPConnection");
            return false;
        }
        try {
            ((XMPPTCPConnection) xmppConnection).sendSmAcknowledgement();
            return true;
        } catch (StreamManagementException.StreamManagementNotEnabledException e) {
            Timber.e(e, "XmppConnectionManager sendSmAcknowledgment error: %s", e.getMessage());
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Timber.w(e, "XmppConnectionManager sendSmAcknowledgment error: %s", e.getMessage());
        }
        return false;
    }

    /**
     * Runs on an io worker, so the field and the connecting flag are cleared only when that task
     * runs. Just after this returns, callers may still see the old connection.
     */
    public void disconnect() {
        final XMPPConnection c = getConnection();

        if (c != null) {
            Schedulers.io().createWorker().schedule(() -> {
                Timber.d("XmppConnectionManager disconnecting XMPP...");
                ((XMPPTCPConnection) c).disconnect();
                XmppConnectionManager.this.setConnection(null);
                XmppConnectionManager.this.setConnecting(false);
            });
        }
    }

    /**
     * The lock covers only the choice of branch. The build and connect below run later on an io
     * thread, outside it.
     */
    public synchronized void connect() {
        if (isConnected()) {
            Timber.d("XmppConnectionManager already connected. Moving on...");
            if (isAuthenticated()) {
                Timber.d("XmppConnectionManager already authenticated. Ready to go.");
                try {
                    // An authenticated connection is checked with a ping. If the ping cannot be
                    // sent, the connection is dropped, and the next connect() builds a new one.
                    PingManager.getInstanceFor(getConnection()).pingMyServer();
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    Timber.e(e, "XmppConnectionManager Smack ping error: %s", e.getMessage());
                    setConnection(null);
                    setConnecting(false);
                }

            } else {
                authenticate();
            }

        } else if (isConnecting()) {
            Timber.d("XmppConnectionManager is connecting. Hold on...");

        } else if (connectionIsInvalid()) {
            Timber.d("XmppConnectionManager no existing XMPP connection available.");
            // setConnecting(true) already starts the timer. The call below disposes that timer and
            // starts a new one.
            setConnecting(true);
            startConnectionTimeout();
            // If either store returns an empty Maybe, zip completes without a value. Control then
            // goes to the completion handler below.
            final Maybe<User> storedUser = this.userManager.getUser();
            final Maybe<BrandDomain> storedBrandDomain = this.brandDomainManager.get();

            // Cancels an earlier build still in flight so two builds do not race for
            // garvidorConnectionBuilder.
            if (connectionSubscription != null && !connectionSubscription.isDisposed()) {
                connectionSubscription.dispose();
            }

            this.connectionSubscription = Maybe.zip(storedUser, storedBrandDomain, (user, brandDomain) -> {
                Timber.d("XmppConnectionManager loaded User: " + user);
                Timber.d("XmppConnectionManager loaded BrandDomain: " + brandDomain);
                Timber.d("XmppConnectionManager creating new XMPP connection");
                // The new builder replaces the previous one, and the success handler reads its
                // connection from this field.
                XmppConnectionManager.this.garvidorConnectionBuilder = new GarvidorConnectionBuilder(user, brandDomain, XmppConnectionManager.this.jidEncoder).build();
                return true;
            }).subscribeOn(Schedulers.io()).subscribe(b -> {
                Timber.d("XmppConnectionManager connecting and logging in");
                XMPPTCPConnection _connection = garvidorConnectionBuilder.getConnection();
                resetExistingConnection(_connection);
                try {
                    // Listeners are attached before connect() so the connected and authenticated
                    // callbacks cannot be missed.
                    _connection.addConnectionListener(connectionListener);
                    ReconnectionManager
                            .getInstanceFor(_connection)
                            .addReconnectionListener(reconnectionListener);

                    setConnection(_connection);
                    addPresenceListener();
                    addPingListener();
                    addDefaultStanzaListener();

                    _connection.connect();
                    // The 15000 ms reply timeout applies only to requests after the connect.
                    _connection.setReplyTimeout(15000);
                } catch (SmackException.ConnectionException | SmackException.NoResponseException | InterruptedException | IOException e) {
                    Timber.w(e, "XmppConnectionManager connect error: %s", e.getMessage());
                    setConnection(null);
                    onConnectionError.accept(e);
                    setConnecting(false);
                } catch (XMPPException | SmackException e) {
                    Timber.e(e, "XmppConnectionManager connect error: %s", e.getMessage());
                    setConnection(null);
                    onConnectionError.accept(e);
                    setConnecting(false);
                }
            }, throwable -> {
                // Errors from loading the stored data or from the build end connecting and are
                // published.
                XmppConnectionManager.this.setConnecting(false);
                onConnectionError.accept(throwable);
            }, () -> {
                Timber.e("XmppConnectionManager user or brandDomain is invalid");
                setConnecting(false);
                // Error code 4043 and the relogin request are sent only when the user or brand
                // domain is missing. notificationManager must be set before this point.
                this.intentManager.sendAuthenticationError(4043, "Stored user is invalid");
                this.notificationManager.relogin();
            });
        } else if (connectionIsNotAuthenticated()) {
            // Logs in again on the existing connection. A failed login ends connecting and
            // publishes the error.
            Timber.d("XmppConnectionManager restart connection, XMPP is " + (getConnection() != null));
            try {
                ((XMPPTCPConnection) getConnection()).login();
            } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                setConnecting(false);
                onConnectionError.accept(e);
            }

        }else{
            // Reached with a connection object that is not connected and no attempt under way. The
            // messaging service is stopped instead of reconnecting.
            this.intentManager.stopMessagingService();
            setConnecting(false);
        }
    }

    public boolean isAuthenticated() {
        return isConnected() && getConnection().isAuthenticated();
    }

    /**
     * Uses the connection without a null check, so connect() reaches it only after ruling out a
     * null connection.
     */
    private boolean connectionIsNotAuthenticated() {
        return getConnection().isConnected() && !isAuthenticated();
    }

    private boolean connectionIsInvalid() {
        return getConnection() == null;
    }

    /**
     * login() blocks, and on success Smack calls connectionListener.authenticated. Failures,
     * including a StackOverflowError, are only published.
     */
    private void authenticate() {
        XMPPTCPConnection _connection = (XMPPTCPConnection) getConnection();
        if (_connection != null && !_connection.isAuthenticated()) {
            try {
                _connection.login();//invokes XmppConnectionManager.this.connectionListener.authenticated
            } catch (XMPPException | SmackException | IOException | StackOverflowError | InterruptedException e) {
                onConnectionError.accept(e);
            }
        }
    }

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            // Connecting ends here, before login, and that also stops the timeout.
            Timber.d("XmppConnectionManager XMPP connected");
            setConnection((XMPPTCPConnection) connection);
            onConnected.accept(connection);
            XmppConnectionManager.this.setConnecting(false);
            authenticate();
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            // Publishes the session, reports the connection through the intent manager and records
            // the full JID.
            Timber.d("XmppConnectionManager XMPP authenticated");
            setConnection((XMPPTCPConnection) connection);
            onAuthenticated.accept(new Pair<>(connection, resumed));
            intentManager.sendConnected();
            XmppConnectionManager.this.setConnecting(false);
            connectionUser = connection.getUser();
        }

        @Override
        public void connectionClosed() {
            Timber.d("XmppConnectionManager connection closed");
            setConnection(null);
            setConnecting(false);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // Unlike a normal close, a close on error is also published on onConnectionError.
            Timber.d("XmppConnectionManager connection closed on error");
            setConnection(null);
            setConnecting(false);
            onConnectionError.accept(e);
        }
    };

    /**
     * Only logs and clears connecting; reconnection is disabled per default in
     * GarvidorConnectionBuilder.
     */
    private ReconnectionListener reconnectionListener = new ReconnectionListener() {
        @Override
        public void reconnectingIn(int seconds) {
            Timber.d("XmppConnectionManager reconnecting in %d seconds", seconds);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Timber.e(e, "XmppConnectionManager couldn't reconnect: %s", e.getMessage());
            XmppConnectionManager.this.setConnecting(false);
        }
    };

    private void setConnection(@Nullable XMPPTCPConnection connection) {
        this.connection = connection;
    }

    /**
     * Disconnects only if Smack reports the connection as connected.
     */
    private void resetExistingConnection(@NonNull XMPPTCPConnection xmppConnection) {
        if (xmppConnection.isConnected()) {
            Timber.d("XmppConnectionManager Disconnecting existing connection");
            xmppConnection.disconnect();
        }
    }

    /**
     * Replies only to messages that carry a receipt request in the urn:xmpp:receipts namespace,
     * addressing the receipt to the sender with the original stanza ID. The non-short-circuit &
     * sends the stream management ack even when the receipt fails, and the result is true only if
     * both succeed.
     */
    public boolean sendDeliveryReceipt(Message smackMessage) {
        if (smackMessage.getExtension("request", "urn:xmpp:receipts") != null) {
            String stanzaId = smackMessage.getStanzaId();
            Timber.d("XmppConnectionManager sending DeliveryReceipt to the backend for stanza ID %s", stanzaId);
            Message receiptMessage = new Message(smackMessage.getFrom(), Message.Type.normal);
            receiptMessage.addExtension(new DeliveryReceipt(stanzaId));
            return sendStanza(receiptMessage) & sendSmAcknowledgement();
        } else {
            return false;
        }
    }

    public boolean isConnected() {
        XMPPConnection c = getConnection();
        return c != null && c.isConnected();
    }

    /**
     * Stops the build in flight and the timer, but does not close the connection; disconnect()
     * does that.
     */
    @Override
    public void dispose() {
        if (connectionSubscription != null && !connectionSubscription.isDisposed()) {
            connectionSubscription.dispose();
        }
        stopConnectionTimeout();
    }

    /**
     * BUFFER keeps every message for a slow subscriber, with no bound.
     */
    public Flowable<Message> getOnReceivedStanza() {
        return this.onReceivedStanza.toFlowable(BackpressureStrategy.BUFFER);
    }

    public Observable<Pair<XMPPConnection, Boolean>> getOnAuthenticated() {
        return this.onAuthenticated;
    }

    /**
     * Each change of the flag also starts or stops the timeout, so the two stay in step.
     */
    private void setConnecting(boolean connecting) {
        this.isConnecting = connecting;

        if (connecting) {
            this.startConnectionTimeout();
        } else {
            this.stopConnectionTimeout();
        }
    }

    /**
     * Written from connect(), from Smack callbacks and from io tasks.
     */
    private Boolean isConnecting = false;

    private Disposable timeoutSubscription;

    /**
     * Any earlier timer is disposed first. After 30 seconds the connection is torn down and a
     * timeout error is published, but only if the attempt is still connecting. For example, a
     * login that succeeds after 10 seconds clears the flag, and that stops the timer.
     */
    private void startConnectionTimeout() {
        stopConnectionTimeout();
        this.timeoutSubscription = Observable.timer(30, TimeUnit.SECONDS, Schedulers.computation())
                .filter(l -> XmppConnectionManager.this.isConnecting())
                .subscribeOn(Schedulers.newThread())
                .subscribe(l -> {
                    XmppConnectionManager.this.disconnect();
                    XmppConnectionManager.this.onConnectionError.accept(new Exception("XMPP connection timeout") {
                    });
                }, e -> Timber.e(e, "XmppConnectionManager startConnectionTimeout error: %s", e.getMessage()));
    }

    /**
     * Does nothing when no timer is pending.
     */
    private void stopConnectionTimeout() {
        if (this.timeoutSubscription != null && !this.timeoutSubscription.isDisposed()) {
            this.timeoutSubscription.dispose();
            this.timeoutSubscription = null;
        }
    }

    public boolean isConnecting() {
        Timber.d("XmppConnectionManager is XMPP connecting: %s", isConnecting);
        return isConnecting;
    }
}
