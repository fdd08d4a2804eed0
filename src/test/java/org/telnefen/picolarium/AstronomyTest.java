package org.telnefen.picolarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AstronomyTest {
  private static final double LAT = 49.43;
  private static final double LON = 18.79;
  // 2024-01-01T00:00:00Z
  private static final long T = 1_704_067_200_000L;

  @Test
  public void julianDayOfTheUnixEpoch() {
    assertEquals(2440587.5, Astronomy.julianDayUtc(0L), 0.0);
  }

  @Test
  public void siderealTimeWrapsBeforeJ2000AndForWestLongitudes() {
    // At 1970-01-01 0h UT the mean sidereal time at Greenwich was 6h 40m 55s.
    double gmst = Astronomy.gmstHours(2440587.5);
    assertEquals(6.682, gmst, 0.001);
    assertEquals(gmst - 12 + 24, Astronomy.lstHours(2440587.5, -180), 1e-9);
    double lst = Astronomy.lstHours(Astronomy.julianDayUtc(T), -170);
    assertTrue(lst >= 0 && lst < 24);
  }

  @Test
  public void altAzAtTransitPoleAndRising() {
    double lst = Astronomy.lstHours(Astronomy.julianDayUtc(T), LON);
    assertEquals(90, Astronomy.radecToAltAz(lst, LAT, LAT, LON, T).altDeg, 0.01);

    Astronomy.AltAz pole = Astronomy.radecToAltAz(3.0, 90, LAT, LON, T);
    assertEquals(LAT, pole.altDeg, 0.05);

    // Six hours before transit a star on the equator rises due east, lifted by refraction.
    Astronomy.AltAz rising = Astronomy.radecToAltAz((lst + 6) % 24, 0, LAT, LON, T);
    assertEquals(90, rising.azDeg, 0.01);
    assertEquals(0.48, rising.altDeg, 0.02);

    // Twelve hours from transit it is at -(90 - lat), below -1 degree and unrefracted.
    Astronomy.AltAz below = Astronomy.radecToAltAz((lst + 12) % 24, 0, LAT, LON, T);
    assertEquals(-(90 - LAT), below.altDeg, 1e-6);
  }

  @Test
  public void directionIsEastUpAndMinusNorth() {
    float[] east = Astronomy.altAzToDirection(0, 90);
    assertEquals(1, east[0], 1e-6);
    float[] north = Astronomy.altAzToDirection(0, 0);
    assertEquals(-1, north[2], 1e-6);
    assertEquals(1, Astronomy.altAzToDirection(90, 0)[1], 1e-6);
  }
}
