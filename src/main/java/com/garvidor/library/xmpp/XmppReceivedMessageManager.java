/*
 * Turns incoming chat stanzas into stored messages, confirms them to the sender, notifies
 * listeners, and records times when receipts arrive. A new stanza is kept in receivedMessages by
 * stanza id, turned into a RichMessage by the factory, kept in ipMessages by uuid, written to the
 * database and pushed onto the storedMessage relay. A second pipeline takes it from the relay,
 * sends the delivery receipt, writes the state, reloads the row with any file, clears both map
 * entries and notifies. Two more pipelines write read-ack and received-ack times from incoming
 * receipts. setup() builds all four once; dispose() stops them and empties the two maps.
 */
package com.garvidor.library.xmpp;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.util.SimpleArrayMap;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.interfaces.INewMessageListener;
import com.garvidor.library.interfaces.INewMessageProvider;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.messages.RichMessage;
import com.garvidor.library.messages.RichMessageFactory;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.time.ITimeProvider;
import com.garvidor.library.util.TimestampUtils;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

import timber.log.Timber;

@Singleton
public class XmppReceivedMessageManager implements IDisposable, INewMessageProvider {

    /**
     * Records, per stanza id, whether sendReceipt() managed to send the delivery receipt.
     */
    private SimpleArrayMap<String, Boolean> receiptsSent = new SimpleArrayMap<>();
    /**
     * Raw stanzas by stanza id, held from arrival until the stored message is notified.
     */
    private SimpleArrayMap<String, Message> receivedMessages = new SimpleArrayMap<>();
    /**
     * Database models by message uuid, held between creation and notification so their state can
     * be changed before the update.
     */
    private SimpleArrayMap<String, GarvidorDbMessage> ipMessages = new SimpleArrayMap<>();
    /**
     * Hands each stored RichMessage from the first pipeline to the confirmation pipeline.
     */
    private PublishRelay<RichMessage> storedMessage = PublishRelay.create();

    private RichMessageFactory ipMessageFactory;
    private XmppConnectionManager xmppConnectionManager;
    private final IGarvidorDatabase db;
    private IIntentManager intentManager;
    private ITimeProvider timeProvider;

    @Inject
    public XmppReceivedMessageManager(RichMessageFactory ipMessageFactory,
                                      XmppConnectionManager xmppConnectionManager,
                                      IGarvidorDatabase db,
                                      IIntentManager intentManager,
                                      ITimeProvider timeProvider) {
        this.ipMessageFactory = ipMessageFactory;

        this.xmppConnectionManager = xmppConnectionManager;
        this.db = db;
        this.intentManager = intentManager;
        this.timeProvider = timeProvider;
    }

    /**
     * Null until setup() runs and again after dispose().
     */
    private CompositeDisposable subscriptions;

    public void setup() {
        if (subscriptions != null) return;

        subscriptions = new CompositeDisposable();

        // distinctUntilChanged drops a stanza equal to the one just before it, and isStanzaNew()
        // drops stanzas without a body or whose id already exists in the database; concatMap then
        // keeps the rest in arrival order.
        Disposable receivedStanzasSubscription = xmppConnectionManager.getOnReceivedStanza()
                .distinctUntilChanged()
                .filter(isStanzaNew())
                .onBackpressureBuffer()
                .concatMap(stanza -> {
                    Timber.d("Received new stanza: %s", stanza.getStanzaId());
                    // Stored before the factory runs so the confirmation pipeline can find the raw
                    // stanza later.
                    receivedMessages.put(stanza.getStanzaId(), stanza);
                    return ipMessageFactory.create(stanza).toFlowable();
                })
                .concatMap(
                        message -> {
                            Timber.d("New IPMessage %s created", message.message().uuid());
                            ipMessages.put(message.message().uuid(), message.message());
                            // storeMessage emits the same RichMessage once its database writes
                            // finish.
                            return storeMessage(message);
                        })
                .doOnError(
                        throwable -> Timber.e(throwable, "XmppReceivedMessageManager store rich message error: %s", throwable.getMessage())
                )
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        richMessage -> {
                            Timber.d("Message " + richMessage.message().body() + " stored and ready to be broadcasted");
                            // Publishing to the relay is what starts the confirmation pipeline
                            // below.
                            storedMessage.accept(richMessage);
                        },
                        throwable -> {
                            ;
                        }
                );
        subscriptions.add(receivedStanzasSubscription);

        // acknowledge incoming delivery receipts and store the ack time
        Disposable receivedAckMessageSubscription = xmppConnectionManager
                .getOnReceivedStanza()
                .filter(msg -> msg != null
                        && msg.getBody() == null
                        && msg.getExtension("received", "urn:xmpp:receipts") != null)
                .map(msg -> (DeliveryReceipt) msg.getExtension("received", "urn:xmpp:receipts"))
                .doOnNext(receipt -> {
                    Timber.d("New DeliveryReceipt received and ready to ack");
                    // The stream-management ack is sent for each receipt as it arrives, before the
                    // timestamp and database steps run.
                    xmppConnectionManager.sendSmAcknowledgement();
                })
                .onBackpressureBuffer()
                .concatMap(receipt -> timeProvider.now().map(date -> Pair.create(receipt, date)).toFlowable())
                .flatMap(
                        pair -> db.updateReadAck(pair.first.getId(),
                                TimestampUtils.getISO8601StringFromDate(pair.second))
                                .toFlowable())
                .doOnError(throwable ->
                        Timber.e(throwable, "XmppReceivedMessageManager update read ack error: %s", throwable.getMessage()))
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        sent -> Timber.d("Message acked: " + sent),
                        throwable -> {
                            ;
                        }
                );
        subscriptions.add(receivedAckMessageSubscription);

        // A stored message passes only if receivedMessages, which is keyed by stanza id, has an
        // entry under its uuid, so the two must be equal; the raw stanza found there then locates
        // the database model in ipMessages.
        Disposable messageStoredSubscription = storedMessage.toFlowable(BackpressureStrategy.BUFFER)
                .filter(message -> message != null && receivedMessages.get(message.message().uuid()) != null)
                .map(message -> receivedMessages.get(message.message().uuid()))
                .filter(msg -> msg != null && ipMessages.get(msg.getStanzaId()) != null)
                .map(rawMessage -> {
                    // A message whose receipt could not be sent keeps its state, and is still
                    // stored, notified and removed from the maps below.
                    if (!sendReceipt(rawMessage)) {
                        return ipMessages.get(rawMessage.getStanzaId());
                    }
                    // Only a sent receipt promotes the state to RECEIVED_CONFIRMED; updateState
                    // writes whichever state results and emits the uuid used to reload the row.
                    return ipMessages.get(rawMessage.getStanzaId()).withState("RECEIVED_CONFIRMED");
                })
                .onBackpressureBuffer()
                .concatMap(message ->
                        db.updateState(message.uuid(), message.state())
                                .toFlowable())
                .concatMap(
                        uuid -> db.get(uuid).toFlowable()
                ).concatMap(
                        dbMessage -> db.getFileByMessageId(dbMessage.uuid()).map(
                                file ->
                                        RichMessage.builder().message(dbMessage).file(file).build()
                        )
                                .switchIfEmpty(
                                        Single.fromCallable(() -> RichMessage.builder().message(dbMessage).build())
                                ).toFlowable()
                )
                .doOnError(
                        throwable -> {
                            // InterruptedException is not logged.
                            if (!(throwable instanceof InterruptedException)) {
                                Timber.e(throwable, "XmppReceivedMessageManager send receive receipt error: %s", throwable.getMessage());
                            }
                        })
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        message -> {
                            // Both removals use the uuid, which the filters above required to
                            // equal the stanza id.
                            ipMessages.remove(message.message().uuid());
                            receivedMessages.remove(message.message().uuid());
                            // Listeners hear of the message only after its state is written and
                            // the row, with its file when one exists, has been reloaded.
                            notifyNewMessageReceived(message);
                        },
                        throwable -> {
                            ;
                        }
                );
        subscriptions.add(messageStoredSubscription);

        // Sees the same receipts as the read-ack pipeline and treats the receipt id as a message
        // uuid; only a message with no receivedAck yet gets one, so a repeated receipt keeps the
        // first time.
        Disposable deliveryReceiptAckSubscriber = xmppConnectionManager.getOnReceivedStanza()
                .filter(stanza -> DeliveryReceipt.from(stanza) != null)
                .map(stanza -> DeliveryReceipt.from(stanza))
                .map(DeliveryReceipt::getId)
                .flatMap(uuid -> db.get(uuid).toFlowable())
                .filter(msg -> msg != null && msg.receivedAck() == null)
                .concatMap(msg -> timeProvider.now().map(date -> Pair.create(msg, date)).toFlowable())
                .flatMap(
                        pair -> db.updateReceivedAck(pair.first.uuid(),
                                TimestampUtils.getISO8601StringFromDate(pair.second)).toFlowable())
                .doOnError(
                        throwable -> Timber.e(throwable, "XmppReceivedMessageManager delivery receipt ack error: %s", throwable.getMessage())
                )
                .retry()
                .subscribe(updated -> Timber.d("Message %s receivedAck has been updated", updated),
                        throwable -> {
                        });
        subscriptions.add(deliveryReceiptAckSubscriber);
    }

    /**
     * Set to true on each storeMessage() call.
     */
    private boolean storeMessageCalled;

    /**
     * Blocks on db.exists() for each stanza on whatever thread runs the filter; a null stanza or
     * one with no body is never new.
     */
    public Predicate<Message> isStanzaNew() {
        return msg -> msg != null
                && msg.getBody() != null
                && (!db.exists(msg.getStanzaId()).blockingGet());
    }

    private List<INewMessageListener> newMessageListeners = new ArrayList<>();

    /**
     * Listeners are called in registration order, then the intent manager broadcasts the same
     * message.
     */
    private void notifyNewMessageReceived(RichMessage message) {
        Timber.d("Notifying new message: " + message.message().uuid());

        for (INewMessageListener listener : newMessageListeners) {
            listener.onReceived(message);
        }

        this.intentManager.sendReceivedMessage(message);
    }

    /**
     * Returns the result of sendDeliveryReceipt and records it under the stanza id; false keeps
     * the message's current state in the confirmation pipeline.
     */
    private boolean sendReceipt(Message message) {
        boolean res = xmppConnectionManager.sendDeliveryReceipt(message);
        receiptsSent.put(message.getStanzaId(), res);
        return res;
    }

    @Override
    public void dispose() {
        Timber.d("Disposing every subscription");

        subscriptions.dispose();
        subscriptions = null;

        // Stanzas caught part-way through the pipelines are dropped with these maps; receiptsSent
        // and the listeners are kept.
        ipMessages.clear();
        receivedMessages.clear();
    }

    /**
     * Writes the message row, plus the file row when there is one, and emits the input message
     * unchanged.
     */
    Flowable<RichMessage> storeMessage(@NonNull RichMessage message) {
        storeMessageCalled = true;
        if (message.file() != null) {
            // zip emits only after both the message put and the file write have emitted, pairing
            // them one to one.
            return Flowable.zip(
                    db.put(message.message()).toFlowable(),
                    db.insertOrUpdateFile(message.file()).toFlowable(),
                    (dbId, fileId) -> message
            );
        } else {
            return db.put(message.message()).toFlowable().map(dbid -> message);
        }
    }

    /**
     * Listeners are added without a duplicate check, so one registered twice is notified twice.
     */
    @Override
    public void registerNewMessageListener(INewMessageListener listener) {
        newMessageListeners.add(listener);
    }

}
