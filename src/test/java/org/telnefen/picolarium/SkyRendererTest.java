/*
 * Exercises the renderer's name search directly, with no view or GL surface. focusOnName reports
 * whether a name matched and gives the catalogue's spelling of the match. A found name also turns
 * the view, while blank input leaves the yaw and pitch alone.
 */
package org.telnefen.picolarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SkyRendererTest {
  private final SkyRenderer renderer = new SkyRenderer();

  private String found(String query) {
    // The query text is passed along with the assertion, so a failure names the query that missed.
    SkyRenderer.FocusResult r = renderer.focusOnName(query);
    assertTrue(query, r.found);
    return r.title;
  }

  @Test
  public void searchMatchesNamesIgnoringCase() {
    assertEquals("Dubhe", found("dUBHE"));
    assertEquals("Venus", found("VENUS"));
  }

  @Test
  public void substringsCountFromThreeLettersAndStarsComeFirst() {
    // "ve" is in Vega and Venus, but is no whole name.
    assertFalse(renderer.focusOnName("ve").found);
    // "mar" is in Acamar, Markab and Mars: the first star in catalogue order wins.
    assertEquals("Acamar", found("mar"));
    // Four letters found inside a single name are enough for a match.
    assertEquals("Makemake", found("kema"));
  }

  @Test
  public void blankQueryIsNotFoundAndLeavesTheView() {
    found("Vega");
    float yaw = ReflectionHelpers.getField(renderer, "yawDeg");
    float pitch = ReflectionHelpers.getField(renderer, "pitchDeg");
    // Input that is all whitespace, or null, reports not found and keeps the angles the Vega
    // search set.
    assertFalse(renderer.focusOnName(" \t ").found);
    assertFalse(renderer.focusOnName(null).found);
    assertEquals(yaw, ReflectionHelpers.<Float>getField(renderer, "yawDeg"), 0f);
    assertEquals(pitch, ReflectionHelpers.<Float>getField(renderer, "pitchDeg"), 0f);
  }
}
