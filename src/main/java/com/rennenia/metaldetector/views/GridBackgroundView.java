package com.rennenia.metaldetector.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The grid behind the chart: a line at each label (0, 50, 100, 150, 200) and vertical lines at
 * the same spacing, in the colour set by setGridColor.
 */
public class GridBackgroundView extends View
{
  private static final int ROWS = 4;
  private final Paint gridPaint = new Paint();

  public GridBackgroundView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.gridPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
  }

  public void setGridColor(int color)
  {
    this.gridPaint.setColor(color);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    float rowHeight = (getHeight() - 1) / (float)ROWS;
    for (int i = 0; i <= ROWS; i++) {
      canvas.drawLine(0, i * rowHeight, getWidth(), i * rowHeight, this.gridPaint);
    }
    for (float x = 0; x < getWidth() && rowHeight > 0; x += rowHeight) {
      canvas.drawLine(x, 0, x, getHeight(), this.gridPaint);
    }
  }
}
