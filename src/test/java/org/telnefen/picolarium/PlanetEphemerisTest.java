/*
 * Checks the planet ephemeris against the Sun's known place at an equinox and a solstice, and
 * against coordinate ranges over more than a century of times. Each case converts a Unix time into
 * a Julian day and reads one call that returns a position for every body, in the order of the body
 * table.
 */
package org.telnefen.picolarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlanetEphemerisTest {
  /**
   * The Sun is element 0 of the returned array.
   */
  private static PlanetEphemeris.RaDec sunAt(long unixMillis) {
    return PlanetEphemeris.computeRaDecAll(Astronomy.julianDayUtc(unixMillis))[0];
  }

  @Test
  public void sunAtEquinoxAndSolstice() {
    // Positions are J2000 without precession, so the equinox and solstice of 2000 are used.
    // March equinox 2000-03-20T07:35Z: RA 0 h, Dec 0.
    PlanetEphemeris.RaDec march = sunAt(953_537_700_000L);
    // An RA near 0 may come out just below 24 h, so the distance to 0 is measured around the wrap.
    assertEquals(0, Math.min(march.raHours, 24 - march.raHours), 0.005);
    assertEquals(0, march.decDeg, 0.02);
    // June solstice 2000-06-21T01:48Z: RA 6 h, Dec +23.44.
    PlanetEphemeris.RaDec june = sunAt(961_552_080_000L);
    assertEquals(6, june.raHours, 0.005);
    assertEquals(23.44, june.decDeg, 0.02);
  }

  @Test
  public void everyBodyButEarthHasAPositionInRange() {
    // Fourteen instants starting at the Unix epoch, spaced 3e11 ms (about 9.5 years) apart.
    for (long t = 0; t < 4_000_000_000_000L; t += 300_000_000_000L) {
      PlanetEphemeris.RaDec[] all = PlanetEphemeris.computeRaDecAll(Astronomy.julianDayUtc(t));
      assertEquals(PlanetEphemeris.BODIES.length, all.length);
      for (int i = 0; i < all.length; i++) {
        String name = PlanetEphemeris.BODIES[i].name;
        if (name.equals("Earth")) {
          // Earth has no position in its own sky, so both of its coordinates are NaN.
          assertTrue(Double.isNaN(all[i].raHours) && Double.isNaN(all[i].decDeg));
        } else {
          assertTrue(name, all[i].raHours >= 0 && all[i].raHours < 24);
          assertTrue(name, all[i].decDeg >= -90 && all[i].decDeg <= 90);
        }
      }
    }
  }
}
