/*
 * Scales points from analysed-image coordinates to view coordinates.
 */
package geometry;

import android.graphics.Point;

public class PointMapper {
  /** 将分析图像上的点映射到拉伸显示该图像的视图上 */
  public static Point map(int x, int y, int imageW, int imageH, int viewW, int viewH) {
    // The multiplication comes first. For example, x=100 in a 640-wide image on a 1080-wide view
    // gives 100*1080/640 = 168.
    return new Point(x * viewW / imageW, y * viewH / imageH);
  }
}
