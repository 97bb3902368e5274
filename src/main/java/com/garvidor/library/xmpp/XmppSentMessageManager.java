/*
 * Sends text messages and file attachments over XMPP, stores each one, and confirms it when its
 * delivery receipt arrives. Each outgoing stanza id is mapped to the stored message uuid in the
 * shared preferences. When a DeliveryReceipt arrives, the first pipeline in setup looks up that
 * mapping, marks the message SENT_CONFIRMED and broadcasts it. The second pipeline re-sends every
 * stored SENT message after each authentication. Text sends store the message first and then
 * transmit it. File sends store the message and the file, upload the file through the API client,
 * record the upload state and then send a stanza carrying an Attachment extension.
 */
package com.garvidor.library.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.library.apiclient.IApiClient;
import com.garvidor.library.apiclient.models.UploadResponse;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.util.FileUtils;
import com.garvidor.library.xmpp.models.OutgoingMessage;
import com.google.android.gms.common.util.Strings;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;

import timber.log.Timber;

@Singleton
public class XmppSentMessageManager implements IMessageSender, IDisposable {

    private final IIntentManager intentManager;
    private final UserManager userManager;
    private final IApiClient apiClient;
    /**
     * Maps a stanza id to the uuid of the stored message. putUuid writes an entry on every send,
     * the receipt pipeline removes it on confirmation, and dispose clears all entries.
     */
    private SharedPreferences sharedPreferences;
    private IGarvidorDatabase db;
    /**
     * Null until setup runs; a non-null value makes repeated setup calls do nothing. dispose
     * resets it to null, so setup can subscribe again.
     */
    private CompositeDisposable subscriptions;
    private XmppConnectionManager xmpp;

    @Inject
    public XmppSentMessageManager(XmppConnectionManager xmpp, IGarvidorDatabase db, IIntentManager intentManager, @Named("unconfirmed") SharedPreferences sharedPreferences, UserManager userManager, IApiClient apiClient) {
        this.intentManager = intentManager;
        this.xmpp = xmpp;
        this.db = db;
        this.sharedPreferences = sharedPreferences;
        this.userManager = userManager;
        this.apiClient = apiClient;
    }

    public void setup() {
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
            {
                // A receipt passes only if its id still has a uuid mapping. A receipt for an
                // unknown id, or a second receipt for the same id after its mapping was removed,
                // is dropped before any database work.
                Disposable d = xmpp.getOnReceivedStanza()
                        .filter(stanza -> stanza.hasExtension(DeliveryReceipt.NAMESPACE))
                        .map(stanza -> stanza.getExtension(DeliveryReceipt.NAMESPACE))
                        .filter(element -> element instanceof DeliveryReceipt)
                        .cast(DeliveryReceipt.class)
                        .filter(deliveryReceipt -> deliveryReceipt != null)
                        .filter(deliveryReceipt -> !Strings.isEmptyOrWhitespace(findUuid(deliveryReceipt.getId())))
                        .doOnNext(deliveryReceipt -> {
                            Timber.d("Received receipt for message %s", deliveryReceipt.getId());
                        })
                        .onBackpressureBuffer()
                        .flatMap(deliveryReceipt -> {
                            // The uuid must be read before removeUuid, because removal deletes the
                            // only link from the receipt id to the stored message.
                            String uuid = findUuid(deliveryReceipt.getId());
                            removeUuid(deliveryReceipt.getId());
                            // The value emitted by updateState is used as the uuid in the next
                            // step, which reloads the updated row.
                            return db.updateState(uuid, "SENT_CONFIRMED").toFlowable();
                        })
                        .flatMap(uuid -> db.get(uuid).toFlowable())
                        .flatMap(msg ->
                                db.getFileByMessageId(msg.uuid())
                                        .flatMap(file -> Maybe.fromCallable(() -> GarvidorMessage.create(msg, file)))
                                        .switchIfEmpty(Single.fromCallable(() -> GarvidorMessage.create(msg)))
                                        .toFlowable()
                        )
                        .doOnError(throwable -> {
                            Timber.e(throwable, "XmppSentMessageManager delivery receipt received error: %s", throwable.getMessage());
                        })
                        .retry()
                        .subscribeOn(Schedulers.io())
                        .subscribe(message -> {
                            Timber.d(message.toString());
                            intentManager.broadcastSentMessage(message);
                        });
                subscriptions.add(d);
            }
            {
                // On every authentication, all messages still in state SENT are loaded, and the
                // list is flattened so each message is re-sent on its own.
                Disposable d = xmpp.getOnAuthenticated()
                        .flatMap(connectionUser -> db.getByState("SENT"))
                        .flatMap(messageList -> {
                            Timber.d("XmppSentMessageManager unconfirmed messages count: %s", messageList.size());
                            return Observable.fromIterable(messageList);
                        })
                        .doOnError(throwable -> {
                            Timber.e(throwable, "XmppSentMessageManager pending delivery receipts error: %s", throwable.getMessage());
                        })
                        .retry()
                        .subscribeOn(Schedulers.io())
                        .subscribe(message -> {
                            // The stanza is rebuilt from the stored body, and its id is mapped to
                            // the same uuid. A receipt for the resend therefore confirms the
                            // original stored message. xmppSend skips the network send if the
                            // connection has dropped again.
                            final OutgoingMessage stanza = new OutgoingMessage(xmpp.getConnection().getUser(), message.body());
                            putUuid(stanza.get().getStanzaId(), message.uuid());
                            xmppSend(stanza);
                            intentManager.broadcastSentMessage(GarvidorMessage.create(message));
                        });
                subscriptions.add(d);
            }
        }
    }

    private String findUuid(String id) {
        // Returns null when the id has no mapping; the receipt filter treats that as "not ours".
        return sharedPreferences.getString(id, null);
    }

    private void removeUuid(String id) {
        sharedPreferences.edit().remove(id).apply();
    }

    public Single<GarvidorDbMessage> store(OutgoingMessage stanza) {
        final GarvidorDbMessage message = GarvidorDbMessage.create(stanza);
        // The id-to-uuid mapping is written before the database insert. The returned Single emits
        // the stored message rather than the row count.
        putUuid(stanza.get().getStanzaId(), message.uuid());
        return db.put(message).map(rows -> message);
    }

    private void putUuid(String id, String uuid) {
        sharedPreferences.edit().putString(id, uuid).apply();
    }

    @Override
    public String send(String body) {
        final Jid user = xmpp.getConnectionUser();
        if (user != null && !Strings.isEmptyOrWhitespace(user.toString())) {
            return send(new OutgoingMessage(user, body));
        }
        // "-1" stands in for a stanza id when there is no connected user or the user JID is blank.
        // Otherwise the result is the new stanza's id.
        return "-1";
    }

    @Override
    public String send(OutgoingMessage outgoingMessage) {
        // The stanza id is returned at once, before the store completes. The network send and the
        // broadcast happen only after the database put succeeds. A failed store is only logged, so
        // the caller never learns of it.
        store(outgoingMessage)
                .map(GarvidorMessage::create)
                .subscribe(message -> {
                    xmppSend(outgoingMessage);
                    intentManager.broadcastSentMessage(message);
                }, throwable -> Timber.e(throwable, throwable.getMessage()));
        return outgoingMessage.get().getStanzaId();
    }


    private void xmppSend(OutgoingMessage outgoingMessage) {
        // When not connected, the stanza is simply not sent and nothing is queued here.
        if (xmpp.isConnected()) {
            xmpp.sendStanza(outgoingMessage.get());
        }
    }

    @Override
    public void dispose() {
        subscriptions.dispose();
        subscriptions = null;
        // Clearing all mappings means receipts for ids sent before dispose are ignored after a
        // later setup.
        sharedPreferences.edit().clear().apply();
    }

    @Override
    public void sendFile(Context context, String filePath, String body, Callback<Boolean> callback) {
        final Uri uri = Uri.fromFile(new File(filePath));
        sendFileInternal(context, uri, body, callback);
    }

    @Override
    public void sendFile(Context context, Uri uri, String body, Callback<Boolean> callback) {
        sendFileInternal(context, uri, body, callback);
    }

    /**
     * File name, type, SHA-1 and length are read from the URI before the user check. Without a
     * connected user, callback.failure is called and nothing is stored.
     */
    private void sendFileInternal(Context context, Uri uri, String body, Callback<Boolean> callback) {
        final String fileName = FileUtils.getFileName(context, uri);
        final String mimeType = FileUtils.getMimeType(context, uri);
        final String sha1 = FileUtils.sha1(context, uri);
        final long fileLength = FileUtils.getFileLength(context, uri);
        final Jid user = xmpp.getConnectionUser();
        if (user == null || Strings.isEmptyOrWhitespace(user.toString())) {
            callback.failure(new Throwable("No connected user"));
            return;
        }

        GarvidorDbMessage message = GarvidorDbMessage.create(new OutgoingMessage(user, body));
        GarvidorFile file = GarvidorFile.builder()
                .messageId(message.uuid())
                .localUri(uri.toString())
                .type(mimeType)
                .filename(fileName)
                .size(fileLength)
                .build();
        final GarvidorMessage sentMessage = GarvidorMessage.create(message, file);
        // Either filter stops the chain when a write returns -1. The chain also stops when the
        // user, the upload or the remote URI is missing. Any of these ends the Maybe empty, so
        // neither callback method is called. The message is broadcast with its file as soon as the
        // chain is subscribed, before any write finishes.
        db.put(message)
                .filter(rows -> rows != -1)
                .concatMap(rows -> db.insertOrUpdateFile(file).toMaybe())
                .filter(rows -> rows != -1)
                .doOnSubscribe(disposable -> intentManager.broadcastSentMessage(sentMessage))
                .concatMap(rows -> getValidUser())
                .concatMap(validUser -> storeUploadingFile(file, validUser).toMaybe())
                .concatMap(validUser -> uploadFile(context, uri, validUser))
                .concatMap(storeUploadedFile(file))
                .filter(uploadedFile -> uploadedFile.remoteUri() != null)
                .map(f -> createStanza(fileLength, fileName, mimeType, sha1, message.body(), URI.create(f.remoteUri())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(xmppMessage -> {
                    // The uploaded-file stanza gets its own id mapping so its receipt confirms
                    // this message. This step runs on the main thread and sends without checking
                    // the connection.
                    putUuid(xmppMessage.getStanzaId(), message.uuid());
                    xmpp.sendStanza(xmppMessage);
                    callback.success(true);
                }, callback::failure);
    }

    @NonNull
    private Function<UploadResponse, Maybe<? extends GarvidorFile>> storeUploadedFile(GarvidorFile file) {
        return uploadResponse -> {
            GarvidorFile f = file
                    .withState(2)
                    .withRemoteUri(uploadResponse.remoteUrl());
            return db.insertOrUpdateFile(f).map(i -> f).toMaybe();
        };
    }

    private Maybe<UploadResponse> uploadFile(Context context, Uri uri, User user) {
        return apiClient.upload(context, user.getAccessToken(), uri);
    }

    @NonNull
    private Single<User> storeUploadingFile(GarvidorFile file, User user) {
        // Records the file as state 1 before the upload starts, then passes the user on to
        // uploadFile.
        return db.insertOrUpdateFile(file.withState(1)).map(i -> user);
    }

    @NonNull
    private Maybe<User> getValidUser() {
        return userManager.getUser()
                .doOnEvent((user, throwable) -> {
                    if (user == null) {
                        throw new RuntimeException("No user found");
                    }
                    if (throwable != null) Timber.e(throwable, throwable.getMessage());
                });
    }

    private Message createStanza(long fileLength, String fileName, String mimeType, String sha1, String body, URI uri) {
        // The stanza goes to the fixed GARVIDOR recipient. Its Attachment extension carries the
        // name, type, remote URI, SHA-1 and length, and it requests a delivery receipt like text
        // sends do.
        final Message xmppMessage = new Message();
        xmppMessage.setTo(OutgoingMessage.GARVIDOR);
        xmppMessage.setBody(body);
        xmppMessage.addExtension(new Attachment(fileName, mimeType, uri, sha1, fileLength));
        DeliveryReceiptRequest.addTo(xmppMessage);
        return xmppMessage;
    }
}
