/*
 * Keeps up to 100 readings in a list. addValue appends a reading, drops the oldest ones and
 * redraws. onDraw spaces the points evenly and joins neighbours with line segments.
 */
package com.rennenia.metaldetector.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import models.DataPoint;

import java.util.LinkedList;

/**
 * Scrolling line chart of the readings on the same 0..200 scale as the labels beside it: the
 * newest reading is at the right edge, and values above 200 are drawn at the top.
 */
public class ChartView extends View
{
  private static final int MAX_POINTS = 100;
  private static final float MAX_VALUE = 200f;
  private LinkedList<DataPoint> dataPoints = new LinkedList<DataPoint>();
  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ChartView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.linePaint.setColor(0xFFFF5722);
    this.linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
  }

  public void addValue(int value)
  {
    this.dataPoints.add(new DataPoint(value));
    // Removes from the front, so only the newest MAX_POINTS remain.
    while (this.dataPoints.size() > MAX_POINTS) {
      this.dataPoints.removeFirst();
    }
    invalidate();
  }

  public LinkedList<DataPoint> getDataPoints()
  {
    // Returns the live list itself, so changes made by the caller show on the next redraw.
    return this.dataPoints;
  }

  public void setDataPoints(LinkedList<DataPoint> dataPoints)
  {
    this.dataPoints = dataPoints;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // 100 points leave 99 gaps, so a full list spans exactly the view's width.
    float step = getWidth() / (float)(MAX_POINTS - 1);
    // Example: with 10 points and a width of 990, step is 10, the first x is 900 and the last is
    // 990.
    float x = getWidth() - (this.dataPoints.size() - 1) * step;
    float lastX = 0;
    float lastY = 0;
    boolean first = true;
    for (DataPoint point : this.dataPoints)
    {
      // The top of the view is y = 0, so a value of 100 lands at half height and 0 at the bottom.
      float y = getHeight() * (1f - Math.min(point.value, MAX_VALUE) / MAX_VALUE);
      // Each segment needs the previous point, so a single reading draws nothing.
      if (!first) {
        canvas.drawLine(lastX, lastY, x, y, this.linePaint);
      }
      first = false;
      lastX = x;
      lastY = y;
      x += step;
    }
  }
}
