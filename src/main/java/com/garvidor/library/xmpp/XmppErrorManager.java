/*
 * Watches the connection error stream of XmppConnectionManager and sends each error down one of
 * four pipelines chosen by its type. SASL failures clear the stored user and then report an
 * authentication error. Stream errors whose text contains "conflict" report a multiple login and
 * ask for a service reset. Already-connected and already-logged-in errors are only logged. Every
 * remaining error that is not a stream error waits one second, has connectivity checked, reports
 * one of two connection errors and asks for a reset. setup() builds the pipelines, dispose() stops
 * them, and the reset listener comes from setServiceResetRequestListener.
 */
package com.garvidor.library.xmpp;

import android.support.v4.util.Pair;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.connection.ConnectivityStatusManager;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.service.ServiceResetRequestListener;
import com.garvidor.library.storage.StorageManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLErrorException;

import timber.log.Timber;

@Singleton
public class XmppErrorManager implements IDisposable {

    private XmppConnectionManager xmppConnectionManager;

    private final StorageManager mStorageManager;
    private final UserManager userManager;
    private final ConnectivityStatusManager connectivity;
    private IIntentManager intentManager;

    /**
     * Holds the four pipelines; it is null before setup() and again after dispose().
     */
    private CompositeDisposable mSubscriptions;

    /**
     * Called on the multiple-login and general connection paths; it is read each time an error is
     * handled, not when setup() runs.
     */
    ServiceResetRequestListener serviceResetRequestListener;
    /**
     * Returns this so the call can be chained after injection.
     */
    public XmppErrorManager setServiceResetRequestListener(ServiceResetRequestListener serviceResetRequestListener) {
        this.serviceResetRequestListener = serviceResetRequestListener;
        return this;
    }

    @Inject
    XmppErrorManager(XmppConnectionManager manager,
                     StorageManager storageManager,
                     UserManager userManager,
                     ConnectivityStatusManager connectivity,
                     IIntentManager intentManager) {
        xmppConnectionManager = manager;
        this.mStorageManager = storageManager;
        this.userManager = userManager;
        this.connectivity = connectivity;
        this.intentManager = intentManager;
    }

    public void setup() {
        // A second call while the pipelines are live returns at once, so no error is handled twice
        // by duplicate pipelines.
        if (mSubscriptions != null) return;

        mSubscriptions = new CompositeDisposable();

        // auth error
        Disposable SASLErrorExceptionSubscription = xmppConnectionManager
                .getConnectionError()
                .filter(throwable -> throwable instanceof SASLErrorException)
                .flatMap(throwable -> userManager.clear().toObservable().map(empty -> throwable))
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        throwable -> {
                            // Runs only after userManager.clear() completes: the flatMap turns
                            // that completion back into the original throwable, so the log and the
                            // authentication error carry the SASL failure's message.
                            Timber.w(throwable, "SASLErrorExceptionSubscription wrong credentials");
                            intentManager.sendAuthenticationError(98, throwable.getMessage());
                        }, throwable -> {
                            Timber.e(throwable, "SASLErrorExceptionSubscription error: %s", throwable.getMessage());
                        });
        mSubscriptions.add(SASLErrorExceptionSubscription);

        // Matches case-insensitively on the error's string form, so "Conflict" and "conflict" both
        // take this path; a stream error without that word matches none of the four filters.
        Disposable multipleLoginExceptionSubscription = xmppConnectionManager
                .getConnectionError()
                .filter(throwable -> throwable instanceof XMPPException.StreamErrorException
                        && throwable.toString().toLowerCase().contains("conflict"))
                .retry()
                .subscribeOn(Schedulers.computation())
                .subscribe(throwable -> {
                    Timber.w(throwable, "Multiple login");
                    // The error is reported before the reset is requested.
                    intentManager.sendConnectionError(11);
                    serviceResetRequestListener.resetRequested();
                }, throwable -> {
                    Timber.e(throwable, "multipleLoginExceptionSubscription error: %s", throwable.getMessage());
                });
        mSubscriptions.add(multipleLoginExceptionSubscription);

        // Takes every error that the other pipelines do not claim by type; stream errors are
        // excluded here whether or not they mention a conflict.
        Disposable connectionExceptionSubscription = xmppConnectionManager.getConnectionError()
                .filter(throwable ->
                        !(throwable instanceof SASLErrorException)
                                && !(throwable instanceof XMPPException.StreamErrorException)
                                && !(throwable instanceof SmackException.AlreadyConnectedException)
                                && !(throwable instanceof SmackException.AlreadyLoggedInException))
                // wait 1 sec before checking connectivity
                .delay(1, TimeUnit.SECONDS, Schedulers.io())
                .concatMap(throwable -> connectivity.isAvailable().onErrorReturnItem(false).map(available -> Pair.create(throwable, available)).toObservable())
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(pair -> {
                    // Errors reach this point one at a time in arrival order, each after its
                    // one-second delay; a failed connectivity check becomes false through
                    // onErrorReturnItem(false) and so counts as unavailable.
                    Throwable throwable = pair.first;
                    Boolean isBackendReachable = pair.second;
                    // Boolean.TRUE.equals also treats a null availability as unavailable and sends
                    // the second code.
                    if (Boolean.TRUE.equals(isBackendReachable)) {// connectivity is available, so the backend may be down
                        intentManager.sendConnectionError(3);
                        Timber.w(throwable, "connectionExceptionSubscription backend not available. Error: %s", throwable.getMessage());
                    } else {
                        intentManager.sendConnectionError(4);
                        Timber.w(throwable, "connectionExceptionSubscription no Internet connection available. Error: %s", throwable.getMessage());
                    }

                    // Both branches end with the same reset request, whatever the connectivity
                    // result.
                    serviceResetRequestListener.resetRequested();
                }, throwable -> {
                    Timber.e(throwable, "connectionExceptionSubscription error: %s", throwable.getMessage());
                });
        mSubscriptions.add(connectionExceptionSubscription);

        Disposable alreadyConnectedExceptionSubscription = xmppConnectionManager.getConnectionError()
                .filter(throwable -> throwable instanceof SmackException.AlreadyConnectedException ||
                        throwable instanceof SmackException.AlreadyLoggedInException)
                .retry()
                .subscribeOn(Schedulers.computation())
                .subscribe(throwable -> {
                    // These errors get no report and no reset, since a connection or login already
                    // exists.
                    Timber.w(throwable, "Already connected: %s", throwable.getMessage());
                }, throwable -> {
                    Timber.e(throwable, "alreadyConnectedExceptionSubscription error: %s", throwable.getMessage());
                });
        mSubscriptions.add(alreadyConnectedExceptionSubscription);
    }

    @Override
    public void dispose() {
        // Stops all four pipelines at once; clearing the field lets a later setup() build them
        // again.
        mSubscriptions.dispose();
        mSubscriptions = null;
    }

}
