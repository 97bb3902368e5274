package com.garvidor.library;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.Notification;

import java.util.List;

/**
 * Public API of the library: setup, start and stop, notification switches, message access and file
 * sending.
 */
public interface IGarvidor {

  /**
   * Takes the app key and sender id directly, in place of the deprecated setters below.
   */
  void init(@NonNull Context appContext, @NonNull String appKey, @NonNull String senderId, @NonNull Callback<Boolean> callback);

  @Deprecated
  IGarvidor setSenderId(@NonNull String senderId);

  @Deprecated
  Garvidor setAppKey(@NonNull String appKey);

  IGarvidor setUser(@NonNull String user, @NonNull String password);

  IGarvidor setPush(@NonNull Notification notification);

  void start();

  void stop(Callback<Boolean> callback);

  boolean isConnecting();

  /**
   *
   * @return  Whether push notifications can be show or not, depending on app's notification
   *          permissions and user's interaction (can be enabled by default on first instantiation)
   */
  boolean isNotificationsEnabled();

  /**
   *
   *  @return  Whether push notifications are resumed or not (Top activity is registered for
   *  notifications and garvidor is running), this can be true only when push notifications can be
   *  show {@link #isNotificationsEnabled()}, see {@link #pauseNotifications()}
   */
  boolean isNotificationsResumed();

  /**
   *
   * @return  Whether push notifications have been enabled (this function just decides if
   *  notification is to be sent but doesn't take permission into account)
   */
  boolean isStatusBarNotificationEnabled();

  /**
   * Enable/disable push notifications: this function just decides if {@link #resumeNotifications()} should or not proceed,
   * by setting user's preference, despite notification permissions could be denied
   */
  void enableNotifications();
  void disableNotifications();
  /**
   * Proceeds only when notifications were enabled via enableNotifications(). pauseNotifications()
   * makes isNotificationsResumed() return false.
   */
  void resumeNotifications();
  void pauseNotifications();

  void enableStatusBarNotification();
  void disableStatusBarNotification();

  boolean isModalNotificationEnabled();
  void enableModalNotification();
  void disableModalNotification();
  void enableSound();
  void disableSound();
  void setSoundEnabled(boolean enabled);
  void enableVibration();
  void disableVibration();
  void setVibrationEnabled(boolean enabled);

  void getMessagesAsList(@NonNull Callback<List<GarvidorMessage>> callback);

  /**
   * The Uri overload carries no storage-permission annotation, unlike the path overload below.
   */
  void sendFile(Uri uri, String destination, Callback<Boolean> callback);

  /**
   * Sends a file
   */
  @RequiresPermission(value = "android.permission.READ_EXTERNAL_STORAGE")
  void sendFile(String path, String destination, Callback<Boolean> callback);

  void notifyMessageOpened(String messageUUID);

  boolean isStarted();

  boolean isRunning();

  void clean();

}
