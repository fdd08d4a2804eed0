/*
 * Draws text labels with rounded translucent backgrounds on top of the sky view. setLabels
 * replaces the whole array and asks for a redraw. onDraw centres each label horizontally on its x
 * and uses y as the text baseline, and each label brings its own colour.
 */
package org.telnefen.picolarium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class LabelOverlayView extends View {
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Never null after construction or setLabels, and onDraw only reads it.
   */
  private SkyRenderer.ScreenLabel[] labels = new SkyRenderer.ScreenLabel[0];
  private final float density;

  public LabelOverlayView(Context ctx) {
    super(ctx);
    density = getResources().getDisplayMetrics().density;
    textPaint.setTextSize(12f * density);
    textPaint.setColor(Color.WHITE);
    bgPaint.setColor(0x88000000);
  }

  public void setLabels(SkyRenderer.ScreenLabel[] labels) {
    this.labels = labels != null ? labels : new SkyRenderer.ScreenLabel[0];
    // Request a redraw on next vsync. postInvalidateOnAnimation is safe from any thread.
    postInvalidateOnAnimation();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Reading the field once means a setLabels call during drawing swaps in a new array for the
    // next frame instead of changing the one being iterated.
    SkyRenderer.ScreenLabel[] arr = labels;
    if (arr == null) return;
    for (SkyRenderer.ScreenLabel l : arr) {
      if (l == null) continue;
      String t = l.text;
      float x = l.x;
      float y = l.y;
      float pad = 4f * density;
      float w = textPaint.measureText(t);
      float h = textPaint.getTextSize();
      // The box spans one text size above the baseline and pad below it. Example at density 1 with
      // x 100, y 50, w 60, h 12, pad 4: the box runs from left 66 to right 134 and from top 34 to
      // bottom 54.
      RectF r = new RectF(x - w / 2f - pad, y - h - pad, x + w / 2f + pad, y + pad);
      canvas.drawRoundRect(r, 6f * density, 6f * density, bgPaint);
      // The shared paint is recoloured for each label, so it keeps the last label's colour
      // afterwards.
      textPaint.setColor(l.argb);
      canvas.drawText(t, x - w / 2f, y, textPaint);
    }
  }
}
