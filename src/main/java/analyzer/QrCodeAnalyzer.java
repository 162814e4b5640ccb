/*
 * Adapts QrDecoder to the Analyzer contract. It decodes QR codes in a grayscale Mat and returns
 * the texts together with the image's width and height. When it is built with withPoints, it
 * returns a QrCodeResult that also carries each code's corner matrix.
 */
package analyzer;

import analyze.Analyzer;

import qrcode.QrDecoder;

import scan.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class QrCodeAnalyzer implements Analyzer {
  public final boolean withPoints;

  public QrCodeAnalyzer(boolean withPoints) {
    this.withPoints = withPoints;
  }

  @Override
  public ScanResult analyze(Mat gray) {
    // A list is passed only when corners are wanted, and null tells QrDecoder not to collect them.
    List<Mat> points = withPoints ? new ArrayList<>() : null;
    List<String> texts = QrDecoder.decode(gray, points);
    // With no decoded text there is no result, so null is returned as the Analyzer contract
    // states.
    if (texts.isEmpty()) {
      return null;
    }
    if (withPoints) {
      // cols is the image width and rows is its height, so the sizes belong to the image that was
      // actually analysed.
      return new QrCodeResult(texts, gray.cols(), gray.rows(), points);
    }
    return new ScanResult(texts, gray.cols(), gray.rows());
  }

  public static class QrCodeResult extends ScanResult {
    public final List<Mat> points;

    public QrCodeResult(List<String> result, int width, int height, List<Mat> points) {
      super(result, width, height);
      this.points = points;
    }

    /** 每个码一个 4x2 的 float Mat */
    public List<Mat> getPoints() {
      return points;
    }
  }
}
