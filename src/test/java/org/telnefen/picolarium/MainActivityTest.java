/*
 * Drives the main activity as a user would and checks what the sky renderer and label overlay end
 * up holding. Views are found by their position in the layout, and input arrives as clicks, touch
 * events and menu listener calls. The main looper is then advanced so that queued renderer events,
 * frames, label refreshes and delayed panel hides all run. Results are read back through
 * reflection from the renderer's private fields (angles, field of view, placed objects, vertex
 * counts) and from the label array the overlay last received. The observer is at latitude 49.43
 * and longitude 18.79.
 */
package org.telnefen.picolarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a fresh activity from launch. Every view field is an index into the layout tree,
 * so reordering the layout's children breaks every test here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Kept so the lifecycle test can pause and resume the activity.
   */
  private ActivityController<MainActivity> controller;
  /**
   * Root of the activity's layout. Its children 0 to 4 are the sky, the overlay, the top bar, the
   * info panel and the zoom row, in that order.
   */
  private ViewGroup root;
  private PicolariumGLSurfaceView sky;
  private LabelOverlayView overlay;
  private EditText searchField;
  private View go;
  private View gear;
  private View infoPanel;
  private TextView infoTitle;
  private TextView infoDesc;
  private View plus;
  private View minus;

  @Before
  public void launch() {
    // setup() takes the activity through create, start, resume and visible.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The content frame's first child is the layout root the activity set.
    root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    sky = (PicolariumGLSurfaceView) root.getChildAt(0);
    overlay = (LabelOverlayView) root.getChildAt(1);
    ViewGroup topBar = (ViewGroup) root.getChildAt(2);
    searchField = (EditText) topBar.getChildAt(0);
    go = topBar.getChildAt(1);
    gear = topBar.getChildAt(2);
    // The panel's first child is never read; the title and description are its second and third
    // children.
    ViewGroup panel = (ViewGroup) root.getChildAt(3);
    infoPanel = panel;
    infoTitle = (TextView) panel.getChildAt(1);
    infoDesc = (TextView) panel.getChildAt(2);
    ViewGroup zoom = (ViewGroup) root.getChildAt(4);
    plus = zoom.getChildAt(0);
    minus = zoom.getChildAt(1);
    // 200 ms lets the surface be created and sized and several frames run, so labels and pickables
    // exist before any test reads them.
    run(200);
  }

  /**
   * Advances the main looper's clock by ms and runs every task that falls due in that time,
   * including frames and delayed hides of the info panel.
   */
  private static void run(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private SkyRenderer renderer() {
    // The renderer has no getter on the view, so it is taken from the view's private field.
    return ReflectionHelpers.getField(sky, "renderer");
  }

  private float field(String name) {
    // Unboxes a private float of the renderer such as yawDeg, pitchDeg or fovDeg.
    return ReflectionHelpers.<Float>getField(renderer(), name);
  }

  /** How far the time of the renderer's last sky rebuild lies from the wall clock. */
  private long simulatedOffsetMs() {
    // Callers allow 5000 ms of slack, which covers the test time between the rebuild and this
    // clock read.
    return ReflectionHelpers.<Long>getField(renderer(), "lastUpdateMs") - System.currentTimeMillis();
  }

  private SkyRenderer.ScreenLabel[] shown() {
    // This is the array the overlay last received and draws, not the renderer's own snapshot.
    return ReflectionHelpers.getField(overlay, "labels");
  }

  private SkyRenderer.ScreenLabel label(String name) {
    // Matches the exact label text. Returns null when the object has no label, for example when it
    // is below the horizon or off screen.
    for (SkyRenderer.ScreenLabel l : shown()) if (l.text.equals(name)) return l;
    return null;
  }

  private void search(String query) {
    searchField.setText(query);
    // Clicking GO runs the search. The 50 ms idle lets the focus change reach the renderer and a
    // frame place the labels.
    go.performClick();
    run(50);
  }

  private void touch(int action, float x, float y) {
    // Down time and event time are both 0, with a single pointer and no meta state.
    MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
    sky.dispatchTouchEvent(e);
    e.recycle();
  }

  private void tap(float x, float y) {
    // A down and an up at the same point, with no move between them, count as a tap rather than a
    // drag.
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    run(50);
  }

  private void drag(float dx, float dy) {
    // The move to the end point happens in a single step.
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
    touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    run(50);
  }

  /** Looks 30 degrees up to the north, where Polaris stands at any hour at the app's latitude. */
  private SkyRenderer.ScreenLabel polarisInView() {
    // A 200 px downward drag raises the pitch. If Polaris then has no label, the calling test
    // fails here.
    drag(0, 200);
    SkyRenderer.ScreenLabel polaris = label("Polaris");
    assertNotNull(polaris);
    return polaris;
  }

  private void twoFingers(int action, float x0, float x1) {
    // Two pointers with ids 0 and 1, both at y 200, so only the distance along x changes from one
    // call to the next.
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = i == 0 ? x0 : x1;
      coords[i].y = 200;
    }
    // The arguments after the coordinates are meta state 0, button state 0, x and y precision 1,
    // and device, edge flags, source and flags all 0.
    MotionEvent e = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    sky.dispatchTouchEvent(e);
    e.recycle();
  }

  @Test
  public void mainScreenHoldsSkyOverlayBarZoomAndHiddenPanel() {
    // The sky fills the root. The overlay has the same height, so label y values line up with sky
    // pixels.
    assertEquals(root.getWidth(), sky.getWidth());
    assertEquals(root.getHeight(), sky.getHeight());
    assertEquals(root.getHeight(), overlay.getHeight());
    assertEquals("Search star / planet", searchField.getHint().toString());
    assertEquals("GO", ((TextView) go).getText().toString());
    assertEquals("⚙", ((TextView) gear).getText().toString());
    assertEquals("+", ((TextView) plus).getText().toString());
    assertEquals("–", ((TextView) minus).getText().toString());
    assertEquals(View.GONE, infoPanel.getVisibility());
  }

  @Test
  public void skyHoldsWhatIsAboveTheHorizonForTheObserverAndTime() {
    SkyRenderer r = renderer();
    // The expected set is computed for the renderer's own rebuild time, so both sides describe the
    // same moment.
    long t = ReflectionHelpers.<Long>getField(r, "lastUpdateMs");
    Set<String> expected = new TreeSet<>();
    for (StarCatalog.Star s : StarCatalog.STARS) {
      // A star is expected exactly when its altitude there and then is above 0 degrees.
      if (Astronomy.radecToAltAz(s.raHours, s.decDeg, 49.43, 18.79, t).altDeg > 0) expected.add(s.name);
    }
    PlanetEphemeris.RaDec[] rd = PlanetEphemeris.computeRaDecAll(Astronomy.julianDayUtc(t));
    for (int i = 0; i < rd.length; i++) {
      // Body index 3 is never expected among the placed objects.
      if (i != 3 && Astronomy.radecToAltAz(rd[i].raHours, rd[i].decDeg, 49.43, 18.79, t).altDeg > 0) {
        expected.add(PlanetEphemeris.BODIES[i].name);
      }
    }
    SkyRenderer.Pickable[] pickables = ReflectionHelpers.getField(r, "pickables");
    Set<String> placed = new TreeSet<>();
    for (SkyRenderer.Pickable p : pickables) {
      placed.add(p.name);
      // Every placed object must have a positive y, which is the up axis of the direction space.
      assertTrue(p.name, p.y > 0);
    }
    assertEquals(expected, placed);
    // Background stars and minor bodies are drawn beside the pickable objects.
    int sprites = ReflectionHelpers.<Integer>getField(r, "spriteVertCount") / 6;
    assertTrue(sprites > pickables.length + 50);
    // Any label has to name a placed object, so nothing below the horizon is ever labelled.
    for (SkyRenderer.ScreenLabel l : shown()) assertTrue(l.text, placed.contains(l.text));
    assertEquals(129, (int) ReflectionHelpers.<Integer>getField(r, "horizonCount"));

    // The close-up sprite is drawn for a selection at a field of view of 10 degrees or less.
    search("Dubhe");
    // Zoom steps are 10 degrees, as the zoom test's 60 and 80 show. Starting from 70, six clicks
    // reach 10 and the seventh is held at the 5 degree floor.
    for (int i = 0; i < 7; i++) plus.performClick();
    run(50);
    assertEquals(5f, field("fovDeg"), 0f);
    SkyRenderer.Pickable selected = ReflectionHelpers.getField(r, "selected");
    assertEquals("Dubhe", selected.name);
  }

  @Test
  public void searchTurnsTheViewToTheStarAndATapThereSelectsIt() {
    search("Dubhe");
    assertEquals(View.VISIBLE, infoPanel.getVisibility());
    assertEquals("Dubhe", infoTitle.getText().toString());
    assertEquals("One of the Big Dipper pointer stars.", infoDesc.getText().toString());
    SkyRenderer.ScreenLabel dubhe = label("Dubhe");
    assertNotNull(dubhe);
    // Search centers the star: its label's x is half the width, and its y sits 12 px above the
    // center, which is the label's offset above its object.
    assertEquals(sky.getWidth() / 2f, dubhe.x, 1f);
    assertEquals(sky.getHeight() / 2f - 12f, dubhe.y, 1f);

    // With the 50 ms idle inside search, the panel is still shown at 4450 ms and gone at 4550 ms,
    // so the hide falls due between the two.
    run(4400);
    assertEquals(View.VISIBLE, infoPanel.getVisibility());
    run(100);
    assertEquals(View.GONE, infoPanel.getVisibility());

    // The center is where Dubhe was just placed, so a tap there picks it again.
    tap(sky.getWidth() / 2f, sky.getHeight() / 2f);
    assertEquals(View.VISIBLE, infoPanel.getVisibility());
    assertEquals("Dubhe", infoTitle.getText().toString());
  }

  @Test
  public void searchReportsMissesBlanksBelowHorizonEarthAndPlanets() {
    // An unmatched name still opens the panel, titled Not found.
    search("Nibiru");
    assertEquals("Not found", infoTitle.getText().toString());
    assertEquals(View.VISIBLE, infoPanel.getVisibility());
    // A miss hides sooner than a hit, between 2450 and 2550 ms after the search.
    run(2400);
    assertEquals(View.VISIBLE, infoPanel.getVisibility());
    run(100);
    assertEquals(View.GONE, infoPanel.getVisibility());

    float yaw = field("yawDeg");
    // A blank query leaves the panel hidden and the yaw exactly as it was.
    search("   ");
    assertEquals(View.GONE, infoPanel.getVisibility());
    assertEquals(yaw, field("yawDeg"), 0f);

    // Canopus never rises at the app's latitude.
    search("Canopus");
    // Objects below the horizon are still found, and their description gets a note on a new line.
    assertEquals("A bright giant star in Carina.\n(Below horizon right now)", infoDesc.getText().toString());

    // Earth is found even though it has no sky position, and it is reported as below the horizon.
    search("Earth");
    assertEquals("Earth", infoTitle.getText().toString());
    assertEquals("You're standing on it.\n(Below horizon right now)", infoDesc.getText().toString());

    searchField.setText("jupiter");
    // The keyboard's search action runs the same search as GO, and the lower-case query comes back
    // with the catalogue's capitalised name.
    searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    run(50);
    assertEquals("Jupiter", infoTitle.getText().toString());
  }

  @Test
  public void tapOnAStarSelectsItAndTapOnEmptySkyHidesThePanel() {
    SkyRenderer.ScreenLabel polaris = polarisInView();
    // The label sits 12 px above its object, so the tap goes 12 px lower to hit the star itself.
    tap(polaris.x, polaris.y + 12f);
    assertEquals(View.VISIBLE, infoPanel.getVisibility());
    assertEquals("Polaris", infoTitle.getText().toString());
    assertEquals("The current North Star (approx).", infoDesc.getText().toString());

    // Straight down nothing is above the horizon.
    drag(0, -2000);
    tap(sky.getWidth() / 2f, sky.getHeight() / 2f);
    assertEquals(View.GONE, infoPanel.getVisibility());
  }

  @Test
  public void dragMovesTheLabelsWithTheFingerAndPitchStopsAt89() {
    SkyRenderer.ScreenLabel before = polarisInView();
    // Dragging right by 40 px and down by 20 px must move Polaris's label more than 20 px and 10
    // px the same way, so labels follow the finger.
    drag(40, 20);
    SkyRenderer.ScreenLabel after = label("Polaris");
    assertTrue(after.x > before.x + 20);
    assertTrue(after.y > before.y + 10);

    // 2000 px overshoots the limit. Pitch is clamped at exactly 89 degrees rather than wrapping
    // around.
    drag(0, 2000);
    assertEquals(89f, field("pitchDeg"), 0f);
    drag(0, -4000);
    assertEquals(-89f, field("pitchDeg"), 0f);
  }

  @Test
  public void zoomButtonsAndPinchChangeTheFieldOfViewWithinLimits() {
    SkyRenderer.ScreenLabel wide = polarisInView();
    float cy = sky.getHeight() / 2f;
    // One zoom-in step takes the field of view from its start down to 60 degrees.
    plus.performClick();
    run(50);
    assertEquals(60f, field("fovDeg"), 0f);
    SkyRenderer.ScreenLabel narrow = label("Polaris");
    // A narrower view magnifies the sky, so Polaris (12 px under its label) lies farther from the
    // vertical center than it did before.
    assertTrue(Math.abs(narrow.y + 12f - cy) > Math.abs(wide.y + 12f - cy));
    minus.performClick();
    minus.performClick();
    run(50);
    assertEquals(80f, field("fovDeg"), 0f);

    // Twenty steps overshoot both ends, and the field of view is clamped at 5 and 140 degrees.
    for (int i = 0; i < 20; i++) plus.performClick();
    run(50);
    assertEquals(5f, field("fovDeg"), 0f);
    for (int i = 0; i < 20; i++) minus.performClick();
    run(50);
    assertEquals(140f, field("fovDeg"), 0f);

    // Spreading two fingers from 100 to 200 px apart narrows the view by 3 degrees.
    touch(MotionEvent.ACTION_DOWN, 100, 200);
    // The first finger went down at x 100. The pointer index bits in this action mark pointer 1,
    // at x 200, as the one joining. Both fingers then move out to 50 and 250.
    twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
    twoFingers(MotionEvent.ACTION_MOVE, 50, 250);
    run(50);
    assertEquals(137f, field("fovDeg"), 0.01f);
  }

  @Test
  public void labelsNameVisibleObjectsInsideTheViewAndAtMost70() {
    // From 70 degrees, seven 10 degree steps reach the 140 degree ceiling, so many objects fit on
    // screen at once.
    for (int i = 0; i < 7; i++) minus.performClick();
    polarisInView();
    SkyRenderer.ScreenLabel[] labels = shown();
    assertTrue(labels.length > 3);
    assertTrue(labels.length <= 70);
    for (SkyRenderer.ScreenLabel l : labels) {
      assertTrue(l.text, l.x >= 0 && l.x <= sky.getWidth());
      // The lower bound of -12 allows for a label drawn 12 px above an object at the top edge.
      assertTrue(l.text, l.y >= -12 && l.y <= sky.getHeight() - 12);
    }
  }

  @Test
  public void settingsMenuTogglesOptionsAndJogsTime() {
    gear.performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    Menu menu = popup.getMenu();
    String[] titles = {"Show trajectory of selected", "Show labels", "Show horizon line",
        "Night mode (red)", "Time +1h", "Time -1h", "Time reset"};
    assertEquals(titles.length, menu.size());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], menu.getItem(i).getTitle().toString());
      // Only the first four items are checkable toggles, and of those only the labels item starts
      // checked.
      assertEquals(i < 4, menu.getItem(i).isCheckable());
      assertEquals(i == 1, menu.getItem(i).isChecked());
    }
    // Clicks are simulated by calling the listener directly, which returns true for a handled
    // item.
    PopupMenu.OnMenuItemClickListener click = shadowOf(popup).getOnMenuItemClickListener();
    SkyRenderer r = renderer();

    MenuItem labels = menu.getItem(1);
    assertTrue(click.onMenuItemClick(labels));
    assertFalse(labels.isChecked());
    assertEquals("Labels OFF", ShadowToast.getTextOfLatestToast());
    run(50);
    // With labels off, the next frame publishes an empty label array.
    assertEquals(0, shown().length);
    click.onMenuItemClick(labels);
    assertTrue(labels.isChecked());

    MenuItem night = menu.getItem(3);
    click.onMenuItemClick(night);
    assertTrue(night.isChecked());
    assertEquals("Night mode ON", ShadowToast.getTextOfLatestToast());
    polarisInView();
    // In night mode every label is drawn in the same opaque red.
    for (SkyRenderer.ScreenLabel l : shown()) assertEquals(0xFFFF3333, l.argb);

    MenuItem trajectory = menu.getItem(0);
    click.onMenuItemClick(trajectory);
    assertTrue(trajectory.isChecked());
    assertEquals("Trajectory ON", ShadowToast.getTextOfLatestToast());
    search("Dubhe");
    // Dubhe never sets: all 33 samples over 8 hours are above the horizon.
    assertEquals(33, (int) ReflectionHelpers.<Integer>getField(r, "trajCount"));

    MenuItem horizon = menu.getItem(2);
    click.onMenuItemClick(horizon);
    assertTrue(horizon.isChecked());
    assertEquals("Horizon ON", ShadowToast.getTextOfLatestToast());
    run(50);
    // The horizon toggle reaches the renderer through its queued events.
    assertTrue(ReflectionHelpers.<Boolean>getField(r, "showHorizonLine"));

    click.onMenuItemClick(menu.getItem(4));
    assertEquals("Time +1h", ShadowToast.getTextOfLatestToast());
    run(50);
    assertEquals(3_600_000L, simulatedOffsetMs(), 5_000L);
    // +1 h followed by −1 h twice leaves a net shift of −1 h.
    click.onMenuItemClick(menu.getItem(5));
    click.onMenuItemClick(menu.getItem(5));
    run(50);
    assertEquals(-3_600_000L, simulatedOffsetMs(), 5_000L);
    // Reset brings the sky's time back to the wall clock.
    click.onMenuItemClick(menu.getItem(6));
    assertEquals("Time reset", ShadowToast.getTextOfLatestToast());
    run(50);
    assertEquals(0L, simulatedOffsetMs(), 5_000L);
  }

  @Test
  public void pauseStopsFramesAndLabelLoopAndResumeRestartsThem() {
    // After pausing, no frame runs, so the renderer's label snapshot and the overlay's array stay
    // the same objects.
    controller.pause();
    // Each frame publishes a new label array, so an unchanged array means no frame ran.
    SkyRenderer.ScreenLabel[] drawn = renderer().getLabelsSnapshot();
    SkyRenderer.ScreenLabel[] before = shown();
    plus.performClick();
    run(500);
    // The zoom still reaches the renderer, as a device's GL thread runs queued events while paused.
    assertEquals(60f, field("fovDeg"), 0f);
    assertSame(drawn, renderer().getLabelsSnapshot());
    assertSame(before, shown());
    // Nothing is left scheduled on the main looper, so both the frame loop and the label loop have
    // stopped.
    assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

    controller.resume();
    // Resuming restarts both loops, and 100 ms is enough for at least one new frame and one label
    // publish.
    run(100);
    assertNotSame(drawn, renderer().getLabelsSnapshot());
    assertNotSame(before, shown());
  }
}
