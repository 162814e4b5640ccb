/*
 * Decodes QR codes with OpenCV in two stages. QRCodeDetector locates candidate codes, and
 * WeChatQRCode then decodes a padded crop around each one. init must run first, because it loads
 * the native library and creates both static decoders that every call shares. The Bitmap overload
 * converts the image to an 8-bit gray Mat and then takes the Mat path.
 */
package qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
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
    // getPixels gives packed ARGB ints, one per pixel, row by row with stride w.
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    byte[] gray = new byte[w * h];
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      // Integer luma weights 0.299, 0.587 and 0.114 are scaled by 1000. For example, pure red 255
      // gives 299*255/1000 = 76.
      gray[i] = (byte) ((299 * (c >> 16 & 0xff) + 587 * (c >> 8 & 0xff) + 114 * (c & 0xff)) / 1000);
    }
    Mat mat = new Mat(h, w, CvType.CV_8UC1);
    // The byte array fills the single-channel Mat row by row, matching the pixel order.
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
    // With no detection the result is an empty list, never null.
    if (!detector.detectMulti(gray, corners)) {
      return texts;
    }
    // Each row of corners holds one detected code's four corner points.
    for (int i = 0; i < corners.rows(); i++) {
      Mat code = corners.row(i);
      Rect box = Imgproc.boundingRect(code);
      // 四周各留出半个码的空白
      int left = Math.max(0, box.x - box.width / 2);
      int top = Math.max(0, box.y - box.height / 2);
      // Example: box x=100 with width=40 gives left 80 and right 160. Both are clamped to 0 and
      // the image size, so the crop stays inside gray.
      int right = Math.min(gray.cols(), box.x + box.width * 3 / 2);
      int bottom = Math.min(gray.rows(), box.y + box.height * 3 / 2);
      // submat is a view into gray and does not copy pixels.
      List<String> found =
          weChatQRCode.detectAndDecode(gray.submat(new Rect(left, top, right - left, bottom - top)));
      if (found.isEmpty()) {
        continue;
      }
      // Only the first text per crop is kept, so each detected code adds at most one entry, even
      // if its crop overlaps a neighbouring code.
      texts.add(found.get(0));
      if (points != null) {
        // Reshaping to one channel and four rows gives a 4x2 matrix of x,y pairs. clone detaches
        // it from corners.
        points.add(code.reshape(1, 4).clone());
      }
    }
    return texts;
  }
}
