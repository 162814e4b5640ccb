/*
 * Holds decoded texts together with the width and height of the image they were read from.
 */
package scan;

import java.util.List;

public class ScanResult {
  /**
   * When QrCodeAnalyzer produces this, the list is never empty, because that analyzer returns null
   * instead.
   */
  public final List<String> result;
  public final int imageWidth;
  public final int imageHeight;

  public ScanResult(List<String> result, int imageWidth, int imageHeight) {
    this.result = result;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
  }

  public List<String> getResult() {
    return result;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public int getImageHeight() {
    return imageHeight;
  }
}
