/*
 * Opens the dialer with the given URI, such as tel:123, without placing the call.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DialUtil {
  /** 打开拨号界面 */
  public static void dial(Activity activity, Uri uri) {
    activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
  }
}
