// 替身：LogX 日志库（本仓库可用的仓库不提供该库），写到 android.util.Log。
package com.king.logx;

import com.king.logx.logger.LogFormat;

import android.util.Log;

public final class LogX {
  public static final String TAG = "LogX";

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  public static Logger format(LogFormat format) {
    return new Logger();
  }

  /** 按指定格式输出；PLAIN 即原样输出 */
  public static final class Logger {
    public void d(String msg) {
      Log.d(TAG, msg);
    }
  }
}
