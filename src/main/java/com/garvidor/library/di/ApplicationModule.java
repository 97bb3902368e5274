/*
 * Dagger module that maps each library interface to the class that implements it and creates the
 * objects that need setup. It builds the sender allow-list from BuildConfig.BRANDS and the named
 * shared preferences. Binds methods have no body; Dagger creates the implementation through its
 * @Inject constructor and takes its scope from that class.
 */
package com.garvidor.library.di;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.apiclient.ApiClient;
import com.garvidor.library.apiclient.IApiClient;
import com.garvidor.library.interfaces.INewMessageProvider;
import com.garvidor.library.managers.BrandDomainManager;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.managers.IntentManager;
import com.garvidor.library.managers.SenderValidator;
import com.garvidor.library.notifications.GarvidorNotificationManager;
import com.garvidor.library.notifications.ModalNotification;
import com.garvidor.library.notifications.ReloginNotification;
import com.garvidor.library.notifications.StatusBarNotification;
import com.garvidor.library.storage.GarvidorDatabase;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.IStorageManager;
import com.garvidor.library.storage.StorageManager;
import com.garvidor.library.time.AccurateTimeProvider;
import com.garvidor.library.time.ITimeProvider;
import com.garvidor.library.xmpp.IMessageSender;
import com.garvidor.library.xmpp.XmppConnectionManager;
import com.garvidor.library.xmpp.XmppReceivedMessageManager;
import com.garvidor.library.xmpp.XmppSentMessageManager;
import com.garvidor.library.xmpp.models.OutgoingMessage;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import java.util.ArrayList;
import java.util.List;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Binds the library's interfaces to their implementations and makes the classes that have no
 * injectable constructor.
 */
@Module
public abstract class ApplicationModule {

    /**
     * Any request for ITimeProvider receives AccurateTimeProvider. The other Binds methods below
     * map their interfaces the same way.
     */
    @Binds
    abstract ITimeProvider timeProvider(AccurateTimeProvider timeProvider);

    @Binds
    abstract IStorageManager storageManager(StorageManager storageManager);

    @Binds
    abstract IApiClient apiClient(ApiClient apiClient);

    @Binds
    abstract IGarvidorDatabase database(GarvidorDatabase database);

    /**
     * Sending goes through XmppSentMessageManager and new-message listeners register with
     * XmppReceivedMessageManager. The two directions are bound to different classes.
     */
    @Binds
    abstract IMessageSender messageSender(XmppSentMessageManager sentMessageManager);

    @Binds
    abstract INewMessageProvider newMessageProvider(XmppReceivedMessageManager receivedMessageManager);

    /**
     * IntentManager is created here from the Context, and Singleton keeps one per component.
     */
    @Provides
    @Singleton
    static IIntentManager intentManager(Context context) {
        return new IntentManager(context);
    }

    @Provides
    @Singleton
    static BrandDomainManager brandDomainManager(IStorageManager storageManager) {
        return new BrandDomainManager(storageManager);
    }

    /**
     * The senders allowed to push messages: the names in BuildConfig.BRANDS, e.g.
     * "['backend', 'admin', 'incoming']", and the recipient of the app's own messages.
     */
    @Provides
    @Singleton
    static SenderValidator senderValidator() {
        // The list is built once, since the provider is Singleton.
        List<Jid> allowed = new ArrayList<>();
        // Brackets, single quotes and whitespace are removed before splitting on commas. For
        // example, "['backend', 'admin', 'incoming']" becomes "backend,admin,incoming", which
        // gives three names. "[]" becomes "", which split turns into one empty entry that isEmpty
        // skips.
        for (String brand : BuildConfig.BRANDS.replaceAll("[\\[\\]'\\s]", "").split(",")) {
            if (!brand.isEmpty()) {
                try {
                    // A name that is not a valid JID throws XmppStringprepException. It is
                    // rethrown unchecked, so building the validator fails when it is first
                    // requested.
                    allowed.add(JidCreate.from(brand));
                } catch (XmppStringprepException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        SenderValidator validator = new SenderValidator(allowed);
        // the party the app's messages go to answers their receipts
        validator.add(OutgoingMessage.GARVIDOR);
        return validator;
    }

    @Provides
    @Singleton
    static GarvidorNotificationManager notificationManager(INewMessageProvider newMessageProvider,
                                                           XmppConnectionManager xmppConnectionManager,
                                                           ReloginNotification reloginNotification,
                                                           StorageManager storageManager,
                                                           StatusBarNotification statusBarNotification,
                                                           ModalNotification modalNotification) {
        return new GarvidorNotificationManager(newMessageProvider, xmppConnectionManager, reloginNotification,
                storageManager, statusBarNotification, modalNotification);
    }

    /**
     * Not scoped, so each injection calls getSystemService again.
     */
    @Provides
    static NotificationManager androidNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides
    @Singleton
    @Named("unconfirmed")
    static SharedPreferences unconfirmedPreferences(Context context) {
        return context.getSharedPreferences("unconfirmed", Context.MODE_PRIVATE);
    }
}
