/*
 * Connects a WebView page to the app. Prompts that carry the bridge prefix are consumed, and the
 * name "scan" starts the QR scanner. A successful scan is sent back to the page as a "scan" window
 * event. The host must forward its WebViewClient error and page-finished callbacks and its
 * activity results here. active records whether the last main-frame load finished without error.
 */
package bridge;

import scan.ScanExtras;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.activity.WeChatQRCodeActivity;

import org.json.JSONObject;

/**
 * 页面 -> 应用：prompt("h5_android:" + name, data)；
 * 应用 -> 页面：callHandler 调用页面在 window.h5Handlers 注册的函数，sendEvent 在 window 上派发事件。
 */
public class JsBridge {
  public static final String PREFIX = "h5_android:";
  public static final int REQUEST_SCAN = 20400;

  public final Activity activity;
  public final WebView webView;
  public final FrameLayout container;
  public boolean active = false;
  /**
   * Set by a main-frame error and reset by the next onPageFinished, so that a failed load leaves
   * the bridge inactive.
   */
  public boolean mainFrameError = false;

  public JsBridge(Activity activity, WebView webView, FrameLayout container) {
    this.activity = activity;
    this.webView = webView;
    this.container = container;
  }

  public boolean isActive() {
    return active;
  }

  public boolean onJsPrompt(
      WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    // Returning false lets the WebView handle ordinary prompts itself.
    if (message == null || !message.startsWith(PREFIX)) {
      return false;
    }
    // Unknown names are still consumed. For example, "h5_android:other" gives the name "other":
    // nothing starts, but the prompt is still confirmed.
    String name = message.substring(PREFIX.length());
    if ("scan".equals(name)) {
      activity.startActivityForResult(
          new Intent(activity, WeChatQRCodeActivity.class), REQUEST_SCAN);
    }
    // Completes the page's pending prompt call with an empty string.
    result.confirm("");
    return true;
  }

  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Subresource failures are ignored, because only the main document decides whether the page
    // counts as loaded.
    if (request.isForMainFrame()) {
      mainFrameError = true;
      active = false;
    }
  }

  public void onPageFinished(WebView view, String url) {
    // The flag is reset after use, so one failed load does not mark later successful loads as
    // failed.
    active = !mainFrameError;
    mainFrameError = false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful scan with data is forwarded; a cancelled scan sends nothing.
    if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
      sendEvent("scan", data.getStringExtra(ScanExtras.SCAN_RESULT), null);
    }
  }

  public void callHandler(String name, String data, ValueCallback<String> callback) {
    // The guard makes a page without h5Handlers, or without this handler, evaluate to a falsy
    // value instead of throwing. For example, name "back" with null data calls
    // window.h5Handlers["back"](null).
    String handler = "window.h5Handlers[" + quote(name) + "]";
    webView.evaluateJavascript(
        "window.h5Handlers && " + handler + " && " + handler + "(" + quote(data) + ")", callback);
  }

  public void sendEvent(String name, String data, ValueCallback<String> callback) {
    webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent(" + quote(name) + ", {detail: " + quote(data) + "}))",
        callback);
  }

  public static String quote(String data) {
    // JSONObject.quote produces a quoted, escaped JavaScript string literal, and null becomes the
    // bare literal null.
    return data == null ? "null" : JSONObject.quote(data);
  }

  public void onDestroy() {
    active = false;
  }
}
