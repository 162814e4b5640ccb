/*
 * Back-press handler whose enabled flag can be changed at any time and is checked on each press.
 */
package navigation;

/** 返回键回调，启用时由 BaseActivity.onBackPressed 调用 */
public abstract class BackCallback {
  public boolean enabled;

  public BackCallback(boolean enabled) {
    this.enabled = enabled;
  }

  public abstract void handleOnBackPressed();
}
