package com.garvidor.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.time.ITimeProvider;
import com.garvidor.library.util.SystemUtils;
import com.garvidor.library.util.TimestampUtils;

import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * SDK internal Receiver to intercept {@link Intent}s from notifications (ie clicks)
 * and perform certain tasks before continuing with user's BroadcastReceivers
 */
public class InternalReceiver extends BroadcastReceiver {

    // DI
    @Inject
    IGarvidorDatabase db;
    @Inject
    IIntentManager intentManager;
    @Inject
    ITimeProvider timeProvider;

    /**
     * Dagger is set up and the fields injected on every broadcast; until inject() runs, db,
     * intentManager and timeProvider are null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //TODO: check if this is REALLY necessary
        Garvidor.getInstance().initDagger(context);
        ((ApplicationComponent) (Garvidor.getInstance().component)).inject(this);

        Timber.d("InternalReceiver received intent with action : %s", intent.getAction());

        // Actions other than the three handled here are logged and otherwise ignored.
        if (GarvidorIntents.RECEIVER_OPENED_MESSAGE.action.equals(intent.getAction())) {
            this.onOpenMessage(context, intent);
        }

        else if (GarvidorIntents.NOTIFICATION_CLICKED.action.equals(intent.getAction())) {
            this.onMessageNotificationClicked(context, intent);
        }

        else if (GarvidorIntents.RELOGIN_NOTIFICATION_CLICKED.action.equals(intent.getAction())) {
            intentManager.sendReloginNotificationClicked(intent.getExtras());
        }
    }


    /**
     * Stores the read time of an opened message, then forwards the opened message
     * and reports it to {@link MessagingService}
     *
     * @param context   {@link Context}
     * @param intent    {@link Intent} carrying the opened message
     */
    private void onOpenMessage(final Context context, final Intent intent) {
        final GarvidorMessage garvidorMessage = intent.getParcelableExtra("com.garvidor.library");

        // Order matters: the read time is stored first, then the row is reloaded. Only when a row
        // comes back is the opened message forwarded and MessagingService started. An empty lookup
        // only logs from the completion branch.
        timeProvider.now()
                .flatMap(new Function<Date, SingleSource<String>>() {
                    @Override
                    public SingleSource<String> apply(@NonNull Date date) throws Exception {
                        return db.updateReadTime(garvidorMessage.id(), TimestampUtils.getISO8601StringFromDate(date));
                    }
                })
                .toMaybe()
                .flatMap(new Function<String, MaybeSource<GarvidorDbMessage>>() {
                    @Override
                    public MaybeSource<GarvidorDbMessage> apply(@NonNull String uuid) throws Exception {
                        // Looks up the row by the uuid that updateReadTime emitted.
                        return db.get(uuid);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GarvidorDbMessage>() {
                               @Override
                               public void accept(@NonNull GarvidorDbMessage message) throws Exception {
                                   Timber.d("InternalReceiver Notify opened, UUID: %s", message.uuid());
                                   intentManager.sendOpenedMessage(intent.getExtras());
                                   notifyMessageRead(context, message);
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(@NonNull Throwable e) throws Exception {
                                   Timber.e(e, e.getMessage());
                               }
                           }, new Action() {
                               @Override
                               public void run() throws Exception {
                                   Timber.e("Can't get user to notify message opening/read");
                               }
                           }
                );
    }

    /**
     * Intercepts a notification click to perform some user action before sending a
     * {@link android.content.BroadcastReceiver}
     *
     * @param context   {@link Context}
     * @param intent    {@link Intent} the one coming from notification
     */
    private void onMessageNotificationClicked(Context context, Intent intent) {
        // send an intent to inform our BroadcastReceivers
        Intent myIntent = new Intent(GarvidorIntents.NOTIFICATION_CLICKED.action);
        myIntent.addCategory(context.getPackageName());
        myIntent.putExtras(intent);
        GarvidorMessage garvidorMessage = intent.getParcelableExtra("com.garvidor.library");
        // The rebroadcast carries only the message extra. Its category is the app's package name,
        // so only filters declaring that category match it.
        Intent clickedIntent = new Intent(GarvidorIntents.NOTIFICATION_CLICKED.action);
        clickedIntent.putExtra("com.garvidor.library", garvidorMessage);
        clickedIntent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, clickedIntent);
    }

    /**
     * Starts {@link MessagingService} to report the message as opened
     *
     * @param context       {@link Context}
     * @param dbMessage     {@link GarvidorDbMessage}
     */
    private void notifyMessageRead(Context context, GarvidorDbMessage dbMessage) {
        Timber.d(dbMessage.toString());
        // Rows without an id are not reported, and the service is not started.
        if (dbMessage.id() != null) {
            GarvidorMessage message = GarvidorMessage.create(dbMessage);
            Intent intent = new Intent(context, MessagingService.class);
            // MessagingService tells this request apart by the action string; the message travels
            // under the same extra key used elsewhere.
            intent.setAction("com.garvidor.library.action.MESSAGE_OPENED");
            intent.putExtra("com.garvidor.library", message);
            // the service acts on the opened message's uuid
            intent.putExtra("uuid", dbMessage.uuid());
            context.startService(intent);
        }
    }
}
