/*
 * Singleton debug query that delegates to a static, replaceable DebugSwitch, so setSwitch changes
 * the answer for every caller of getInstance.
 */
package core;

public class DebugConfig {
  public static final DebugConfig instance = new DebugConfig();
  public static DebugSwitch debugSwitch;

  public static void setSwitch(DebugSwitch newSwitch) {
    debugSwitch = newSwitch;
  }

  public static DebugConfig getInstance() {
    return instance;
  }

  // 未设置开关时视为非调试
  public boolean isDebug() {
    return debugSwitch != null && debugSwitch.isDebug();
  }
}
