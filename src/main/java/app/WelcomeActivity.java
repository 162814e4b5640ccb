/*
 * Launch screen that shows an empty layout, hands off to AppActivity and finishes. The
 * process-wide firstLaunch flag picks the timing: on the first launch, routing waits for onResume,
 * which posts it 2000 ms later on splashHandler; later launches and new intents route at once.
 * Routing goes through routeByIntent and handleIntent to openAppActivity, except that an "enter"
 * type intent arriving while other activities are alive makes this activity exit instead.
 */
package app;

import base.BaseLaunchActivity;

import core.BaseApplication;
import core.DebugConfig;

import util.DelayedRunner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.activity.AppActivity;

public class WelcomeActivity extends BaseLaunchActivity {

  /**
   * Static, so it outlives each instance and starts true again only in a new process; onResume
   * flips it to false before posting the delayed route.
   */
  public static boolean firstLaunch = true;
  public int launchCount = 1;
  public DelayedRunner splashHandler;
  public boolean showSplashAd = true;
  public boolean splashPending = true;
  public final int requestCode = 10100;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 设置状态栏
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    // 浅色状态栏（深色图标）
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    // 非任务栈根且由桌面图标启动时直接关闭
    if (!isTaskRoot()) {
      Intent intent = getIntent();
      String action = intent.getAction();
      if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
          && action != null
          && action.equals(Intent.ACTION_MAIN)) {
        exit();
        return;
      }
    }

    splashHandler = new DelayedRunner();

    // 显示空白页
    setContentView(new FrameLayout(this));

    // A restored instance gets an empty intent, so it carries no "type" extra and goes straight on
    // to AppActivity instead of re-handling the old launch extras.
    if (savedInstanceState != null) {
      setIntent(new Intent());
    }

    if (!firstLaunch) {
      routeByIntent();
    } else {
      onSplashReady();
    }

    DebugConfig.getInstance().isDebug();
  }

  /**
   * Clearing the bundle without calling super leaves it empty, so nothing from this screen is
   * restored after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // 清除原来的保存数据
    outState.clear();
  }

  @Override
  public void onDestroy() {
    // Drops any pending delayed route so a destroyed instance never starts AppActivity.
    if (splashHandler != null) splashHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (firstLaunch) {
      firstLaunch = false;
      Runnable pendingOnGo =
          new Runnable() {
            @Override
            public void run() {
              proceedFromSplash(WelcomeActivity.this);
            }
          };
      // showSplashAd starts true, giving the 2-second pause before proceedFromSplash routes.
      if (showSplashAd) {
        splashHandler.postDelayed(pendingOnGo, 2000L);
      } else {
        routeByIntent();
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    routeByIntent();
  }

  public final void onSplashReady() {}

  public static void proceedFromSplash(WelcomeActivity activity) {
    activity.routeByIntent();
  }

  public final void routeByIntent() {
    Intent intent = getIntent();
    if (intent != null) {
      handleIntent(intent);
      return;
    }
    if (!firstLaunch) {
      finish();
      return;
    }
    launchMainFlow();
  }

  public final void handleIntent(Intent intent) {
    boolean backgroundLaunch = false;
    if (intent != null) {
      // The count includes this activity, so more than one means another activity is already
      // alive; an "enter" intent then just closes this screen.
      backgroundLaunch = BaseApplication.getInstance().getActivityCount() > 1;
      if (intent.hasExtra("type")) {
        String type = intent.getStringExtra("type");
        if ("enter".equals(type) && backgroundLaunch) {
          exit();
          return;
        }
      }
    }
    openAppActivity(intent);
  }

  public final void launchMainFlow() {
    openAppActivity(null);
  }

  /**
   * The incoming intent is not passed on: AppActivity starts from its own plain intent, and this
   * activity finishes so it leaves the back stack.
   */
  public final void openAppActivity(Intent incoming) {
    AppActivity.start(getContext());
    finish();
  }
}
