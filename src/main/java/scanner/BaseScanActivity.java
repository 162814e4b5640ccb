/*
 * Base for camera scanning screens; subclasses supply the layout, an Analyzer and a result
 * handler. The Camera API streams preview frames into Scanner, which analyses at most one frame at
 * a time on a background thread. Non-null results are delivered on the main thread. The camera
 * opens in onResume once permission is granted and is released in onPause. The preview starts once
 * both the camera and the TextureView surface exist, whichever comes second.
 */
package scanner;

import analyze.Analyzer;

import base.BaseActivity;

import res.Id;

import scan.ScanResult;

import util.BackgroundTask;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;

import com.king.view.viewfinderview.ViewfinderView;

import java.io.IOException;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public abstract class BaseScanActivity extends BaseActivity {
  /**
   * Request code for the camera permission prompt.
   */
  public static final int REQUEST_CAMERA = 20300;

  public ViewfinderView viewfinderView;
  public TextureView cameraPreview;
  /**
   * Built during field initialisation. This means createAnalyzer runs before the subclass's own
   * field initialisers and constructor body.
   */
  public final Scanner scanner = new Scanner();

  public abstract Analyzer createAnalyzer();

  public abstract int getLayoutId();

  public abstract void onScanResult(ScanResult result);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must contain viewfinder_view and preview_view, which initUi looks up.
    setContentView(getLayoutId());
    initUi();
    // This only asks for permission; opening the camera waits for onResume.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }
  }

  public void initUi() {
    viewfinderView = findViewById(Id.viewfinder_view);
    cameraPreview = findViewById(Id.preview_view);
    // The Scanner starts the preview when the TextureView's surface becomes available.
    cameraPreview.setSurfaceTextureListener(scanner);
  }

  public Scanner getScanner() {
    return scanner;
  }

  @Override
  public void onResume() {
    super.onResume();
    // 未授权时先申请相机权限，授权后回到 onResume 再打开相机
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      scanner.open();
    }
  }

  @Override
  public void onPause() {
    // The camera is released on every pause and reopened on the next resume.
    scanner.close();
    super.onPause();
  }

  /** 相机预览帧逐帧在后台分析，结果回到主线程 */
  public class Scanner implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    public Camera camera;
    public int orientation;
    /**
     * Checked when a frame arrives and again when its result comes back, so turning it off also
     * drops a result that is already being computed.
     */
    public volatile boolean analyzing = true;
    /**
     * True while a frame is being analysed. Frames that arrive meanwhile are dropped, not queued.
     */
    public boolean busy = false;
    public final Analyzer analyzer = createAnalyzer();

    public void setAnalyzing(boolean analyzing) {
      this.analyzing = analyzing;
    }

    public void open() {
      // Repeated calls while the camera is open do nothing.
      if (camera != null) {
        return;
      }
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(0, info);
      // Orientation is in degrees: 0, 90, 180 or 270.
      orientation = info.orientation;
      camera = Camera.open();
      // The on-screen preview gets the same angle that is later used to rotate the analysed
      // frames.
      camera.setDisplayOrientation(orientation);
      camera.setPreviewCallback(this);
      // If the surface already exists, its availability callback will not fire again, so the
      // preview is started here; the size arguments are unused.
      if (cameraPreview.isAvailable()) {
        onSurfaceTextureAvailable(cameraPreview.getSurfaceTexture(), 0, 0);
      }
    }

    public void close() {
      if (camera != null) {
        // The callback is cleared before release so that no frame arrives for a released camera.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
      }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
      if (!analyzing || busy) {
        return;
      }
      busy = true;
      Camera.Size size = camera.getParameters().getPreviewSize();
      // Copied into a final local so the worker uses the orientation that was current for this
      // frame.
      final int rotation = orientation;
      new BackgroundTask<ScanResult>() {
        @Override
        public void onResult(ScanResult result) {
          // Cleared on the main thread before the result is handled, which lets the next frame
          // through.
          busy = false;
          if (result != null && analyzing) {
            onScanResult(result);
          }
        }
      }.execute(
          callback -> {
            // NV21 的前 width*height 字节即灰度图，按相机方向转正
            Mat gray = new Mat(size.height, size.width, CvType.CV_8UC1);
            // Only the Y plane is copied; for example, a 640x480 preview uses the first 307200
            // bytes.
            gray.put(0, 0, data, 0, size.width * size.height);
            if (rotation != 0) {
              // Core.rotate codes are 0 for 90° clockwise, 1 for 180° and 2 for 90°
              // counter-clockwise, so 90 maps to 0, 180 to 1 and 270 to 2.
              Core.rotate(gray, gray, rotation / 90 - 1);
            }
            // analyze may return null. The callback still runs in that case, so busy is always
            // cleared.
            callback.onResult(analyzer.analyze(gray));
          });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      // The surface can appear before the camera is opened or after it is released. open calls
      // this method itself once a camera exists.
      if (camera == null) {
        return;
      }
      try {
        camera.setPreviewTexture(surface);
        camera.startPreview();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      // Returning true tells the TextureView to release the SurfaceTexture itself.
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
  }
}
