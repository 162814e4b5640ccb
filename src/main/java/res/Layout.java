/*
 * Re-exports layout resource ids from the generated R class.
 */
package res;

public final class Layout {
  public static final int activity_app = R.layout.activity_app;
  public static final int activity_wechat_qrcode = R.layout.activity_wechat_qrcode;
}
