/*
 * Keeps BaseApplication.activityCount equal to the number of activities that are created and not
 * yet destroyed, using lifecycle callbacks. register reads the static BaseApplication instance, so
 * BaseApplication.onCreate must have run first. Only the create and destroy callbacks change the
 * count; the others are empty.
 */
package startup;

import core.BaseApplication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class StartupHooks {
  /** 注册生命周期回调，维护 BaseApplication 的 Activity 计数 */
  public static void register() {
    final BaseApplication app = BaseApplication.getInstance();
    app.registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // This counts creation, not visibility, so a stopped activity stays counted until it
            // is destroyed.
            app.activityCount++;
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
            // Paired with the increment above, so a finished and destroyed activity drops out of
            // the count.
            app.activityCount--;
          }

          @Override
          public void onActivityStarted(Activity activity) {}

          @Override
          public void onActivityResumed(Activity activity) {}

          @Override
          public void onActivityPaused(Activity activity) {}

          @Override
          public void onActivityStopped(Activity activity) {}

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
  }
}
