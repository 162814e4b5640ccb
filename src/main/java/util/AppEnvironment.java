/*
 * Static holder for the Application; it is null until init is called.
 */
package util;

import android.app.Application;

public class AppEnvironment {
  public static Application application;

  public static void init(Application app) {
    application = app;
  }
}
