/*
 * Launch-screen base activity whose exit only finishes the current activity.
 */
package base;

public class BaseLaunchActivity extends BaseActivity {
  public void exit() {
    finish();
  }
}
