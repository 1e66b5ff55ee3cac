/*
 * Custom view that paints a filled yellow dot of radius 10 pixels at each given point, in this
 * view's coordinates, on top of its normal drawing. setPoints replaces the points and schedules a
 * redraw.
 */
package com.jalteno.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {
 private Paint paint;
 PointF[] points;

 public PointsOverlayView(Context context) {
  super(context);
  init();
 }

 public PointsOverlayView(Context context,AttributeSet attrs) {
  super(context, attrs);
  init();
 }

 public PointsOverlayView(Context context,AttributeSet attrs,int defStyle) {
  super(context, attrs, defStyle);
  init();
 }

 private void init() {
  paint = new Paint();
  paint.setColor(Color.YELLOW);
  paint.setStyle(Paint.Style.FILL);
 }

 public void setPoints(PointF[] points) {
  this.points = points;
  invalidate();
 }

 @Override
 public void draw(Canvas canvas) {
  // Calling super first draws the background and children, so the dots land on top. Null points
  // add nothing.
  super.draw(canvas);
  if(points != null) {
   for(PointF point : points)
    canvas.drawCircle(point.x, point.y, 10f, paint);
  }
 }
}
