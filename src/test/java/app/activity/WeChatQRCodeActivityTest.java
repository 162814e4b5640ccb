/*
 * Robolectric tests that drive WeChatQRCodeActivity with QR images drawn by OpenCV. setUp grants
 * the camera permission, registers a back camera and builds the activity. push hands an image to
 * the shadow camera as a preview frame and then waits until the scanner is idle. The tests then
 * check the result intent, the viewfinder's result points, the back, close and tap handling, and
 * the image picker flow, including a scan that starts from AppActivity's web page prompt.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;

import scan.ScanExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeEncoder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WeChatQRCodeActivityTest {
  WeChatQRCodeActivity activity;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Camera.CameraInfo back = new Camera.CameraInfo();
    // An orientation of 90 is why push rotates each image. The asserted points are in upright
    // image coordinates, so the activity has to undo this rotation.
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    // setup() runs create, start and resume with the permission granted, so the scanner opens the
    // camera that push feeds.
    activity = Robolectric.buildActivity(WeChatQRCodeActivity.class).setup().get();
  }

  /** An upright 480x640 grey image with each code, 150 px wide, centred at x = 115 + 250 * i, y = 320. */
  static Mat image(String... texts) {
    // Mat takes rows before columns, so the image is 480 px wide and 640 px tall, filled white
    // (255).
    Mat img = new Mat(640, 480, CvType.CV_8UC1, new Scalar(255));
    for (int i = 0; i < texts.length; i++) {
      Mat code = new Mat();
      QRCodeEncoder.create().encode(texts[i], code);
      // Nearest-neighbour scaling keeps the small encoder output's modules hard-edged, with no
      // grey blur.
      Imgproc.resize(code, code, new Size(150, 150), 0, 0, Imgproc.INTER_NEAREST);
      // The square spans x = 40 + 250i to 190 + 250i and y = 245 to 395, so its centre is (115 +
      // 250i, 320); for i = 1 that is (365, 320). A third code would start at x = 540, past the
      // 480 px width, and submat would fail, so at most two texts fit.
      code.copyTo(img.submat(new Rect(40 + 250 * i, 245, 150, 150)));
    }
    return img;
  }

  void push(String... texts) {
    // the back camera's frame is the upright image turned a quarter counterclockwise
    Mat frame = new Mat();
    Core.rotate(image(texts), frame, Core.ROTATE_90_COUNTERCLOCKWISE);
    // The NV21 size is 640 * 480 * 3 / 2 = 460800 bytes. The single-channel 640x480 frame fills
    // only the first 307200 bytes, the Y plane, and the chroma part stays zero.
    byte[] nv21 = new byte[640 * 480 * 3 / 2];
    frame.get(0, 0, nv21);
    // The shadow passes the bytes to the preview callback the scanner registered, so the camera
    // must be open.
    shadowOf(activity.getScanner().camera).invokePreviewCallback(nv21);
    // Waiting for busy to clear lets the assertions that follow see how the frame was handled.
    await(() -> !activity.getScanner().busy);
  }

  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // Each poll first runs the work posted to the main looper, so results posted there count
      // before the condition is checked. Polls are 5 ms apart, for up to 10 s.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      LockSupport.parkNanos(5_000_000);
    }
    fail("timed out");
  }

  static String result(Activity activity) {
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent().getStringExtra(ScanExtras.SCAN_RESULT);
  }

  @Test
  public void asksForTheCameraInsteadOfOpeningItWhenNotGranted() {
    // setUp's activity was built with the permission granted, so a new one is built after it is
    // denied.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    activity = Robolectric.buildActivity(WeChatQRCodeActivity.class).setup().get();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.CAMERA, asked[0]);
    assertNull(activity.getScanner().camera);
  }

  @Test
  public void pageScanCallReturnsOneCameraCodeToThePage() {
    AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
    // The prompt text "h5_android:scan" must be consumed (true) and must start the scanner for a
    // result.
    assertTrue(
        shadowOf(app.webView)
            .getWebChromeClient()
            .onJsPrompt(
                app.webView, "http://webapp.example/", "h5_android:scan", "", new JsPromptResult(r -> {})));
    ShadowActivity.IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
    // Building from the started intent carries over whatever extras AppActivity put on it.
    activity = Robolectric.buildActivity(WeChatQRCodeActivity.class, scan.intent).setup().get();
    push("say \"hi\"");
    assertEquals("say \"hi\"", result(activity));

    shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
    // The scanned text reaches the page as a quoted, escaped string in the event detail.
    assertEquals(
        "window.dispatchEvent(new CustomEvent(\"scan\", {detail: \"say \\\"hi\\\"\"}))",
        shadowOf(app.webView).getLastEvaluatedJavascript());
  }

  @Test
  public void twoCodesShowPointsThatBackClearsAndATapReturns() {
    push("left", "right");
    assertFalse(activity.getScanner().analyzing);
    assertEquals(View.GONE, activity.pickButton.getVisibility());
    List<Point> points = activity.viewfinderView.resultPoints;
    assertEquals(2, points.size());
    int w = activity.viewfinderView.getWidth();
    int h = activity.viewfinderView.getHeight();
    // The order of the points is not assumed; they are told apart by x. With w = 1080 the left
    // centre is expected at 115 * 1080 / 480 = 258, within 3 px.
    Point left = points.get(0).x < points.get(1).x ? points.get(0) : points.get(1);
    Point right = points.get(0).x < points.get(1).x ? points.get(1) : points.get(0);
    assertEquals(115 * w / 480, left.x, 3);
    assertEquals(365 * w / 480, right.x, 3);
    assertEquals(320 * h / 640, right.y, 3);

    // While points are shown, back clears them and resumes analysis instead of finishing.
    activity.onBackPressed();
    assertFalse(activity.viewfinderView.isShowPoints());
    assertTrue(activity.getScanner().analyzing);
    assertEquals(View.VISIBLE, activity.pickButton.getVisibility());
    assertFalse(activity.isFinishing());

    push("left", "right");
    // The second scan gives a new list, so the right point is looked up at its earlier index; the
    // code order is expected to repeat.
    right = activity.viewfinderView.resultPoints.get(points.indexOf(right));
    // A tap 5 px off the point still falls inside the touch radius. Only ACTION_UP selects a
    // point.
    activity.viewfinderView.dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right.x + 5, right.y - 5, 0));
    assertEquals("right", result(activity));
  }

  @Test
  public void frameWithoutACodeKeepsScanningAndCloseFinishes() {
    // No texts gives a blank white frame with no code.
    push();
    assertTrue(activity.getScanner().analyzing);
    assertFalse(activity.isFinishing());
    activity.closeButton.performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pickedImageWithACodeIsReturnedElseScanningResumes() {
    MatOfByte png = new MatOfByte();
    // Picked images are decoded as stored, so this one stays upright.
    Imgcodecs.imencode(".png", image("picked"), png);
    Uri uri = Uri.parse("content://media/1");
    shadowOf(activity.getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(png.toArray()));
    // Opening the picker pauses analysis until a result comes back.
    activity.pickButton.performClick();
    assertFalse(activity.getScanner().analyzing);
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("image/*", picker.getType());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertTrue(activity.getScanner().analyzing);
    // Pause analysis again, as a real pick would, before sending the next result.
    activity.pickButton.performClick();

    // imencode overwrites png, so the same buffer now holds the blank image.
    Imgcodecs.imencode(".png", image(), png);
    Uri blank = Uri.parse("content://media/2");
    shadowOf(activity.getContentResolver())
        .registerInputStream(blank, new ByteArrayInputStream(png.toArray()));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(blank));
    // Decoding the picked image may finish later, so the test waits for analysis to resume rather
    // than asserting at once.
    await(() -> activity.getScanner().analyzing);
    assertFalse(activity.isFinishing());

    activity.pickButton.performClick();
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    await(activity::isFinishing);
    assertEquals("picked", result(activity));
  }
}
