/*
 * Hosts a SkyRenderer that draws continuously and turns touch gestures into camera moves, zoom and
 * taps that pick objects. Camera, overlay and time commands are handed to the GL thread with
 * queueEvent rather than calling the renderer directly. Focus results are computed on the GL
 * thread and posted back to the UI thread for the listener. The touch fields carry state between
 * the events of one gesture: drag origin, down time and position, and pinch baseline.
 */
package org.telnefen.picolarium;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class PicolariumGLSurfaceView extends GLSurfaceView {
  private final SkyRenderer renderer;

  private float lastX, lastY;
  private long downTimeMs;
  private float downX, downY;

  /**
   * A negative value means no baseline yet, so the first pinch move only records the distance and
   * does not zoom.
   */
  private float lastDist = -1f;
  private boolean pinch = false;

  public interface PickListener { void onPick(String title, String desc); }
  public interface FocusListener { void onFocus(SkyRenderer.FocusResult r); }

  private PickListener pickListener;
  private FocusListener focusListener;

  public void setPickListener(PickListener l) { this.pickListener = l; }
  public void setFocusListener(FocusListener l) { this.focusListener = l; }

  public PicolariumGLSurfaceView(Context ctx) {
    super(ctx);
    setEGLContextClientVersion(2);
    renderer = new SkyRenderer();
    setRenderer(renderer);
    setRenderMode(RENDERMODE_CONTINUOUSLY);
  }

  // ---- Camera controls ----
  public void zoomIn() { queueEvent(() -> renderer.addFov(-10f)); }
  public void zoomOut() { queueEvent(() -> renderer.addFov(10f)); }

  public void focusOnName(String q) {
    queueEvent(() -> {
      SkyRenderer.FocusResult r = renderer.focusOnName(q);
      // post moves the callback from the GL thread back to the view's UI thread.
      if (focusListener != null) post(() -> focusListener.onFocus(r));
    });
  }

  // ---- Overlay toggles ----
  public void setShowTrajectory(boolean v) { queueEvent(() -> renderer.setShowTrajectory(v)); }
  public void setShowLabels(boolean v) { queueEvent(() -> renderer.setShowLabels(v)); }
  public void setShowHorizonLine(boolean v) { queueEvent(() -> renderer.setShowHorizonLine(v)); }
  public void setNightModeRed(boolean v) { queueEvent(() -> renderer.setNightModeRed(v)); }

  // ---- Time jog ----
  public void timePlusHour() { queueEvent(() -> renderer.addTimeHours(1)); }
  public void timeMinusHour() { queueEvent(() -> renderer.addTimeHours(-1)); }
  public void timeReset() { queueEvent(() -> renderer.resetTime()); }

  // ---- Labels for overlay ----
  public SkyRenderer.ScreenLabel[] getLabels() {
    return renderer.getLabelsSnapshot();
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    int action = e.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      lastX = downX = e.getX();
      lastY = downY = e.getY();
      downTimeMs = System.currentTimeMillis();
      pinch = false;
      lastDist = -1f;
      return true;
    }

    // Only the arrival of a second finger starts a pinch and records its starting finger distance.
    if (action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2) {
      pinch = true;
      lastDist = distance(e);
      return true;
    }

    if (action == MotionEvent.ACTION_POINTER_UP) {
      if (e.getPointerCount() >= 2) {
        int upIndex = e.getActionIndex();
        // Picks index 1 if pointer 0 lifted, else index 0, and makes it the drag origin so the
        // next one-finger move does not jump.
        int keep = (upIndex == 0) ? 1 : 0;
        lastX = e.getX(keep);
        lastY = e.getY(keep);
      }
      pinch = false;
      lastDist = -1f;
      return true;
    }

    if (action == MotionEvent.ACTION_CANCEL) {
      pinch = false;
      lastDist = -1f;
      return true;
    }

    // Pinch zoom
    if (pinch && e.getPointerCount() == 2) {
      float d = distance(e);
      if (lastDist > 0f) {
        float delta = d - lastDist;
        // Spreading the fingers 100 px apart gives delta 100 and dfov -3, which narrows the view
        // and so zooms in.
        float dfov = -delta * 0.03f;
        queueEvent(() -> renderer.addFov(dfov));
      }
      lastDist = d;
      return true;
    }

    // Drag => yaw/pitch
    if (e.getPointerCount() == 1 && action == MotionEvent.ACTION_MOVE) {
      float x = e.getX();
      float y = e.getY();
      // Each pixel of drag adds 0.15 to the angle; a 20 px move right gives yaw 3.
      float yaw = (x - lastX) * 0.15f;
      float pit = (y - lastY) * 0.15f;
      queueEvent(() -> renderer.addYawPitch(yaw, pit));
      lastX = x;
      lastY = y;
      return true;
    }

    // Tap detection => pick at tap position
    if (action == MotionEvent.ACTION_UP && !pinch) {
      float upX = e.getX();
      float upY = e.getY();
      long dt = System.currentTimeMillis() - downTimeMs;
      float dx = upX - downX;
      float dy = upY - downY;
      float dist2 = dx * dx + dy * dy;
      // Comparing squared distances avoids a square root: an offset of (10,12) gives 244 < 256 and
      // counts as a tap; (12,12) gives 288 and does not.
      if (dt < 300 && dist2 < 16f * 16f) {
        SkyRenderer.PickResult r = renderer.pickAt(upX, upY, getWidth(), getHeight());
        if (pickListener != null) {
          // A miss is reported as null title and description.
          if (r == null) pickListener.onPick(null, null);
          else pickListener.onPick(r.title, r.desc);
        }
        return true;
      }
    }

    // Every event is consumed, so the view keeps receiving the rest of each gesture.
    return true;
  }

  /**
   * Uses pointer indices 0 and 1, so the event must hold at least two pointers.
   */
  private float distance(MotionEvent e) {
    float dx = e.getX(0) - e.getX(1);
    float dy = e.getY(0) - e.getY(1);
    return (float) Math.sqrt(dx * dx + dy * dy);
  }
}
