/*
 * Sends read notifications for messages that the database lists as read but not yet acked, after
 * each successful XMPP authentication. setup() subscribes to XmppConnectionManager's authenticated
 * events and runs checkAndAck() for each one. checkAndAck() loads the pending messages through
 * getMessages() and passes them to sendAck(), and dispose() ends the subscription.
 */
package com.garvidor.library.xmpp;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class UnackedOpenMessageManager implements IDisposable {

    private final IGarvidorDatabase db;
    private XmppConnectionManager xmppConnectionManager;
    private XmppOpenMessageManager openMessageManager;

    private CompositeDisposable subscriptions;

    @Inject
    public UnackedOpenMessageManager(IGarvidorDatabase db, XmppConnectionManager xmppConnectionManager, XmppOpenMessageManager openMessageManager) {
        this.db = db;
        this.xmppConnectionManager = xmppConnectionManager;
        this.openMessageManager = openMessageManager;
    }

    public void setup() {
        // The null check means a second call adds no second subscription.
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeDisposable();
            // concatMap handles authentications one at a time and in order. retry() subscribes
            // again after any error, so a failed send does not stop the listening.
            Disposable s = this.xmppConnectionManager.getOnAuthenticated()
                    .concatMap(xmppConnection -> this.checkAndAck())
                    .retry()
                    .subscribe(
                            r -> Timber.d("All read messages are acked: " + r),
                            throwable -> Timber.e(throwable, throwable.getMessage())
                    );
            this.subscriptions.add(s);
        }
    }

    public Observable<Boolean> checkAndAck() {
        return getMessages()
                .concatMap(this::sendAck);
    }

    Observable<List<GarvidorDbMessage>> getMessages() {
        return this.db.getReadButUnAckedMessages();
    }

    Observable<Boolean> sendAck(List<GarvidorDbMessage> messages) {
        // An empty list still emits a single true for the log in setup(). Otherwise one value is
        // emitted per OPENED message, so three messages with two OPENED give two
        // sendReadNotification results; null entries and other states emit nothing.
        if (messages.size() == 0) {
            return Observable.just(true);
        }
        return Observable.fromIterable(messages)
                .filter(m -> m != null && "OPENED".equals(m.state()))
                .map(m -> this.openMessageManager.sendReadNotification(m));
    }

    @Override
    public void dispose() {
        // Clearing the field lets setup() subscribe again later.
        this.subscriptions.dispose();
        this.subscriptions = null;
    }
}
