/*
 * Stand-in for a device's GL surface and render thread, used under Robolectric (the host), which
 * gives a SurfaceView no surface. Registered for every run in src/test/resources/robolectric.properties.
 * It does what a device does for a GLSurfaceView in RENDERMODE_CONTINUOUSLY, on the main looper:
 * setRenderer keeps the renderer and starts no thread; once the view is attached, sized and resumed,
 * onSurfaceCreated runs once, onSurfaceChanged with the view's size (again after a resize), then
 * onDrawFrame about every 16 ms while resumed. queueEvent runs its runnables in order before the next
 * frame, also while paused.
 */
package org.telnefen.picolarium.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowDeviceGLSurfaceView extends ShadowGLSurfaceView {
  private static final long FRAME_MS = 16;

  @RealObject private GLSurfaceView view;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ArrayDeque<Runnable> events = new ArrayDeque<>();
  private final Runnable loop = this::loop;
  private GLSurfaceView.Renderer renderer;
  private boolean resumed;
  private boolean created;
  private int surfaceWidth = -1;
  private int surfaceHeight = -1;

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
  }

  @Implementation
  protected void setRenderMode(int renderMode) {}

  @Implementation
  protected void queueEvent(Runnable r) {
    events.add(r);
    schedule(0);
  }

  @Implementation
  @Override
  protected void onResume() {
    resumed = true;
    schedule(0);
  }

  @Implementation
  @Override
  protected void onPause() {
    resumed = false;
  }

  private void schedule(long delayMs) {
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, delayMs);
  }

  private void loop() {
    while (!events.isEmpty()) events.poll().run();
    if (!resumed || renderer == null) return;
    int w = view.getWidth(), h = view.getHeight();
    if (view.isAttachedToWindow() && w > 0 && h > 0) {
      if (!created) {
        renderer.onSurfaceCreated(null, null);
        created = true;
      }
      if (w != surfaceWidth || h != surfaceHeight) {
        surfaceWidth = w;
        surfaceHeight = h;
        renderer.onSurfaceChanged(null, w, h);
      }
      renderer.onDrawFrame(null);
    }
    schedule(FRAME_MS);
  }
}
