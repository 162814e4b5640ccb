/*
 * Robolectric tests of the splash screen. On a first launch it creates the notification channel
 * and counts one live activity. After exactly two seconds it starts AppActivity and finishes, and
 * AppActivity loads the web app URL. The second test checks that the splash closes without
 * starting anything when it is not the task root, or when it is opened with type=enter while an
 * AppActivity exists.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.activity.AppActivity;

import core.BaseApplication;

import notification.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  @Test
  public void splashOpensAppActivityThatLoadsTheWebApp() {
    // firstLaunch is static, so each test sets it so that no state carries over from an earlier
    // test.
    WelcomeActivity.firstLaunch = true;
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
    NotificationManager nm = welcome.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel(Notifications.CHANNEL_ID));
    // At this point the counter covers only the splash.
    assertEquals(1, BaseApplication.getInstance().getActivityCount());

    // At 1900 ms nothing has started yet; the extra 100 ms crosses the 2000 ms delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertNull(shadowOf(welcome).peekNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent next = shadowOf(welcome).getNextStartedActivity();
    assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(welcome.isFinishing());
    AppActivity app = Robolectric.buildActivity(AppActivity.class, next).setup().get();
    assertEquals("http://webapp.example", shadowOf(app.webView).getLastLoadedUrl());
  }

  @Test
  public void closesWhenLaunchedAgainOrEnteredWhileTheAppRuns() {
    WelcomeActivity.firstLaunch = true;
    ActivityController<WelcomeActivity> again =
        Robolectric.buildActivity(WelcomeActivity.class, launcher());
    // Marking it as not the task root makes the splash finish in onCreate without starting
    // anything.
    shadowOf(again.get()).setIsTaskRoot(false);
    assertTrue(again.create().get().isFinishing());
    assertNull(shadowOf(again.get()).getNextStartedActivity());

    // The second case needs firstLaunch off so that the enter intent is handled as a re-entry.
    WelcomeActivity.firstLaunch = false;
    // An AppActivity is created first so that the app counts as running when the enter intent
    // arrives.
    Robolectric.buildActivity(AppActivity.class).setup();
    Intent enter = new Intent().putExtra("type", "enter");
    WelcomeActivity entered = Robolectric.buildActivity(WelcomeActivity.class, enter).create().get();
    assertTrue(entered.isFinishing());
    assertNull(shadowOf(entered).getNextStartedActivity());
  }
}
