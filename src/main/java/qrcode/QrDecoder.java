package qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.objdetect.QRCodeDetector;
import org.opencv.wechat_qrcode.WeChatQRCode;

public class QrDecoder {
  public static QRCodeDetector detector;
  public static WeChatQRCode weChatQRCode;

  public static void init(Context context) {
    System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    detector = new QRCodeDetector();
    weChatQRCode = new WeChatQRCode();
  }

  public static List<String> decode(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    byte[] gray = new byte[w * h];
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      gray[i] = (byte) ((299 * (c >> 16 & 0xff) + 587 * (c >> 8 & 0xff) + 114 * (c & 0xff)) / 1000);
    }
    Mat mat = new Mat(h, w, CvType.CV_8UC1);
    mat.put(0, 0, gray);
    return decode(mat, null);
  }

  /**
   * 先用 QRCodeDetector 找出每个码的角点，再用 WeChatQRCode 识别其周围区域；
   * points 不为 null 时为每个识别出的码加入一个 4x2 的 float Mat。
   */
  public static List<String> decode(Mat gray, List<Mat> points) {
    List<String> texts = new ArrayList<>();
    Mat corners = new Mat();
    if (!detector.detectMulti(gray, corners)) {
      return texts;
    }
    for (int i = 0; i < corners.rows(); i++) {
      float[] xy = new float[8];
      corners.row(i).get(0, 0, xy);
      float minX = Math.min(Math.min(xy[0], xy[2]), Math.min(xy[4], xy[6]));
      float maxX = Math.max(Math.max(xy[0], xy[2]), Math.max(xy[4], xy[6]));
      float minY = Math.min(Math.min(xy[1], xy[3]), Math.min(xy[5], xy[7]));
      float maxY = Math.max(Math.max(xy[1], xy[3]), Math.max(xy[5], xy[7]));
      // 四周各留出半个码的空白
      int mx = (int) ((maxX - minX) / 2);
      int my = (int) ((maxY - minY) / 2);
      int left = Math.max(0, (int) minX - mx);
      int top = Math.max(0, (int) minY - my);
      int right = Math.min(gray.cols(), (int) maxX + mx);
      int bottom = Math.min(gray.rows(), (int) maxY + my);
      List<String> found =
          weChatQRCode.detectAndDecode(gray.submat(new Rect(left, top, right - left, bottom - top)));
      if (found.isEmpty()) {
        continue;
      }
      texts.add(found.get(0));
      if (points != null) {
        Mat mat = new Mat(4, 2, CvType.CV_32F);
        mat.put(0, 0, xy);
        points.add(mat);
      }
    }
    return texts;
  }
}
