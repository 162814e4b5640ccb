/*
 * Application subclass that publishes itself as a static singleton in onCreate and holds an
 * activity counter that StartupHooks updates.
 */
package core;

import android.app.Application;

public class BaseApplication extends Application {
  public static BaseApplication instance;
  /** 已创建且未销毁的 Activity 数量 */
  public int activityCount = 0;

  public static BaseApplication getInstance() {
    return instance;
  }

  public int getActivityCount() {
    return activityCount;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // getInstance returns null until this line runs.
    instance = this;
  }
}
