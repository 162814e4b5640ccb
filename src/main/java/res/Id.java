/*
 * Re-exports view ids from the generated R class. For example, BaseScanActivity looks up
 * viewfinder_view and preview_view through these names, and the tests look up wv_web.
 */
package res;

public final class Id {
  public static final int content_container = R.id.content_container;
  public static final int wv_web = R.id.wv_web;
  public static final int custom_container = R.id.custom_container;
  public static final int progress_tv = R.id.progress_tv;
  public static final int page_title_tv = R.id.page_title_tv;
  public static final int preview_view = R.id.preview_view;
  public static final int iv_preview = R.id.iv_preview;
  public static final int viewfinder_view = R.id.viewfinder_view;
  public static final int iv_close = R.id.iv_close;
  public static final int iv_photo = R.id.iv_photo;
}
