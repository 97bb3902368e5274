package com.garvidor.library.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvidor.library.R;
import com.garvidor.library.interfaces.INewMessageListener;
import com.garvidor.library.interfaces.INewMessageProvider;
import com.garvidor.library.messages.RichMessage;
import com.garvidor.library.storage.StorageManager;
import com.garvidor.library.xmpp.XmppConnectionManager;

import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Routes each new message to modal and status bar notifications, and shows the relogin
 * notification. Everything is gated by three persisted switches and an in-memory resumed flag.
 */
public class GarvidorNotificationManager implements INewMessageListener, IReloginNeeded {

  public static final String CHANNEL_ID_STATUS = "GARVIDOR_STATUS";
  public static final int NOTIFICATION_ID_FOREGROUND = 3673463;
  /**
   * Storage keys for the three switches. Renaming them loses every saved setting.
   */
  private static final String KEY_NOTIFICATION_ENABLE = "push_show";
  private static final String KEY_NOTIFICATION_STATUSBAR_ENABLE = "STATUSBAR";
  private static final String KEY_NOTIFICATION_MODAL_ENABLE = "MODAL";
  private ReloginNotification reloginNotification;


  private boolean isEnabled;
  private final StatusBarNotification statusBarNotification;
  private final ModalNotification modalNotification;
  private boolean isResumed;
  private final StorageManager storageManager;
  private boolean isStatusBarNotificationEnabled;
  private boolean isModalNotificationEnabled;

  public GarvidorNotificationManager(INewMessageProvider newMessageProvider,
                                     final XmppConnectionManager xmppConnectionManager, final ReloginNotification reloginNotification, final StorageManager storageManager,
                                     final StatusBarNotification statusBarNotification, final ModalNotification modalNotification) {
    this.reloginNotification = reloginNotification;
    this.storageManager = storageManager;
    this.statusBarNotification = statusBarNotification;
    this.modalNotification = modalNotification;
    // Starts resumed, so notifications show until pause() is called.
    this.isResumed = true;
    // These reads block the constructing thread until storage answers. When nothing is stored the
    // defaults are: enabled true, status bar true, modal false.
    this.isEnabled = storageManager.get(KEY_NOTIFICATION_ENABLE, Boolean.class).blockingGet(true);
    this.isStatusBarNotificationEnabled = storageManager.get(KEY_NOTIFICATION_STATUSBAR_ENABLE, Boolean.class).blockingGet(true);
    this.isModalNotificationEnabled = storageManager.get(KEY_NOTIFICATION_MODAL_ENABLE, Boolean.class).blockingGet(false);
    // Registration comes last, after every field is set, so callbacks never see the switches
    // unset.
    newMessageProvider.registerNewMessageListener(this);
    xmppConnectionManager.setNotificationManager(this);
  }

  @Override
  public void onReceived(final RichMessage richMessage) {
    // Both kinds can show for one message, with the modal first. Nothing shows while paused or
    // disabled.
    if (isEnabled && isResumed) {
      if (isModalNotificationEnabled) {
        modalNotification.setMessage(richMessage);
        modalNotification.show();
      }
      if (isStatusBarNotificationEnabled) {
        statusBarNotification.setMessage(richMessage);
        statusBarNotification.show();
      }
    }
  }

  @Override
  public void relogin() {
    // Relogin follows the status bar switch. The modal switch has no effect here.
    if (isEnabled && isResumed && isStatusBarNotificationEnabled) {
      reloginNotification.show();
    }
  }

  public void resume() {
    isResumed = true;
  }

  public void pause() {
    isResumed = false;
  }

  public boolean isResumed() {
    return isResumed;
  }

  public void enable() {
    setNotificationEnabled(true);
  }

  public void disable() {
    setNotificationEnabled(false);
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * Memory is updated at once and the value is persisted asynchronously on io. A failed write is
   * only logged, so the stored value can lag the in-memory one until the next start. Setting the
   * current value writes nothing.
   */
  private void setNotificationEnabled(boolean enabled) {
    if (isEnabled != enabled) {
      isEnabled = enabled;
      storageManager.put(KEY_NOTIFICATION_ENABLE, enabled).subscribeOn(Schedulers.io()).subscribe((e) -> {
            if (!e) {
              Timber.w("Can't persist notification enable to " + enabled);
            }
          }, error -> Timber.e(error, "Can't persist notification enable to " + enabled + ", error: " + error.getMessage())
      );
    }
  }

  public void enableStatusBarNotification() {
    setStatusBarNotificationEnabled(true);
  }

  public void disableStatusBarNotification() {
    setStatusBarNotificationEnabled(false);
  }

  /**
   * Same rules as setNotificationEnabled: immediate in-memory change, asynchronous write, failures
   * only logged.
   */
  private void setStatusBarNotificationEnabled(boolean statusBarNotificationEnabled) {
    if (this.isStatusBarNotificationEnabled != statusBarNotificationEnabled) {
      this.isStatusBarNotificationEnabled = statusBarNotificationEnabled;
      storageManager.put(KEY_NOTIFICATION_STATUSBAR_ENABLE, statusBarNotificationEnabled)
          .subscribeOn(Schedulers.io()).subscribe((e) -> {
            if (!e) {
              Timber.w("Can't persist status bar enable to " + statusBarNotificationEnabled);
            }
          }, error -> Timber.e(error, "Can't persist status bar enable to "
              + statusBarNotificationEnabled + ", error: " + error.getMessage())
      );
    }

  }

  public boolean isStatusBarNotificationEnabled() {
    return this.isStatusBarNotificationEnabled;
  }

  public void enableModalNotification() {
    setModalNotificationEnabled(true);
  }

  public void disableModalNotification() {
    setModalNotificationEnabled(false);
  }

  /**
   * Same rules as setNotificationEnabled: immediate in-memory change, asynchronous write, failures
   * only logged.
   */
  private void setModalNotificationEnabled(boolean modalNotificationEnabled) {
    if (this.isModalNotificationEnabled != modalNotificationEnabled) {
      this.isModalNotificationEnabled = modalNotificationEnabled;
      storageManager.put(KEY_NOTIFICATION_MODAL_ENABLE, modalNotificationEnabled)
          .subscribeOn(Schedulers.io()).subscribe((e) -> {
            if (!e) {
              Timber.w("Can't persist modal enable to " + modalNotificationEnabled);
            }
          }, error -> Timber.e(error, "Can't persist modal enable to "
              + modalNotificationEnabled + ", error: " + error.getMessage())
      );
    }

  }

  public boolean isModalNotificationEnabled() {
    return this.isModalNotificationEnabled;
  }

  /**
   * Creates the {@link android.app.NotificationChannel} for the push service status
   * on Android api 26 and above. On older versions it does nothing.
   *
   * @param context Any valid context
   */
  public static void createOrUpdateGarvidorSystemNotificationChannel(@NonNull Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;//Do nothing on older implementations
    }
    createOrUpdateNotificationChannel(context,
        CHANNEL_ID_STATUS,
        context.getString(R.string.garvidor_notification_channel_name_push_service_status),
        NotificationManager.IMPORTANCE_LOW
    );
  }

  /**
   * Creates or update a notification channel with the given parameters. If a channel is provided no changes
   * will be applied to {@code importance}
   *
   * @param context                 Any valid context
   * @param notificationChannelId   The id of the Notification Channel to be created (can be the same used to create the notification)
   * @param notificationChannelName The name of the Notification Channel
   * @param importance              The importance of the channel (Must be any of: {@link NotificationManager#IMPORTANCE_HIGH},
   *                                {@link NotificationManager#IMPORTANCE_DEFAULT}, {@link NotificationManager#IMPORTANCE_LOW},
   *                                {@link NotificationManager#IMPORTANCE_MIN}, {@link NotificationManager#IMPORTANCE_NONE},
   *                                {@link NotificationManager#IMPORTANCE_UNSPECIFIED}). If updating an existing value it is not taken into account
   */
  public static void createOrUpdateNotificationChannel(@NonNull Context context,
                                                       @NonNull String notificationChannelId,
                                                       @NonNull String notificationChannelName,
                                                       @Nullable Integer importance) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Returns silently when no notification service is available.
    if (notificationManager == null) {
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;//Do nothing on older implementations
    }
    // A null importance is treated as IMPORTANCE_MAX.
    if (importance == null) {
      importance = NotificationManager.IMPORTANCE_MAX;
    }
    //Create or update the channel in the manager
    NotificationChannel channel = notificationManager.getNotificationChannel(notificationChannelId);
    boolean update = channel == null;//if it's null it needs to be created regardless of anything else
    update |= channel != null && !notificationChannelName.contentEquals(channel.getName());//if it's not null it needs an update if names are different
    update |= channel != null && !importance.equals(channel.getImportance());//or if importance is different
    // An existing channel object is reused, so only its name is set. A differing importance
    // triggers re-registration, but the channel keeps its old importance.
    if (update) {
      //If the channel is null it prepares a channel with the desired values, else it uses existing object
      // Whatever channel we had previously, we must update the name since resources change depending on app language
      channel = channel == null ? new NotificationChannel(notificationChannelId, notificationChannelName, importance) : channel;
      channel.setName(notificationChannelName);
      // Calling this with an existing id updates that channel rather than adding a second one.
      notificationManager.createNotificationChannel(channel);
    }

  }

}
