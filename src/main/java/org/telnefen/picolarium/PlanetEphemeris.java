package org.telnefen.picolarium;

/**
 * Approximate planet/dwarf planet direction from Earth using mean orbital elements with linear
 * secular rates (T2A) and additional mean-anomaly corrections for Jupiter..Neptune (T2B).
 * Pluto and Makemake are computed as plain Kepler orbits.
 */
public final class PlanetEphemeris {
  private PlanetEphemeris() {}

  public enum Kind { SUN, PLANET, DWARF, LOCAL }

  public static final class Body {
    public final String name;
    public final String desc;
    public final Kind kind;

    Body(String name, String desc, Kind kind) {
      this.name = name;
      this.desc = desc;
      this.kind = kind;
    }
  }

  public static final class RaDec {
    public final double raHours; // [0,24)
    public final double decDeg;  // [-90,90]

    RaDec(double raHours, double decDeg) {
      this.raHours = raHours;
      this.decDeg = decDeg;
    }
  }

  /**
   * The order is fixed: computeRaDecAll writes out[i] for BODIES[i] by hard-coded index.
   */
  public static final Body[] BODIES = new Body[] {
      new Body("Sun", "Our star.", Kind.SUN),
      new Body("Mercury", "The closest planet to the Sun.", Kind.PLANET),
      new Body("Venus", "The brightest planet in the sky.", Kind.PLANET),
      new Body("Earth", "You're standing on it.", Kind.LOCAL),
      new Body("Mars", "The red planet.", Kind.PLANET),
      new Body("Jupiter", "The largest planet.", Kind.PLANET),
      new Body("Saturn", "A gas giant with rings.", Kind.PLANET),
      new Body("Uranus", "An ice giant.", Kind.PLANET),
      new Body("Neptune", "A distant ice giant.", Kind.PLANET),
      new Body("Pluto", "A dwarf planet in the Kuiper belt.", Kind.DWARF),
      new Body("Makemake", "A dwarf planet in the Kuiper belt.", Kind.DWARF),
  };

  // Reference date for T in Julian centuries (J2000).
  private static final double J2000_JD_TT = 2451545.0;

  // --- T2A coefficients ---
  //
  // For each body:
  //  a0,ad -> a(T) = a0 + ad*T (AU)
  //  e0,ed -> e(T) = e0 + ed*T
  //  i0,id -> i(T) = i0 + id*T (deg)
  //  L0,Ld -> L(T) = L0 + Ld*T (deg)
  //  pi0,pid -> varpi(T) = pi0 + pid*T (deg)
  //  w0,wd -> Omega(T) = w0 + wd*T (deg)
  //
  // w here is the node longitude (Ω).
  private static final double[][] T2A = new double[][] {
      //a0        ad        e0        ed        i0        id        L0        Ld         pi0      pid        w0       wd
      {0.38709843, 0.00000000, 0.20563661, 0.00002123,  7.00559432, -0.00590158, 252.25166724, 149472.67486623, 77.45771895,  0.15940013, 48.33961819, -0.12214182}, // Mercury
      {0.72332102,-0.00000026, 0.00676399,-0.00005107,  3.39777545,  0.00043494, 181.97970850,  58517.81560260,131.76755713,  0.05679648, 76.67261496, -0.27274174}, // Venus
      {1.00000018,-0.00000003, 0.01673163,-0.00003661, -0.00054346, -0.01337178, 100.46691572,  35999.37306329,102.93005885,  0.31795260, -5.11260389, -0.24123856}, // Earth-Moon Barycenter (EMB)
      {1.52371243, 0.00000097, 0.09336511, 0.00009149,  1.85181869, -0.00724757,  -4.56813164, 19140.29934243,-23.91744784,  0.45223625, 49.71320984, -0.26852431}, // Mars
      {5.20248019,-0.00002864, 0.04853590, 0.00018026,  1.29861416, -0.00322699,  34.33479152,  3034.90371757, 14.27495244,  0.18199196,100.29282654,  0.13024619}, // Jupiter
      {9.54149883,-0.00003065, 0.05550825,-0.00032044,  2.49424102,  0.00451969,  50.07571329,  1222.11494724, 92.86136063,  0.54179478,113.63998702, -0.25015002}, // Saturn
      {19.18797948,-0.00020455, 0.04685740,-0.00001550,  0.77298127, -0.00180155, 314.20276625,  428.49512595,172.43404441,  0.09266985, 73.96250215,  0.05739699}, // Uranus
      {30.06952752, 0.00006447, 0.00895439, 0.00000818,  1.77005520,  0.00022400, 304.22289287,  218.46515314, 46.68158724,  0.01009938,131.78635853, -0.00606302}, // Neptune
      // Pluto and Makemake are computed as Kepler orbits instead (see below).
  };

  // --- T2B corrections ---
  //
  // Only for Jupiter(4), Saturn(5), Uranus(6), Neptune(7).
  //
  // Row layout: [b, c, s, f]
  //  F = b*T^2 + c*cos(f*T) + s*sin(f*T) (deg), with f*T in degrees.
  //
  // F is applied as an additive mean-anomaly correction.
  private static final double[][] T2B = new double[][] {
      // Jupiter
      {-0.00012452, 0.0606406, -0.35635438, 38.35125},
      // Saturn
      {0.00025899, -0.13434469, 0.87320147, 38.35125},
      // Uranus
      {0.00058331, -0.97731848, 0.17689245, 7.67025},
      // Neptune
      {-0.00041348, 0.68346318, -0.10162547, 7.67025},
  };

  // --- Pluto elliptical elements ---
  // Values in deg and AU; mean motion in deg/day.
  private static final KeplerBody PLUTO = new KeplerBody(
      39.4821,              // a (AU)
      0.24883,              // e
      17.14001,             // i (deg)
      110.3,                // node Ω0 (deg)
      113.76,               // argperi ω0 (deg)
      0.003973966,          // mean motion n (deg/day)
      jdFromYmd(1990,1,13)  // time of perihelion passage
  );

  // --- Makemake elliptical elements ---
  private static final KeplerBody MAKEMAKE = new KeplerBody(
      45.4307,              // a (AU)
      0.16125,              // e
      28.98347,             // i (deg)
      79.6194,              // Ω (deg)
      294.835,              // ω (deg)
      0.0032187,            // n (deg/day)
      jdFromYmd(1879,8,16)  // time of perihelion passage
  );

  /**
   * Compute geocentric RA/dec (lon/lat not applied here) for all BODIES.
   * jdUtc is used directly as the time argument for T2A.
   */
  public static RaDec[] computeRaDecAll(double jdUtc) {
    // T2A row 2 is the Earth-Moon barycenter, and every geocentric vector below is the body's
    // heliocentric position minus this one. T2A rows are offset from BODIES: row 0 is Mercury,
    // which is BODIES[1].
    Vec3 earthHelio = t2aHeliocentricEcliptic(jdUtc, 2); // EMB (J2000 ecliptic)

    // The Sun, seen from Earth, lies along the negated heliocentric Earth vector.
    RaDec[] out = new RaDec[BODIES.length];

    // Sun from -earthHelio
    out[0] = eclToRaDec(new Vec3(-earthHelio.x, -earthHelio.y, -earthHelio.z));

    // Mercury, Venus
    out[1] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 0).minus(earthHelio));
    out[2] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 1).minus(earthHelio));

    // Earth
    out[3] = new RaDec(Double.NaN, Double.NaN);

    // Mars, Jupiter, Saturn, Uranus, Neptune
    out[4] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 3).minus(earthHelio));
    // Rows 4..7 also get the T2B corrections inside t2aHeliocentricEcliptic.
    out[5] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 4).minus(earthHelio));
    out[6] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 5).minus(earthHelio));
    out[7] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 6).minus(earthHelio));
    out[8] = eclToRaDec(t2aHeliocentricEcliptic(jdUtc, 7).minus(earthHelio));

    // Pluto + Makemake (Kepler)
    out[9]  = eclToRaDec(keplerHeliocentricEcliptic(jdUtc, PLUTO).minus(earthHelio));
    out[10] = eclToRaDec(keplerHeliocentricEcliptic(jdUtc, MAKEMAKE).minus(earthHelio));

    return out;
  }

  // ------------------------------------------------------------------------------
  // T2A implementation for bodies 0..7, plus T2B corrections for Jupiter..Neptune
  // ------------------------------------------------------------------------------

  private static Vec3 t2aHeliocentricEcliptic(double jdUtc, int idx) {
    // Time in Julian centuries past J2000.
    double T = (jdUtc - J2000_JD_TT) / 36525.0;

    // [a,e,i,L,pi,w]
    double[] e = T2A[idx];

    // a(T): AU, e(T): dimensionless, i(T): deg, L(T): deg
    double a = e[0] + e[1] * T;
    // T is centuries from J2000. For example, JD 2451545 + 36525 gives T = 1, and every rate term
    // then adds exactly its coefficient.
    double ecc = e[2] + e[3] * T;
    double Ideg = e[4] + e[5] * T;
    double Ldeg = e[6] + e[7] * T;

    // varpi = omega + Omega (ecliptic longitude of perihelion)
    double varpiDeg = e[8] + e[9] * T;   // pi(T)
    double OmegaDeg = e[10] + e[11] * T; // w(T) = Omega(T)

    // Derived:
    // omega = varpi - Omega
    // M = L - varpi
    double omegaDeg = varpiDeg - OmegaDeg;
    double Mdeg     = Ldeg - varpiDeg;

    // Apply T2B corrections (Jupiter..Neptune only).
    // F = b*T^2 + c*cos(f*T) + s*sin(f*T), with angle in degrees.
    if (idx >= 4 && idx <= 7) {
      // T2B row 0 is Jupiter, so idx - 4 lines it up with T2A rows 4..7.
      double[] corr = T2B[idx - 4]; // [b, c, s, f]
      double b = corr[0];
      double c = corr[1];
      double s = corr[2];
      double f = corr[3];

      // f*T is in degrees, so Jupiter at T = 1 gives an argument of 38.35 degrees before the
      // conversion to radians.
      double arg = Math.toRadians(f * T); // f*T is degrees

      // Treat as mean-anomaly correction:
      Mdeg = Mdeg + b * T * T + (c * Math.cos(arg)) + (s * Math.sin(arg));
    }

    // Wrapping to [-180,180] keeps the Newton start in solveKepler near its root.
    double mdegWrapped = wrap180(Mdeg);

    // Convert to radians for solving.
    double I = Math.toRadians(Ideg);
    double L = Math.toRadians(Ldeg);

    // Angles for rotation: w=Ω, ω_perihelion
    double Omega = Math.toRadians(OmegaDeg);
    double omega = Math.toRadians(omegaDeg);

    // Solve Kepler for eccentric anomaly E: M = E - e sin E
    // M in radians.
    double M = Math.toRadians(mdegWrapped);

    // Solve Kepler for E using the *wrapped* M (we already did wrap Mdeg above)
    double E = solveKepler(M, ecc);


    // Position in orbital plane (x along perihelion)
    double xPrime = a * (Math.cos(E) - ecc);
    double yPrime = a * (Math.sqrt(1.0 - ecc * ecc) * Math.sin(E));

    // Rotate into ecliptic J2000 (standard 3-1-3-ish sequence)
    double cosw = Math.cos(omega), sinw = Math.sin(omega);
    double cosO = Math.cos(Omega), sinO = Math.sin(Omega);
    double cosI = Math.cos(I), sinI = Math.sin(I);

    double x = (cosw * cosO - sinw * sinO * cosI) * xPrime + (-sinw * cosO - cosw * sinO * cosI) * yPrime;
    double y = (cosw * sinO + sinw * cosO * cosI) * xPrime + (-sinw * sinO + cosw * cosO * cosI) * yPrime;
    double z = (sinw * sinI) * xPrime + (cosw * sinI) * yPrime;

    return new Vec3(x, y, z);
  }

  // ------------------------------------------------------------------------------
  // Kepler implementation for Pluto + Makemake
  // ------------------------------------------------------------------------------

  private static final class KeplerBody {
    final double a;        // AU
    final double e;        // dimensionless
    final double iDeg;     // deg
    final double nodeDeg;  // Ω deg
    final double argPeriDeg; // ω deg
    final double nDegPerDay; // deg/day
    final double tpJd;     // JD at perihelion passage

    KeplerBody(double a, double e, double iDeg, double nodeDeg, double argPeriDeg, double nDegPerDay, double tpJd) {
      this.a = a;
      this.e = e;
      this.iDeg = iDeg;
      this.nodeDeg = nodeDeg;
      this.argPeriDeg = argPeriDeg;
      this.nDegPerDay = nDegPerDay;
      this.tpJd = tpJd;
    }
  }

  private static Vec3 keplerHeliocentricEcliptic(double jdUtc, KeplerBody b) {
    double days = (jdUtc - b.tpJd);
    // Java % keeps the sign, so dates before perihelion give a negative remainder. Adding 360 maps
    // the result into [0,360).
    double Mdeg = (b.nDegPerDay * days) % 360.0;
    if (Mdeg < 0) Mdeg += 360.0;
    double M = Math.toRadians(Mdeg);

    double E = solveKepler(M, b.e);

    // Orbital plane coords (x along perihelion)
    double xPrime = b.a * (Math.cos(E) - b.e);
    double yPrime = b.a * (Math.sqrt(1.0 - b.e * b.e) * Math.sin(E));

    double I = Math.toRadians(b.iDeg);
    double Omega = Math.toRadians(b.nodeDeg);
    double omega = Math.toRadians(b.argPeriDeg);

    double cosw = Math.cos(omega), sinw = Math.sin(omega);
    double cosO = Math.cos(Omega), sinO = Math.sin(Omega);
    double cosI = Math.cos(I), sinI = Math.sin(I);

    double x = (cosw * cosO - sinw * sinO * cosI) * xPrime + (-sinw * cosO - cosw * sinO * cosI) * yPrime;
    double y = (cosw * sinO + sinw * cosO * cosI) * xPrime + (-sinw * sinO + cosw * cosO * cosI) * yPrime;
    double z = (sinw * sinI) * xPrime + (cosw * sinI) * yPrime;

    return new Vec3(x, y, z);
  }

  /**
   * Newton's method starts from M + e sin M and runs a fixed 8 steps with no tolerance check. fp =
   * 1 - e cos E stays positive for any e < 1, so the step never divides by zero.
   */
  private static double solveKepler(double M, double e) {
    double E = M + e * Math.sin(M);
    for (int k = 0; k < 8; k++) {
      double f = E - e * Math.sin(E) - M;
      double fp = 1.0 - e * Math.cos(E);
      E = E - f / fp;
    }
    return E;
  }

  // ------------------------------------------------------------------------------
  // Shared conversion: ecliptic J2000 -> equatorial J2000 -> RA/dec
  // ------------------------------------------------------------------------------

  private static RaDec eclToRaDec(Vec3 ecl) {
    // Rotating about the shared x axis (the equinox direction) by the obliquity turns ecliptic
    // axes into equatorial axes.
    final double eps = Math.toRadians(23.43928); // J2000 mean obliquity

    // Ecliptic -> equatorial (rotate around X by -eps)
    double x = ecl.x;
    double y = ecl.y * Math.cos(eps) - ecl.z * Math.sin(eps);
    double z = ecl.y * Math.sin(eps) + ecl.z * Math.cos(eps);

    double ra = Math.atan2(y, x);
    // atan2 returns (-pi, pi], and shifting negatives keeps raHours in [0,24).
    if (ra < 0) ra += 2.0 * Math.PI;

    double r = Math.sqrt(x * x + y * y);
    // Because r >= 0, dec falls in [-90,90]. A zero vector gives 0 for both RA and dec.
    double dec = Math.atan2(z, r);

    // There are 15 degrees per hour of RA, so 90 degrees becomes 6 h.
    double raHours = Math.toDegrees(ra) / 15.0;
    double decDeg = Math.toDegrees(dec);

    return new RaDec(raHours, decDeg);
  }

  // ------------------------------------------------------------------------------
  // Math helpers
  // ------------------------------------------------------------------------------

  private static final class Vec3 {
    final double x, y, z;
    Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    Vec3 minus(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
  }

  private static double wrap180(double deg) {
    // d is in (-360,360) after %, and one adjustment brings it into [-180,180].
    double d = deg % 360.0;
    if (d > 180.0) d -= 360.0;
    if (d < -180.0) d += 360.0;
    return d;
  }

  private static double jdFromYmd(int y, int m, int d) {
    // Integer Gregorian date -> JD at 00:00 UTC.
    int a = (14 - m) / 12;
    int yy = y + 4800 - a;
    int mm = m + 12 * a - 3;
    int jdn = d + ((153 * mm + 2) / 5) + (365 * yy) + (yy / 4) - (yy / 100) + (yy / 400) - 32045;
    return jdn - 0.5;
  }
}
