/*
 * Defines how a grayscale OpenCV image becomes a scan result, or null when nothing is found.
 */
package analyze;

import scan.ScanResult;

import org.opencv.core.Mat;

public interface Analyzer {
  /** 分析灰度图，没有结果时返回 null */
  ScanResult analyze(Mat gray);
}
