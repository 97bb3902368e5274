/*
 * Shows an incoming message as a dialog drawn over other apps, which needs the SYSTEM_ALERT_WINDOW
 * permission. The caller sets the message with setMessage and then calls show. show checks the
 * permission, waits for the notification config, and on the main thread builds the icon, title and
 * text from the config and the message. Cancel only closes the dialog, while Launch broadcasts the
 * message before closing it.
 */
package com.garvidor.library.notifications;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.garvidor.library.GarvidorIntents;
import com.garvidor.library.InternalReceiver;
import com.garvidor.library.R;
import com.garvidor.library.manifest.ManifestManager;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.RichMessage;

import io.reactivex.android.schedulers.AndroidSchedulers;

import javax.inject.Inject;

import timber.log.Timber;

public class ModalNotification implements INotificationVisualizer {

  private Context context;
  private NotificationConfigManager notificationConfigManager;
  private NotificationDataProvider notificationDataProvider;
  /**
   * Set by setMessage and read only when the dialog is built. It must be set before show(), or
   * GarvidorMessage.create fails on a null message.
   */
  RichMessage message;
  private ManifestManager manifestManager;

  @Override
  public ModalNotification setMessage(final RichMessage message) {
    this.message = message;
    return this;
  }

  @Inject
  public ModalNotification(final Context context, final NotificationConfigManager notificationConfigManager, final NotificationDataProvider notificationDataProvider, final ManifestManager manifestManager) {
    this.context = context;
    this.notificationConfigManager = notificationConfigManager;
    this.notificationDataProvider = notificationDataProvider;
    this.manifestManager = manifestManager;
  }

  /**
   * Both checks must pass. The permission must be granted to the app, and on Android M and later
   * the user must also have allowed drawing over other apps in settings. Each failure is logged
   * and returns false.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean isPermissionAvailable() {
    if (!manifestManager.isPermissionGranted("android.permission.SYSTEM_ALERT_WINDOW")) {
      Timber.e("Necessary permission android.permission.SYSTEM_ALERT_WINDOW for Modal Notification is missing.");
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
      Timber.e("The user must explicitly grant android.permission.SYSTEM_ALERT_WINDOW permission to the app through a permission management screen.\nThe app requests the user's approval by sending an intent with action android.settings.action.MANAGE_OVERLAY_PERMISSION .");
      return false;
    }
    return true;
  }

  @Override
  public void show() {
    // Without the permission nothing is shown or subscribed, and the message set earlier is left
    // in place.
    if (!isPermissionAvailable())
      return;

    // Dialogs must be built and shown on the main thread, so observeOn moves the work there from
    // whatever thread the config arrives on.
    notificationConfigManager.getNotification().observeOn(AndroidSchedulers.mainThread()).subscribe((notificationConfig -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setIcon(notificationDataProvider.getIconId(notificationConfig));
      // The message field is read when the config arrives, not when show was called. A setMessage
      // call in between changes which message is displayed.
      GarvidorMessage garvidorMessage = GarvidorMessage.create(message);
      builder.setTitle(notificationDataProvider.getContentTitle(notificationConfig, garvidorMessage));
      builder.setMessage(notificationDataProvider.getContentText(notificationConfig, garvidorMessage));
      builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
      // Launch sends an explicit NOTIFICATION_CLICKED broadcast to InternalReceiver, with the
      // message as extra under "com.garvidor.library", then dismisses the dialog.
      builder.setPositiveButton(R.string.launch, (dialog, which) -> {
        Intent closeDialog = new Intent(GarvidorIntents.NOTIFICATION_CLICKED.action);
        closeDialog.setClass(context, InternalReceiver.class);
        closeDialog.putExtra("com.garvidor.library", garvidorMessage);
        context.sendBroadcast(closeDialog);
        dialog.dismiss();
      });

      AlertDialog dialog = builder.create();
      // The window type lets the dialog appear over other apps. Android O and later require
      // TYPE_APPLICATION_OVERLAY, while earlier versions use TYPE_SYSTEM_ALERT.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
      } else {
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      dialog.show();
    }));
  }
}
