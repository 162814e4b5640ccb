/*
 * Scans QR codes from the camera or from a picked image and returns the decoded text as the
 * SCAN_RESULT extra with RESULT_OK. Camera results arrive in onScanResult, which stops analysis
 * and freezes the frame; one code finishes at once, while several are marked on the viewfinder for
 * the user to tap. Picking an image pauses analysis, decodes the image in a background task with
 * QrDecoder and resumes analysis if nothing is found. Back, or the close button, either returns
 * from the marked-points state to live scanning or finishes.
 */
package app.activity;

import analyze.Analyzer;

import analyzer.QrCodeAnalyzer;

import core.ResultCallback;

import geometry.PointMapper;

import navigation.BackCallback;

import qrcode.QrDecoder;

import res.Id;
import res.Layout;

import result.ActivityCallback;
import result.Launcher;
import result.MediaRequest;

import scan.ScanExtras;
import scan.ScanResult;

import scanner.BaseScanActivity;

import util.BackgroundTask;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.contract.ActivityResultContracts;

import com.king.logx.LogX;
import com.king.logx.logger.LogFormat;
import com.king.view.viewfinderview.ViewfinderView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class WeChatQRCodeActivity extends BaseScanActivity {

  public ImageView previewView;
  public ImageView pickButton;
  public ImageView closeButton;

  @Override
  public Analyzer createAnalyzer() {
    return new QrCodeAnalyzer(true);
  }

  @Override
  public int getLayoutId() {
    return Layout.activity_wechat_qrcode;
  }

  @Override
  public void initUi() {
    super.initUi();
    previewView = findViewById(Id.iv_preview);
    pickButton = findViewById(Id.iv_photo);
    closeButton = findViewById(Id.iv_close);

    // The close button calls onBackPressed, which the dispatcher routes here, so both behave
    // alike. With points shown, the frozen frame is cleared with resource 0, the scanner overlay
    // returns, and analysis and the pick button resume; otherwise the activity finishes.
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new BackCallback(true) {
              @Override
              public void handleOnBackPressed() {
                if (getViewfinderView(WeChatQRCodeActivity.this).isShowPoints()) {
                  getPreviewView(WeChatQRCodeActivity.this).setImageResource(0);
                  getScannerView(WeChatQRCodeActivity.this).showScanner();
                  WeChatQRCodeActivity.this.getScanner().setAnalyzing(true);
                  getPickButton(WeChatQRCodeActivity.this).setVisibility(View.VISIBLE);
                } else {
                  WeChatQRCodeActivity.this.finish();
                }
              }
            });

    pickButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Analysis is paused while the picker is open so no camera result arrives meanwhile;
            // the launcher callback resumes it if nothing is picked.
            WeChatQRCodeActivity.this.getScanner().setAnalyzing(false);
            getResultLauncher(WeChatQRCodeActivity.this)
                .launch(
                    new MediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
          }
        });

    closeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            WeChatQRCodeActivity.this.onBackPressed();
          }
        });
  }

  /**
   * Registered in a field initializer, during construction, because the Activity Result API
   * requires registration before the activity is started. A null uri means nothing was picked, and
   * only analysis is resumed.
   */
  public final Launcher resultLauncher =
      registerForActivityResult(
          new ActivityResultContracts.PickVisualMedia(),
          new ActivityCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
              if (uri != null) {
                onImagePicked(WeChatQRCodeActivity.this, uri);
              } else {
                WeChatQRCodeActivity.this.getScanner().setAnalyzing(true);
              }
            }
          });

  public static void onImagePicked(WeChatQRCodeActivity activity, Uri uri) {
    activity.decodeImage(uri);
  }

  /**
   * The bitmap is read on the calling thread and only the decoding runs in the BackgroundTask; a
   * null bitmap or a null decode result resumes camera analysis, and a decoded string is returned
   * at once.
   */
  public final void decodeImage(Uri uri) {
    try {
      Bitmap bitmap = loadBitmap(asContext(), uri);
      if (bitmap != null) {
        new BackgroundTask<String>() {
          @Override
          public void onResult(String result) {
            if (result == null) {
              WeChatQRCodeActivity.this.getScanner().setAnalyzing(true);
            } else {
              Intent intent = new Intent();
              intent.putExtra(ScanExtras.SCAN_RESULT, result);
              WeChatQRCodeActivity.this.setResult(RESULT_OK, intent);
              WeChatQRCodeActivity.this.finish();
            }
          }
        }.execute(callback -> scanBitmap(bitmap, callback));
      } else {
        getScanner().setAnalyzing(true);
      }

    } catch (Exception e) {
    }
  }

  /**
   * Reports only the first decoded string, or null when QrDecoder finds none.
   */
  public static void scanBitmap(Bitmap bitmap, ResultCallback callback) {
    List<String> bitmapScanResult = QrDecoder.decode(bitmap);
    if (bitmapScanResult.isEmpty()) {
      callback.onResult(null);
    } else callback.onResult(bitmapScanResult.get(0));
  }

  public static ViewfinderView getViewfinderView(WeChatQRCodeActivity activity) {
    return activity.viewfinderView;
  }

  public Context asContext() {
    return this;
  }

  /**
   * Returns null when the resolver gives no stream, the data does not decode as an image, or any
   * exception is thrown; the stream is closed in finally either way.
   */
  public static Bitmap loadBitmap(Context context, Uri uri) {
    Bitmap bitmap = null;
    try {
      ContentResolver cr = context.getContentResolver();
      InputStream inputStream = null;
      try {
        inputStream = cr.openInputStream(uri);
        if (inputStream != null) {
          bitmap = BitmapFactory.decodeStream(inputStream);
        }
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  public static ImageView getPreviewView(WeChatQRCodeActivity activity) {
    return activity.previewView;
  }

  public static ViewfinderView getScannerView(WeChatQRCodeActivity activity) {
    return activity.viewfinderView;
  }

  public static Launcher getResultLauncher(WeChatQRCodeActivity activity) {
    return activity.resultLauncher;
  }

  public static ImageView getPickButton(WeChatQRCodeActivity activity) {
    return activity.pickButton;
  }

  @Override
  public void onScanResult(ScanResult result) {
    // Analysis stops and the pick button hides first, so no further results arrive while the user
    // chooses among the marked codes.
    getScanner().setAnalyzing(false);
    pickButton.setVisibility(View.GONE);
    LogX.d(result.getResult().toString());
    int logicalWidth = result.getImageWidth();
    int logicalHeight = result.getImageHeight();
    if (result instanceof QrCodeAnalyzer.QrCodeResult) {
      // Freezes the current camera frame behind the markers; the viewfinder's size is the target
      // for mapping points out of image coordinates.
      previewView.setImageBitmap(cameraPreview.getBitmap());
      int viewWidth = viewfinderView.getWidth();
      int viewHeight = viewfinderView.getHeight();
      List<Point> points = new ArrayList<>();
      List<Mat> corners = ((QrCodeAnalyzer.QrCodeResult) result).getPoints();
      if (corners != null) {
        for (Mat mat : corners) {
          float[][] points2f = matToPoints(mat);
          LogX.format(LogFormat.PLAIN).d("point0: " + points2f[0][0] + ", " + points2f[0][1]);
          LogX.format(LogFormat.PLAIN).d("point1: " + points2f[1][0] + ", " + points2f[1][1]);
          LogX.format(LogFormat.PLAIN).d("point2: " + points2f[2][0] + ", " + points2f[2][1]);
          LogX.format(LogFormat.PLAIN).d("point3: " + points2f[3][0] + ", " + points2f[3][1]);
          Point point0 = new Point((int) points2f[0][0], (int) points2f[0][1]);
          Point point1 = new Point((int) points2f[1][0], (int) points2f[1][1]);
          Point point2 = new Point((int) points2f[2][0], (int) points2f[2][1]);
          Point point3 = new Point((int) points2f[3][0], (int) points2f[3][1]);
          // Each code's centre is the integer mean of its four corners, e.g. (100,100), (200,100),
          // (200,200) and (100,200) give (150,150); PointMapper.map then gets it with the image
          // and view sizes.
          int x = (point0.x + point1.x + point2.x + point3.x) / 4;
          int y = (point0.y + point1.y + point2.y + point3.y) / 4;
          Point previewViewPoint = PointMapper.map(x, y,
              logicalWidth,
              logicalHeight,
              viewWidth,
              viewHeight
          );
          points.add(previewViewPoint);
        }
      }
      // The listener is set before the markers are shown, and the tapped index is used directly as
      // a position in result.getResult().
      viewfinderView.setOnItemClickListener((index) -> {
        Intent intent = new Intent();
        intent.putExtra(ScanExtras.SCAN_RESULT, result.getResult().get(index));
        setResult(RESULT_OK, intent);
        finish();
      });

      viewfinderView.showResultPoints(points);

      // With exactly one code there is nothing to choose, so it is returned without waiting for a
      // tap; with several, the activity stays open until a marker is tapped or back is pressed.
      if (result.getResult().size() == 1) {
        Intent intent = new Intent();
        intent.putExtra(ScanExtras.SCAN_RESULT, result.getResult().get(0));
        setResult(RESULT_OK, intent);
        finish();
      }

    } else {
      // Other result types carry no corner points, so the first decoded value is returned
      // directly.
      Intent intent = new Intent();
      intent.putExtra(ScanExtras.SCAN_RESULT, result.getResult().get(0));
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  /**
   * Copies channel 0 of each element into a rows by cols float array; onScanResult reads [i][0] as
   * x and [i][1] as y, so each corner Mat must have at least four rows and two columns.
   */
  public static float[][] matToPoints(Mat mat) {
    int row = mat.rows();
    int col = mat.cols();
    float[][] points = new float[row][col];
    for (int i = 0; i < row; i++) {
      for (int j = 0; j < col; j++) {
        double[] temp = mat.get(i, j);
        points[i][j] = (float) temp[0];
      }
    }
    return points;
  }
}
