/*
 * Hosts the web front end in a WebView and wires the native side around it. onCreate binds the
 * views, builds a JsBridge over the WebView, installs the chrome, page and download handlers,
 * applies WebSettings, exposes the bridge to scripts as h5_android and loads the start URL. Page
 * events flow on to the bridge (prompts, load errors, page finished, activity results), and back
 * presses and new intents go to the bridge first while it reports itself active. Full-screen video
 * and file choosing keep their pending state in fields that the anonymous clients reach through
 * the static accessors at the end.
 */
package app.activity;

import base.BaseActivity;

import bridge.JsBridge;

import compat.ContextColors;

import core.DebugConfig;

import notification.Notifications;

import res.Id;
import res.Layout;
import res.Mipmap;

import util.DialUtil;
import util.TextUtil;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppActivity extends BaseActivity {
  public FrameLayout contentContainer;
  public WebView webView; // web容器
  public FrameLayout customContainer;
  /**
   * customView, customViewCallback and customViewShowing are set together in onShowCustomView and
   * cleared together in hideCustomView, so a non-null customView comes with a callback to notify.
   */
  public View customView; // webView: 自定义全屏视频视图
  public WebChromeClient.CustomViewCallback customViewCallback;
  public boolean customViewShowing = false;

  public TextView progressView;
  public TextView pageTitleView;
  public JsBridge jsBridge;

  /** 文件选择回调 */
  public ValueCallback fileCallback;

  /**
   * Cancel and success each answer the stored callback once and then drop it; null is how WebView
   * is told the choice was cancelled, and a call with nothing pending returns at the null check.
   */
  @Override
  public void onFileChooseCancelled() {
    // 无效回调的处理
    if (fileCallback == null) {
      return;
    }
    fileCallback.onReceiveValue(null);
    fileCallback = null;
  }

  /**
   * The chosen uri is wrapped in a one-element array, the shape WebView's file chooser callback
   * takes.
   */
  @Override
  public void onFileChosen(Uri uri) {
    // 无效回调的处理
    if (fileCallback == null) {
      return;
    }
    // 回调结果
    fileCallback.onReceiveValue(new Uri[] {uri});
    fileCallback = null;
  }

  // 将 data URL 的内容保存到下载目录，返回文件路径
  public String saveDataUrlToDownloads(String dataUrl) {
    // Writes the decoded payload of a data: URL into the public Downloads directory, then has the
    // media scanner index it and posts a notification that opens it. The path is returned whether
    // or not the write succeeded; on IOException or IllegalArgumentException (for example a
    // malformed Base64 payload) the failure is logged and a toast shown, and the scan and
    // notification are skipped.
    File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // The name is the current time in milliseconds plus the MIME subtype: for
    // "data:image/png;base64,AAAA" the slash is at index 10 and the text before the first ';' or
    // ',' is "data:image/png" (length 14), so substring(11, 14) gives "png" and the name is
    // <millis>.png.
    String fileName =
        System.currentTimeMillis()
            + "."
            + dataUrl.substring(dataUrl.indexOf("/") + 1, dataUrl.split("[;,]", 2)[0].length());
    File file = new File(dirPath, fileName);
    try {
      // Missing directories are created before the file; createNewFile is skipped when a file of
      // that name exists, and the FileOutputStream below then overwrites it.
      if (!dirPath.exists()) dirPath.mkdirs();
      if (!file.exists()) file.createNewFile();
      // The header up to and including the first comma decides the decoding, so
      // "data:text/plain,a%20b" yields the bytes of "a b" in the platform default charset, while a
      // ";base64," header is Base64-decoded.
      String payload = dataUrl.substring(dataUrl.indexOf(",") + 1);
      // 没有 ";base64" 的 data URL 是百分号编码的文本
      byte[] decodedBytes =
          dataUrl.substring(0, dataUrl.indexOf(",") + 1).endsWith(";base64,")
              ? Base64.decode(payload, Base64.DEFAULT)
              : Uri.decode(payload).getBytes();
      try (OutputStream os = new FileOutputStream(file)) {
        os.write(decodedBytes);
      }
      // Tell the media scanner about the new file so that it is immediately available to the
      // user.
      MediaScannerConnection.scanFile(
          this,
          new String[] {file.toString()},
          null,
          new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
              Log.i("ExternalStorage", "Scanned " + path + ":");
              Log.i("ExternalStorage", "-> uri=" + uri);
            }
          });

      // 发送下载完成通知
      String type = dataUrl.substring(dataUrl.indexOf(":") + 1, dataUrl.indexOf("/"));
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(file), type + "/*");
      PendingIntent pendingIntent =
          PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification =
          new Notifications.Builder(this)
              .setSmallIcon(Mipmap.ic_launcher)
              .setContentTitle("Download completed")
              .setContentText(fileName)
              .setContentIntent(pendingIntent)
              .build();
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      NotificationManager mNotifyMgr =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // A fixed notification id means each completed data: download replaces the previous
      // notification rather than adding another.
      mNotifyMgr.notify(85851, notification);
    } catch (IOException | IllegalArgumentException e) {
      Log.w("ExternalStorage", "Error writing " + file, e);
      showToast("Download failed");
    }
    return file.toString();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 设置状态栏
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    // 浅色状态栏（深色图标）
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    setContentView(Layout.activity_app);

    contentContainer = findViewById(Id.content_container);
    webView = findViewById(Id.wv_web);
    customContainer = findViewById(Id.custom_container);
    progressView = findViewById(Id.progress_tv);
    pageTitleView = findViewById(Id.page_title_tv);
    // The progress and URL text views keep their layout visibility unless debug is on, but
    // onProgressChanged and onPageFinished update their text either way.
    if (DebugConfig.getInstance().isDebug()) {
      progressView.setVisibility(View.VISIBLE);
      pageTitleView.setVisibility(View.VISIBLE);
    }
    // The bridge is built before the clients below, which reach it through getJsBridge, and before
    // addJavascriptInterface registers this same instance.
    jsBridge = new JsBridge(getActivity(), webView, customContainer);
    webView.setBackgroundColor(ContextColors.getColor(this, android.R.color.transparent));
    // WebView 核心配置逻辑
    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("AppActivity", "onConsoleMessage: " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
          }

          @Override
          public Bitmap getDefaultVideoPoster() {
            // A 10x10 fully transparent bitmap, so video elements without a poster image draw
            // nothing instead of WebView's default placeholder.
            final Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.TRANSPARENT);
            return bmp;
          }

          @Override
          public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // Progress arrives as 0 to 100 and is shown as plain text, e.g. "45".
            showProgress(AppActivity.this, "" + newProgress);
          }

          // 选择文件
          @Override
          public boolean onShowFileChooser(
              WebView webView,
              ValueCallback filePathCallback,
              FileChooserParams fileChooserParams) {
            // 保存回调
            setFileCallback(AppActivity.this, filePathCallback);
            // 打开选择器
            AppActivity.this.openFileChooser();
            // Returning true tells WebView the request is taken, so the stored callback must later
            // be answered through onFileChosen or onFileChooseCancelled.
            return true;
          }

          @Override
          public boolean onJsPrompt(
              WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // 只有应用自己的页面能调用桥
            boolean isConsumed =
                "webapp.example".equals(Uri.parse(url).getHost())
                    && getJsBridge(AppActivity.this)
                        .onJsPrompt(view, url, message, defaultValue, result);
            // The host check runs first and && short-circuits, so for pages on any other host, or
            // with no host such as file: URLs, the bridge is never consulted and the prompt falls
            // through to the default handling.
            if (isConsumed) {
              return isConsumed;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
          }

          @Override
          public void onPermissionRequest(PermissionRequest request) {
            super.onPermissionRequest(request);
          }

          @Override
          public void onGeolocationPermissionsShowPrompt(
              String origin, GeolocationPermissions.Callback callback) {
            // The choice goes to the callback with retain set to false, so it covers this request
            // only and the dialog can appear again for the same origin.
            new AlertDialog.Builder(AppActivity.this)
                .setMessage(origin + " wants to use your location")
                .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton("Deny", (dialog, which) -> callback.invoke(origin, false, false))
                .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
          }

          @Override
          public void onShowCustomView(View view, CustomViewCallback callback) {
            // The WebView is hidden before the duplicate check below.
            super.onShowCustomView(view, callback);
            // 隐藏WebView
            getWebView(AppActivity.this).setVisibility(View.INVISIBLE);
            // 已经显示了自定义视图
            if (getCustomView(AppActivity.this) != null) {
              // Only one full-screen view is held at a time: a second request is declined at once
              // by telling its own callback it was hidden.
              callback.onCustomViewHidden();
              return;
            }
            // 保存自定义的视图及其回调
            setCustomView(AppActivity.this, view);
            setCustomViewCallback(AppActivity.this, callback);
            // 添加自定以的视图
            getContentContainer(AppActivity.this).addView(view);
            // The view is attached to contentContainer, not the customContainer given to the
            // bridge; hideCustomView undoes these steps, and onBackPressed checks
            // customViewShowing and customView.
            getCustomView(AppActivity.this).setVisibility(View.VISIBLE);
            setCustomViewShowing(AppActivity.this, true);
          }

          @Override
          public void onHideCustomView() {
            // hideCustomView notifies the stored callback itself and returns early when no view is
            // held, so a hide after a back press has already closed the view does nothing.
            hideCustomViewFromChrome(AppActivity.this);
            super.onHideCustomView();
          }
        });

    webView.setWebViewClient(
        new WebViewClient() {

          @Override
          public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // 处理拨号链接
            String urlString = url.toString();
            // tel: links open the dialer through DialUtil and return true so the WebView does not
            // try to load them; other URLs fall to the default, which lets the WebView load them
            // itself.
            if (urlString.startsWith("tel:")) {
              DialUtil.dial(AppActivity.this.getActivity(), url);
              return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
          }

          @Override
          public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(webView, handler, error);
          }

          @Override
          public void onReceivedError(
              WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // Errors reach the bridge after the default handling; this callback fires for
            // subresource requests as well as the main frame.
            getJsBridge(AppActivity.this).onReceivedError(webView, request, error);
          }

          @Override
          public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The title view shows the finished URL, not the page title; the bridge is notified
            // after it.
            getPageTitleView(AppActivity.this).setText(url);
            // WebView 前端页面加载完成回调
            getJsBridge(AppActivity.this).onPageFinished(webView, url);
          }
        });

    webView.setDownloadListener(
        new DownloadListener() {
          @Override
          public void onDownloadStart(
              String url,
              String userAgent,
              String contentDisposition,
              String mimeType,
              long contentLength) {
            // data: URLs are decoded in-process because DownloadManager accepts only http and
            // https URIs; anything else is queued as a system download.
            if (url.startsWith("data:")) {
              AppActivity.this.saveDataUrlToDownloads(url);
            } else {
              // The request carries the WebView's cookies for the URL and its user agent, so the
              // system download goes out with the page's session; the file name is guessed from
              // the URL, Content-Disposition and MIME type and also used as the notification
              // title.
              final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
              request.setMimeType(mimeType);
              request.addRequestHeader(
                  "cookie", CookieManager.getInstance().getCookie(url)); // 设置Cookie
              request.addRequestHeader("User-Agent", userAgent); // 设置User-Agent
              request.setDescription("Downloading"); // 设置下载的描述
              final String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
              request.setTitle(filename);
              request.allowScanningByMediaScanner(); // 允许系统扫描该文件
              request.setNotificationVisibility(
                  DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
              request.setDestinationInExternalPublicDir(
                  Environment.DIRECTORY_DOWNLOADS, filename); // 设置下载路径
              DownloadManager downloadManager =
                  (DownloadManager) AppActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
              downloadManager.enqueue(request); // 将下载任务加入下载队列
              AppActivity.this.showToast("Downloading");
            }
          }
        });

    // WebSettings 配置
    WebSettings settings = webView.getSettings();
    // JavaScript must be on for page scripts to reach the h5_android interface and the prompt
    // bridge; mixed content is always allowed, so http resources load inside https pages.
    settings.setJavaScriptEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // 支持跨域请求
    settings.setAllowUniversalAccessFromFileURLs(true);
    // HTML5定位Geolocation
    settings.setGeolocationEnabled(true);
    // Text zoom is pinned at 100 so the system font size setting does not rescale page text.
    settings.setTextZoom(100);

    // Media may start playing without a user tap.
    settings.setMediaPlaybackRequiresUserGesture(false);

    // The interface becomes visible to scripts from the next page load, which loadStartUrl starts
    // right after.
    webView.addJavascriptInterface(jsBridge, "h5_android");
    loadStartUrl(getIntent());
  }

  @Override
  public void onResume() {
    super.onResume();
    // The WebView pauses and resumes with the activity, so page scripts and media follow the
    // activity lifecycle.
    webView.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    webView.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // The bridge is shut down before the WebView it wraps is destroyed.
    jsBridge.onDestroy();
    webView.destroy();
    super.onDestroy();
  }

  /**
   * Priority order: an open full-screen view closes first; otherwise an active bridge gets a
   * "back" handler call and the page decides; otherwise WebView history is popped; only when none
   * applies does the activity itself go back.
   */
  @Override
  public void onBackPressed() {
    // 全屏时取消全屏
    if (customViewShowing && customView != null) {
      hideCustomView();
      return;
    }
    if (jsBridge != null && jsBridge.isActive()) {
      jsBridge.callHandler("back", null, null);
      return;
    }
    if (webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // While the bridge is active the page stays loaded and gets a "message" event with the params
    // extra, a missing or empty extra being sent as null; otherwise the start URL is loaded again.
    if (jsBridge.isActive()) {
      String message =
          intent != null && intent.getExtras() != null ? intent.getStringExtra("params") : null;
      if (TextUtil.isEmpty(message)) {
        message = null;
      }
      jsBridge.sendEvent("message", message, null);
    } else {
      loadStartUrl(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Activity results go to the bridge after super has handled them.
    jsBridge.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The view is removed and the field cleared before the callback is notified, then the WebView is
   * shown again and the flag reset; customViewCallback is non-null here because onShowCustomView
   * sets it together with customView.
   */
  public final void hideCustomView() {
    if (customView == null) {
      return;
    }
    customView.setVisibility(View.GONE);
    contentContainer.removeView(customView);
    customView = null;
    customViewCallback.onCustomViewHidden();
    customViewCallback = null;
    webView.setVisibility(View.VISIBLE);
    customViewShowing = false;
  }

  /**
   * Reads "params" through getParam rather than from the intent argument. With no params the fixed
   * start URL loads as is; otherwise the percent-encoded value fills the %s of a params query with
   * a message field, e.g. "hi there" becomes ?params={"message":hi%20there}.
   */
  public final void loadStartUrl(Intent intent) {
    String params = getParam("params");
    String startUrl = "http://webapp.example";
    if (!TextUtil.isEmpty(params)) {
      startUrl = startUrl + TextUtil.format("?params={\"message\":%s}", Uri.encode(params));
    }
    webView.loadUrl(startUrl);
  }

  public final void updateProgressText(String text) {
    progressView.setText(text);
  }

  /**
   * Starts the activity with a plain explicit intent, with no extras or flags; WelcomeActivity
   * calls this after routing.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, AppActivity.class);
    context.startActivity(intent);
  }

  /**
   * The static accessors below let the anonymous clients in onCreate read and write this
   * activity's fields; each setter returns the value it stored.
   */
  public static JsBridge getJsBridge(AppActivity activity) {
    return activity.jsBridge;
  }

  public static void showProgress(AppActivity activity, String message) {
    activity.updateProgressText(message);
  }

  public static ValueCallback setFileCallback(
      AppActivity activity, ValueCallback newValue) {
    return activity.fileCallback = newValue;
  }

  public static WebView getWebView(AppActivity activity) {
    return activity.webView;
  }

  public static View getCustomView(AppActivity activity) {
    return activity.customView;
  }

  public static View setCustomView(AppActivity activity, View newValue) {
    return activity.customView = newValue;
  }

  public static WebChromeClient.CustomViewCallback setCustomViewCallback(
      AppActivity activity, WebChromeClient.CustomViewCallback newValue) {
    return activity.customViewCallback = newValue;
  }

  public static FrameLayout getContentContainer(AppActivity activity) {
    return activity.contentContainer;
  }

  public static boolean setCustomViewShowing(AppActivity activity, boolean newValue) {
    return activity.customViewShowing = newValue;
  }

  public static void hideCustomViewFromChrome(AppActivity activity) {
    activity.hideCustomView();
  }

  public static TextView getPageTitleView(AppActivity activity) {
    return activity.pageTitleView;
  }
}
