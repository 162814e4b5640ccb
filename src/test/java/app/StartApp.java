/*
 * Robolectric harness that launches WelcomeActivity the way the launcher does and lets two seconds
 * of main-looper time pass. It then builds whichever activity the splash started and prints that
 * activity's class, the last URL its WebView loaded, and whether the splash is finishing.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** Starts the app from the launcher and prints what is in front after the splash; no test. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    // Advancing the main looper lets the splash's delayed start fire.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
    Class<? extends Activity> type =
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
    Activity front = Robolectric.buildActivity(type, next).setup().get();
    // The front activity's layout is expected to contain wv_web; otherwise web is null.
    WebView web = front.findViewById(res.Id.wv_web);
    System.out.println("In front: " + type.getName());
    System.out.println("Loaded: " + Shadows.shadowOf(web).getLastLoadedUrl());
    System.out.println("Splash finished: " + welcome.isFinishing());
  }
}
