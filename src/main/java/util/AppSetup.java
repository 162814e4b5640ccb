/*
 * Creates the notification channel that Notifications.Builder posts to, under
 * Notifications.CHANNEL_ID.
 */
package util;

import notification.Notifications;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public class AppSetup {
  /** 创建 Notifications 使用的通知渠道 */
  public static void init(Application app) {
    NotificationChannel channel =
        new NotificationChannel(
            Notifications.CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_DEFAULT);
    // Creating a channel with an id that already exists does not add a second one, so calling this
    // again leaves a single channel.
    app.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }
}
