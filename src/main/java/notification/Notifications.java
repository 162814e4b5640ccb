/*
 * Holds the app's notification channel id and a Builder bound to it. The channel itself is created
 * in AppSetup.init.
 */
package notification;

import android.app.Notification;
import android.content.Context;

public class Notifications {
  public static final String CHANNEL_ID = "app";

  /** 使用应用通知渠道的 Notification.Builder */
  public static class Builder extends Notification.Builder {
    public Builder(Context context) {
      super(context, CHANNEL_ID);
    }
  }
}
