package util;

import android.app.Application;

/**
 * Static holder for the Application; it is null until init is called.
 */
public class AppState {
  public static Application application;

  public static void init(Application app) {
    application = app;
  }
}
