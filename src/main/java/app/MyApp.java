/*
 * Keeps the application context in a static field for getAppContext, then initializes the setup,
 * environment and state helpers in turn, installs a debug switch that always reports false,
 * registers the startup hooks and prepares the QR decoder.
 */
package app;

import core.BaseApplication;
import core.DebugConfig;
import core.DebugSwitch;

import qrcode.QrDecoder;

import startup.StartupHooks;

import util.AppEnvironment;
import util.AppSetup;
import util.AppState;

import android.content.Context;

public class MyApp extends BaseApplication {
  public static Context appContext;

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    appContext = getApplicationContext();
    AppSetup.init(this);
    AppEnvironment.init(this);
    AppState.init(this);
    DebugConfig.setSwitch(
        new DebugSwitch() {
          @Override
          public boolean isDebug() {
            return false;
          }
        });
    StartupHooks.register();
    QrDecoder.init(this);
  }
}
