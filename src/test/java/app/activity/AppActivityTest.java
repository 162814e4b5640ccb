/*
 * Robolectric tests of AppActivity. They drive the WebChromeClient and WebViewClient that the
 * activity installs on its WebView, instead of loading real pages. They check how intent params
 * shape the start URL or become bridge events, the order in which back presses are handled, how
 * file chooser results and download URLs are processed, and which JavaScript prompts the bridge
 * consumes. Each test starts a fresh activity in setUp.
 */
package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import notification.Notifications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
  /**
   * These fields are captured again by start, so a test that restarts works with the new
   * activity's clients.
   */
  ActivityController<AppActivity> controller;
  AppActivity activity;
  ShadowWebView web;
  WebChromeClient chrome;
  WebViewClient client;

  @Before
  public void setUp() {
    start(new Intent());
  }

  void start(Intent intent) {
    controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
    activity = controller.get();
    web = shadowOf(activity.webView);
    chrome = web.getWebChromeClient();
    client = web.getWebViewClient();
  }

  /**
   * Builds a WebResourceRequest through a dynamic proxy. getUrl returns the given URL and every
   * other method returns true, so isForMainFrame reports a main-frame request.
   */
  static WebResourceRequest request(String url) {
    return (WebResourceRequest)
        Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
  }

  /**
   * Imitates a page load: an optional main-frame error followed by onPageFinished. This is what
   * decides whether JsBridge counts as active.
   */
  void loadPage(boolean mainFrameError) {
    if (mainFrameError) {
      client.onReceivedError(
          activity.webView,
          request("http://webapp.example"),
          new WebResourceError() {
            public int getErrorCode() {
              return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
              return "offline";
            }
          });
    }
    client.onPageFinished(activity.webView, "http://webapp.example");
  }

  @Test
  public void paramsGoIntoTheStartUrl() {
    start(new Intent().putExtra("params", "abc"));
    // The params extra is wrapped as a message field without quotes, so abc appears bare in the
    // query.
    assertEquals("http://webapp.example?params={\"message\":abc}", web.getLastLoadedUrl());
  }

  @Test
  public void newIntentIsAnEventWhileTheBridgeIsActiveElseAReload() {
    // A clean load makes the bridge active, so the new intent becomes a message event instead of a
    // reload.
    loadPage(false);
    controller.newIntent(new Intent().putExtra("params", "hi"));
    assertEquals(
        "window.dispatchEvent(new CustomEvent(\"message\", {detail: \"hi\"}))",
        web.getLastEvaluatedJavascript());

    // After a failed main-frame load the bridge is inactive, so the new params reload the start
    // URL.
    loadPage(true);
    controller.newIntent(new Intent().putExtra("params", "again"));
    assertEquals("http://webapp.example?params={\"message\":again}", web.getLastLoadedUrl());
  }

  @Test
  public void backLeavesFullScreenThenAsksThePageThenGoesBackThenFinishes() {
    // An array element lets the lambda record that the hide callback ran.
    boolean[] hidden = {false};
    chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
    loadPage(false);
    // The first press only leaves full screen; the page is not asked yet.
    activity.onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, activity.webView.getVisibility());
    assertNull(web.getLastEvaluatedJavascript());

    // With the bridge active, the second press goes to the page's back handler with a null
    // argument.
    activity.onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("window.h5Handlers[\"back\"](null)"));

    // An inactive bridge makes the press fall through to the WebView history.
    loadPage(true);
    web.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    web.setCanGoBack(false);
    // With no history left, the press finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void chosenFileOrNullReachesThePage() {
    // Starts with a marker value, so a null delivered on cancel can be told apart from no delivery
    // at all.
    Object[] got = {"none"};
    chrome.onShowFileChooser(activity.webView, value -> got[0] = value, null);
    // The chooser wraps the GET_CONTENT intent in EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    Uri uri = Uri.parse("content://docs/1");
    // The chosen URI reaches the page as a one-element array.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    assertArrayEquals(new Uri[] {uri}, (Uri[]) got[0]);

    chrome.onShowFileChooser(activity.webView, value -> got[0] = value, null);
    // Reuses the earlier chooser Intent; a cancel delivers null to the page.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
  }

  @Test
  public void dataUrlIsSavedToDownloadsAndNotified() throws Exception {
    // The base64 payload must be written to the file as raw bytes, which the assertion below
    // compares.
    web.getDownloadListener()
        .onDownloadStart("data:text/plain;base64,SGVsbG8=", "UA", null, "text/plain", 5);
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    assertEquals("Hello", new String(Files.readAllBytes(files[0].toPath())));
    // The saved file must also be handed to the media scanner.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].toString()));
    // The completion notification uses the app channel and names the saved file.
    Notification n =
        shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals(Notifications.CHANNEL_ID, n.getChannelId());
    assertEquals("Download completed", shadowOf(n).getContentTitle());
    assertEquals(files[0].getName(), shadowOf(n).getContentText());
  }

  @Test
  public void plainDataUrlIsSavedDecoded() throws Exception {
    // Without base64 the payload is percent-decoded, so a%2Cb becomes a,b; the extension follows
    // the text/csv type.
    web.getDownloadListener().onDownloadStart("data:text/csv,a%2Cb", "UA", null, "text/csv", 3);
    File[] files =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
    assertTrue(files[0].getName().endsWith(".csv"));
    assertEquals("a,b", new String(Files.readAllBytes(files[0].toPath())));
  }

  @Test
  public void dataUrlThatCannotBeDecodedOrWrittenShowsDownloadFailed() {
    // A single-character base64 payload cannot be decoded, so a failure toast appears.
    web.getDownloadListener().onDownloadStart("data:a/b;base64,A", "UA", null, "a/b", 1);
    assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    // a file name longer than the file system allows
    String url = "data:text/" + "x".repeat(300) + ";base64,SGVsbG8=";
    web.getDownloadListener().onDownloadStart(url, "UA", null, "text/plain", 5);
    // A total of two toasts shows that the write failure was reported too, not only the decode
    // failure.
    assertEquals(2, ShadowToast.shownToastCount());
  }

  @Test
  public void httpUrlIsEnqueued() {
    // A non-data URL goes to DownloadManager, and a toast confirms that the download started.
    web.getDownloadListener()
        .onDownloadStart("http://webapp.example/a.pdf", "UA", null, "application/pdf", 5);
    assertEquals(
        1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void telLinkOpensTheDialer() {
    // A return of true means the WebView does not load the tel: URL itself.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals(Uri.parse("tel:123"), dial.getData());
  }

  @Test
  public void fullScreenViewReplacesTheWebViewAndGeolocationIsGranted() {
    View video = new View(activity);
    boolean[] hidden = {false};
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    // The full-screen view goes into contentContainer, and the WebView stays in the layout but
    // becomes invisible.
    assertEquals(activity.contentContainer, video.getParent());
    assertEquals(View.INVISIBLE, activity.webView.getVisibility());
    // Hiding removes the view, runs the callback and shows the WebView again.
    chrome.onHideCustomView();
    assertNull(video.getParent());
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, activity.webView.getVisibility());

    boolean[] granted = {false};
    // Geolocation is granted only after the dialog's positive button is clicked.
    chrome.onGeolocationPermissionsShowPrompt("http://webapp.example", (o, allow, r) -> granted[0] = allow);
    assertFalse(granted[0]);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling lets any work posted by the click run before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(granted[0]);
  }

  @Test
  public void progressAndTitleAreWrittenButHidden() {
    // Both values are written to their views even though the views stay GONE.
    chrome.onProgressChanged(activity.webView, 42);
    loadPage(false);
    TextView progress = activity.findViewById(res.Id.progress_tv);
    TextView title = activity.findViewById(res.Id.page_title_tv);
    assertEquals("42", progress.getText().toString());
    assertEquals("http://webapp.example", title.getText().toString());
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals(View.GONE, title.getVisibility());
  }

  @Test
  public void onlyBridgePromptsFromTheWebAppAreConsumed() {
    // A single result object is shared by all three calls; the no-op listener only satisfies the
    // constructor.
    JsPromptResult result = new JsPromptResult(r -> {});
    String page = "http://webapp.example/";
    // Prompts without the bridge prefix are left to the WebView.
    assertFalse(chrome.onJsPrompt(activity.webView, page, "name?", "", result));
    String other = "http://other.example/";
    // The bridge prefix from another origin is refused too, so the page URL is checked on top of
    // the prefix.
    assertFalse(chrome.onJsPrompt(activity.webView, other, "h5_android:scan", "", result));
    // An unknown bridge name from the web app is still consumed and confirmed.
    assertTrue(chrome.onJsPrompt(activity.webView, page, "h5_android:other", "", result));
    // getResult reports that the shared prompt was confirmed.
    assertTrue(result.getResult());
  }
}
