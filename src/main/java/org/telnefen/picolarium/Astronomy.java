/*
 * Converts catalogue right ascension and declination into the altitude and azimuth an observer
 * sees at a given Unix time, and turns altitude and azimuth into a 3D unit vector. radecToAltAz
 * chains the steps: Julian Day, then sidereal time at the longitude, then hour angle, then the
 * spherical transform, then a refraction lift on the altitude. The class keeps no state, and every
 * method is a pure static function.
 */
package org.telnefen.picolarium;

/**
 * Small astronomy utilities for converting ICRS RA/Dec (J2000-ish) into local Alt/Az.
 *
 * Notes / scope:
 * - Uses UTC time and Earth rotation (LST) for az/alt.
 * - Ignores precession (J2000 -> now).
 * - Applies a very light atmospheric refraction model (Saemundsson-ish) for altitudes
 *   at or above -1 deg.
 */
public final class Astronomy {
  private Astronomy() {}

  /**
   * Immutable result in degrees, where altDeg already includes the refraction correction from
   * applyAtmosphericRefractionDeg.
   */
  public static final class AltAz {
    public final double altDeg;
    public final double azDeg; // 0=N, 90=E

    public AltAz(double altDeg, double azDeg) {
      this.altDeg = altDeg;
      this.azDeg = azDeg;
    }
  }

  /** Julian Day (UTC) for Unix millis. */
  public static double julianDayUtc(long unixMillis) {
    // JD_unix = 2440587.5 is epoch at 1970-01-01
    return unixMillis / 86400000.0 + 2440587.5;
  }

  /** GMST in hours (UTC). */
  public static double gmstHours(double jd) {
    // Example: jd 2451545.0 gives d = 0 and a GMST of 18.697374558 h. Each later day adds about
    // 24.0657 h, which wraps to roughly +0.0657 h.
    double d = jd - 2451545.0; // days since J2000
    double gmst = 18.697374558 + 24.06570982441908 * d;
    // Java's % keeps the sign of the dividend, so a time before J2000 can give a negative
    // remainder, and the next line shifts it into 0..24.
    gmst %= 24.0;
    if (gmst < 0) gmst += 24.0;
    return gmst;
  }

  /** Local Sidereal Time in hours. */
  public static double lstHours(double jd, double lonDeg) {
    // Longitude divided by 15 gives hours. Example: a GMST of 23 h at lon +30 gives 25 h, which
    // wraps to 1 h, and a GMST of 3 h at lon -90 gives -3 h, which becomes 21 h.
    double h = gmstHours(jd) + (lonDeg / 15.0);
    h %= 24.0;
    if (h < 0) h += 24.0;
    return h;
  }

  /**
   * Convert RA/Dec to Alt/Az.
   *
   * @param raHours RA in hours (0..24)
   * @param decDeg Dec in degrees (-90..90)
   * @param latDeg observer latitude in degrees
   * @param lonDeg observer longitude in degrees (east positive)
   * @param unixMillis UTC time in ms
   */
  public static AltAz radecToAltAz(double raHours, double decDeg, double latDeg, double lonDeg, long unixMillis) {
    double jd = julianDayUtc(unixMillis);
    double lst = lstHours(jd, lonDeg);

    double hourAngleDeg = (lst - raHours) * 15.0; // LST - RA
    double ha = Math.toRadians(normalizeDeg(hourAngleDeg));
    double dec = Math.toRadians(decDeg);
    double lat = Math.toRadians(latDeg);

    // Altitude
    double sinAlt = Math.sin(dec) * Math.sin(lat) + Math.cos(dec) * Math.cos(lat) * Math.cos(ha);
    double alt = Math.asin(sinAlt);

    // Azimuth (measured from North, increasing eastwards)
    double cosAz = (Math.sin(dec) - Math.sin(alt) * Math.sin(lat)) / (Math.cos(alt) * Math.cos(lat));
    cosAz = clamp(cosAz, -1.0, 1.0);
    double sinAz = -Math.cos(dec) * Math.sin(ha) / Math.cos(alt);
    // atan2 takes the quadrant from the signs of both terms. A positive hour angle (west of the
    // meridian) makes sinAz negative, and the next line shifts that result into 180..360 deg.
    double az = Math.atan2(sinAz, cosAz); // returns -pi..pi
    if (az < 0) az += 2.0 * Math.PI;

    double altDeg = Math.toDegrees(alt);
    double altDegR = applyAtmosphericRefractionDeg(altDeg);
    return new AltAz(altDegR, Math.toDegrees(az));
  }

  /** Convert Alt/Az to a unit direction for x=East, y=Up, z=-North (right-handed with north forward). */
  public static float[] altAzToDirection(float altDeg, float azDeg) {
    double alt = Math.toRadians(altDeg);
    double az = Math.toRadians(azDeg);
    double x = Math.cos(alt) * Math.sin(az);
    double z = Math.cos(alt) * Math.cos(az);
    double y = Math.sin(alt);
    return new float[] {(float) x, (float) y, (float) (-z)};
  }

  private static double applyAtmosphericRefractionDeg(double altDeg) {
    // Example: altDeg 0 gives a tangent argument of 0 + 10.3/5.11 ≈ 2.02 deg, with tan ≈ 0.0352,
    // so R ≈ 29 arcmin and the method returns about 0.48 deg. Altitudes below -1 deg are returned
    // unchanged.
    if (altDeg < -1.0) return altDeg;
    // No refraction at zenith
    if (altDeg > 89.9) return altDeg;

    // Saemundsson approx, returns arcminutes
    double altRad = Math.toRadians(altDeg + 10.3 / (altDeg + 5.11));
    double denom = Math.tan(altRad);
    // Avoid dividing by a near-zero tangent
    if (Math.abs(denom) < 1e-6) return altDeg;
    // R is in arcminutes
    double Rdeg = 1.02 / denom / 60.0;
    return altDeg + Rdeg;
  }

  private static double normalizeDeg(double d) {
    // Example: -30 % 360 stays -30, and adding 360 gives 330.
    d %= 360.0;
    if (d < 0) d += 360.0;
    return d;
  }

  /**
   * Limits v to [lo, hi]. A NaN v stays NaN, because Math.min and Math.max both pass NaN through.
   */
  private static double clamp(double v, double lo, double hi) {
    return Math.max(lo, Math.min(hi, v));
  }
}
