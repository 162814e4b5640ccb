/*
 * Handler bound to the main looper, so work posted to it from any thread runs on the main thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/** 主线程上的 Handler */
public class DelayedRunner extends Handler {
  public DelayedRunner() {
    super(Looper.getMainLooper());
  }
}
