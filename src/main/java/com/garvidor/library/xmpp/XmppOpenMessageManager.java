package com.garvidor.library.xmpp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.messages.ReadAckMessageFactory;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.time.ITimeProvider;
import com.garvidor.library.util.TimestampUtils;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

/**
 * Sends read acknowledgements for opened messages and moves their state from RECEIVED_CONFIRMED to
 * OPENED when the ack is sent. It becomes OPENED_CONFIRMED when a delivery receipt for that ack
 * arrives.
 */
@Singleton
public class XmppOpenMessageManager implements IDisposable {
    private XmppConnectionManager connectionManager;
    private final IGarvidorDatabase db;
    private final ITimeProvider timeProvider;

    @Inject
    public XmppOpenMessageManager(XmppConnectionManager connectionManager,
                                  IGarvidorDatabase db,
                                  ITimeProvider timeProvider) {
        this.connectionManager = connectionManager;
        this.db = db;
        this.timeProvider = timeProvider;
    }

    private CompositeDisposable subscriptions;
    private Flowable<Intent> broadcastedOpenMessage;

    /**
     * Must be set before setup(), which subscribes to it directly.
     */
    public XmppOpenMessageManager setBroadcastedOpenMessage(@NonNull Flowable<Intent> broadcastedOpenMessage) {
        this.broadcastedOpenMessage = broadcastedOpenMessage;
        return this;
    }

    public void setup() {
        if (subscriptions != null) return;

        subscriptions = new CompositeDisposable();

        // Only intents with a "uuid" extra count. Lookups run one at a time in arrival order. Only
        // RECEIVED_CONFIRMED messages are acked, so a message already marked OPENED is not acked
        // twice. A failed lookup is logged and retry() resubscribes, so later intents are still
        // acked.
        Disposable broadcastedOpenMessageSubscriber = broadcastedOpenMessage
                .filter(intent -> intent.hasExtra("uuid"))
                .map(intent -> intent.getExtras().getString("uuid"))
                .onBackpressureBuffer()
                .concatMap(uuid -> db.get(uuid).toFlowable())
                .filter(message -> "RECEIVED_CONFIRMED".equals(message.state()))
                .doOnError(throwable -> Timber.e(throwable, throwable.getMessage()))
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::sendReadNotification,
                        throwable -> {
                            Timber.e(throwable, throwable.getMessage());
                        }
                );
        subscriptions.add(broadcastedOpenMessageSubscriber);
    }

    /**
     * Returns true only when the connection accepted the stanza. An unparsable sender JID is
     * logged, returns false, and leaves the state unchanged.
     */
    boolean sendReadNotification(GarvidorDbMessage dbMessage) {
        try {
            Message message = ReadAckMessageFactory.create(
                    dbMessage.uuid(),
                    JidCreate.from(dbMessage.sender())
            );
            // OPENED is written, and the receipt listener is in place, before the stanza leaves, so
            // a fast receipt is neither missed nor overtaken. reactOnAck promotes it later.
            storeAsOpen(dbMessage.uuid());
            reactOnAck(dbMessage.uuid(), message.getStanzaId(), connectionManager.getOnReceivedStanza());
            boolean res = connectionManager.sendStanza(message);
            if (!res) {
                // not sent: the message keeps the state it had
                db.updateValue(dbMessage.uuid(), "state", dbMessage.state()).blockingGet();
            }
            return res;
        } catch (XmppStringprepException e) {
            Timber.e(e, e.getMessage());
        }
        return false;
    }


    @Override
    public void dispose() {
        Timber.d("Disposing every subscription");

        subscriptions.dispose();
        subscriptions = null;
    }

    /**
     * The caller waits for the update, so the state is written before the read notification leaves.
     */
    void storeAsOpen(String uuid) {
        db.updateValue(uuid,
                        "state",
                        "OPENED")
                .blockingGet();
    }

    /**
     * Returned unsubscribed, so the caller chooses when and where it runs.
     */
    Single<String> storeAsOpenConfirmed(String uuid) {
        return db.updateValue(uuid,
                "state",
                "OPENED_CONFIRMED");
    }

    /**
     * Matches receipts by the stanza id of the sent read ack. Read time and read ack get the same
     * timestamp, and both must succeed before the state becomes OPENED_CONFIRMED. This
     * subscription is not added to subscriptions, so dispose() does not stop it; it ends once the
     * matching receipt arrives.
     */
    @SuppressLint("CheckResult")
    private void reactOnAck(String uuid, String sentStanzaId, Flowable<Message> receivedStanza) {
        receivedStanza
                .observeOn(Schedulers.io())
                .filter(stanza -> stanza.hasExtension(DeliveryReceipt.NAMESPACE))
                .map(stanza -> stanza.getExtension(DeliveryReceipt.NAMESPACE))
                .filter(ack -> ack instanceof DeliveryReceipt)
                .cast(DeliveryReceipt.class)
                .filter(ack -> ack != null && sentStanzaId.equals(ack.getId()))
                .take(1)
                .flatMap(ignored -> timeProvider.now().toFlowable())
                .flatMap(
                        date -> Single.zip(
                                db.updateReadTime(uuid, TimestampUtils.getISO8601StringFromDate(date)),
                                db.updateReadAck(uuid, TimestampUtils.getISO8601StringFromDate(date)),
                                (readTimeResult, ackResult) -> {
                                    // "-1" from either update counts as failure. The thrown error
                                    // ends this listener.
                                    if ("-1".equals(readTimeResult)) {
                                        throw new Exception("Can't store readTime, UUID: " + uuid);
                                    }
                                    if ("-1".equals(ackResult)) {
                                        throw new Exception("Can't store readAck, UUID: " + uuid);
                                    }
                                    return uuid;
                                }
                        ).toFlowable()
                )
                .concatMap(ignored -> storeAsOpenConfirmed(uuid).toFlowable())
                .subscribe(
                        message -> Timber.d("Message %s has been read and acked", message),
                        error -> Timber.e(error, "reactOnAck error: %s", error.getMessage())
                );
    }
}
