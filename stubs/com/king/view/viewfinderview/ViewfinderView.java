// 替身：ViewfinderView 扫码取景框控件（本仓库可用的仓库不提供该库），只含被调用的成员。
package com.king.view.viewfinderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewfinderView extends View {
  public interface OnItemClickListener {
    void onItemClick(int index);
  }

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public List<Point> resultPoints = new ArrayList<>();
  public boolean showPoints = false;
  public OnItemClickListener listener;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStrokeWidth(6);
  }

  public void showScanner() {
    showPoints = false;
    resultPoints = new ArrayList<>();
    invalidate();
  }

  public void showResultPoints(List<Point> points) {
    resultPoints = points;
    showPoints = true;
    invalidate();
  }

  public boolean isShowPoints() {
    return showPoints;
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!showPoints || event.getAction() != MotionEvent.ACTION_UP) {
      return showPoints;
    }
    // 点击某个结果点附近时回调其序号
    float radius = 48 * getResources().getDisplayMetrics().density;
    for (int i = 0; i < resultPoints.size(); i++) {
      Point p = resultPoints.get(i);
      if (Math.hypot(event.getX() - p.x, event.getY() - p.y) <= radius && listener != null) {
        listener.onItemClick(i);
        return true;
      }
    }
    return true;
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (showPoints) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.GREEN);
      for (Point p : resultPoints) {
        canvas.drawCircle(p.x, p.y, 24, paint);
      }
    } else {
      // 居中的方形扫码框
      int size = Math.min(getWidth(), getHeight()) * 2 / 3;
      int left = (getWidth() - size) / 2;
      int top = (getHeight() - size) / 2;
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(Color.WHITE);
      canvas.drawRect(left, top, left + size, top + size, paint);
    }
  }
}
