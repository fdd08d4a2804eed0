/*
 * Checks how the splash screen leads to the main screen by advancing the main looper's clock and
 * reading which activity it asked to start. On the current API level a warning overlay waits for
 * Continue, which shows a spinner and opens the main screen 3 s later. Exit, or back during the
 * wait, finishes without opening it. With SDK_INT forced to 28 the overlay stays hidden and the
 * main screen opens 5 s after creation.
 */
package org.telnefen.picolarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  /**
   * This is the main looper all the tests share. idleFor moves its clock forward and runs whatever
   * falls due.
   */
  private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

  @Test
  public void continueShowsSpinnerAndOpensMainAfterThreeSeconds() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    View overlay = splash.findViewById(R.id.warningOverlay);
    View spinner = splash.findViewById(R.id.loadingSpinner);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(View.GONE, spinner.getVisibility());

    splash.findViewById(R.id.continueButton).performClick();
    assertEquals(View.GONE, overlay.getVisibility());
    assertEquals(View.VISIBLE, spinner.getVisibility());

    // 2999 ms is one short of the delay, so nothing has started yet. The next millisecond brings
    // both the start and the finish.
    looper.idleFor(Duration.ofMillis(2999));
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertFalse(splash.isFinishing());
    looper.idleFor(Duration.ofMillis(1));
    Intent started = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void backAfterContinueDoesNotOpenMain() {
    ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
    SplashActivity splash = controller.get();
    splash.findViewById(R.id.continueButton).performClick();
    looper.idleFor(Duration.ofMillis(1000));
    // Back during the wait finishes the splash. After the full teardown, 10 s of idling still
    // starts nothing.
    splash.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(splash.isFinishing());
    controller.pause().stop().destroy();
    looper.idleFor(Duration.ofSeconds(10));
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  @Test
  public void exitFinishesWithoutOpeningMain() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // Exit finishes at once, and 10 s of idling covers both delays without anything starting.
    splash.findViewById(R.id.exitButton).performClick();
    looper.idleFor(Duration.ofSeconds(10));
    assertTrue(splash.isFinishing());
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  @Test
  public void upToApi28OpensMainAfterFiveSeconds() {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static final field set through reflection. The finally block restores it so
    // later tests see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      long created = SystemClock.uptimeMillis();
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      // At API 28 no warning is shown, and the launch is timed instead.
      assertEquals(View.GONE, splash.findViewById(R.id.warningOverlay).getVisibility());
      // Setup's own frames move the clock, so the 5 s count from creation.
      looper.idleFor(Duration.ofMillis(created + 4999 - SystemClock.uptimeMillis()));
      assertNull(shadowOf(splash).getNextStartedActivity());
      looper.idleFor(Duration.ofMillis(1));
      Intent started = shadowOf(splash).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
      assertTrue(splash.isFinishing());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
