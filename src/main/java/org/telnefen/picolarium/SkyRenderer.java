/*
 * Renders a sky dome for a fixed observer as GL sprites and line strips, and keeps the hit-test
 * and label data that the UI reads back. Each frame, onDrawFrame calls updateSky, which rebuilds
 * at most every 700 ms. A rebuild converts catalog stars, generated background stars, planets and
 * generated minor bodies from RA/Dec to alt/az, writes the visible ones into one interleaved
 * sprite buffer, and republishes the pickable and labelled lists. The view matrix built from yaw
 * and pitch is mirrored by hand in pickAt (screen to world) and updateLabels (world to screen), so
 * all three must keep the same rotation order. Selection is shared through selected and
 * selectedName, which updateSky re-resolves by name after every rebuild; onSurfaceCreated must run
 * before any drawing because it allocates every buffer and program.
 */
package org.telnefen.picolarium;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Sky renderer: stars, planets, background stars and minor bodies, with interactive selection.
 *
 * - Soft-core star sprites.
 * - Screen-space labels; night mode (red) affects labels too.
 * - Zoom focus: when FOV <= 10° on the selected object, a rotating textured sphere sprite is drawn.
 */
public class SkyRenderer implements GLSurfaceView.Renderer {

    // --- State
    private double latDeg = 49.4300;
    /**
     * Observer latitude and longitude in degrees, fed into every radecToAltAz call; nothing in
     * this class changes them.
     */
    private double lonDeg = 18.7900;

    // View: yaw/pitch/fov
    private float yawDeg = 0f;
    /**
     * Pitch is held in [-89, 89] by addYawPitch and setViewToDirection so the view never reaches
     * straight up or down; yaw is left unbounded and only ever enters trig functions.
     */
    private float pitchDeg = 0f;
    /**
     * Vertical field of view in degrees, kept between MIN_FOV and MAX_FOV by addFov; it drives the
     * projection, sprite scaling, the pick ray and label projection, and at 10 or below it enables
     * the close-up sprite.
     */
    private float fovDeg = 70f;
    private static final float MIN_FOV = 5f;
    private static final float MAX_FOV = 140f;

    // Viewport
    private int vpW = 1, vpH = 1;
    /**
     * Width over height of the viewport, used both by the projection matrix and by updateLabels;
     * the two must use the same value or labels drift off their sprites.
     */
    private float aspect = 1.0f;
    /**
     * Set whenever fov or the viewport changes so onDrawFrame rebuilds proj only then; it starts
     * true so the first frame builds it.
     */
    private boolean fovDirty = true;

    // Time
    private long timeOffsetMs = 0L;

    // UI state
    private boolean showTrajectory = false;
    private boolean showLabels = true;
    private boolean showHorizonLine = false;
    private boolean nightModeRed = false;

    // Matrices
    private final float[] proj = new float[16];
    /**
     * view is rebuilt every frame from pitch and yaw; mvp = proj * view is shared by the line and
     * sprite programs.
     */
    private final float[] view = new float[16];
    private final float[] mvp  = new float[16];

    // GL resources
    private int sprProgram;
    /**
     * Locations are looked up once in onSurfaceCreated and are only valid for the program created
     * there; they are looked up again whenever the surface is recreated.
     */
    private int aCenter, aOff, aCol, aAlpha, aSize;
    private int uMvp, uViewport, uSizeScale, uMaxSizePx, uTime, uEgg, uEggType, uNight;

    private int lineProgram;
    private int aLinePos;
    private int uLineMvp, uLineColor;

    /**
     * Each sprite takes 6 vertices of SPR_STRIDE_FLOATS floats; spriteVertCount tells drawSprites
     * how many of those vertices the last updateSky actually wrote.
     */
    private FloatBuffer spriteBuf; // stars+planets+minor+bg
    /**
     * Holds exactly one sprite and is refilled on every frame the close-up is shown.
     */
    private FloatBuffer eggBuf;    // zoom focus sphere sprite (small)
    private int spriteVertCount = 0;

    private FloatBuffer horizonBuf;
    private int horizonCount = 0;

    private FloatBuffer trajBuf;
    private int trajCount = 0;

    /**
     * Per-vertex float layout: center at offsets 0-2, corner offset at 3-4, colour at 5-7, alpha
     * at 8, size at 9. drawSprites points each attribute at these same offsets, so changing the
     * layout means changing both places.
     */
    private static final int SPR_STRIDE_FLOATS = 10; // cx,cy,cz + uv(2) + col(3) + a + size
    private static final int SPR_STRIDE_BYTES  = SPR_STRIDE_FLOATS * 4;

    private static final int LINE_STRIDE_FLOATS = 3; // x,y,z
    private static final int LINE_STRIDE_BYTES  = LINE_STRIDE_FLOATS * 4;

    /**
     * Time, including timeOffsetMs, of the last sky rebuild; setting it to 0 makes the next
     * updateSky see a gap far over 700 ms and rebuild at once.
     */
    private long lastUpdateMs = 0L;

    // Background stars
    private static final int BG_STAR_COUNT = 220;
    /**
     * Background star RA (hours), Dec (degrees) and magnitude, filled once by genBackgroundStars;
     * bgCol holds three floats per star starting at index i*3.
     */
    private final float[] bgRaH  = new float[BG_STAR_COUNT];
    private final float[] bgDecD = new float[BG_STAR_COUNT];
    private final float[] bgMag  = new float[BG_STAR_COUNT];
    private final float[] bgCol  = new float[BG_STAR_COUNT * 3];

    // Minor bodies (dots)
    private static final int MINOR_COUNT = 100;
    /**
     * Minor body positions are linear in time: longitude = minorLon0 + minorRate * days since the
     * System.currentTimeMillis epoch, then wrapped to [0, 360).
     */
    private final float[] minorLon0 = new float[MINOR_COUNT]; // deg ecliptic lon at t=0
    private final float[] minorRate = new float[MINOR_COUNT]; // deg/day
    private final float[] minorLat  = new float[MINOR_COUNT]; // deg (ecliptic)

    // Picking
    static final class Pickable {
        final String name;
        final String desc;
        /**
         * Direction computed by altAzToDirection at the last rebuild, so it lags the sky until the
         * next updateSky replaces the object.
         */
        final float x,y,z;          // unit vector in world coords
        final float pickRadiusDeg;  // selection radius

        final int labelARGB;        // label text color

        // star-like color (for close-up / center dot)
        final float r,g,b;
        final float baseSize;       // base sprite size in pixels
        final float eggType;        // 0=none, 1=saturn ring

        /**
         * Catalog coordinates are kept so updateTrajectory can recompute alt/az at other times
         * without going back to the catalog.
         */
        final float raHours;
        final float decDeg;

        Pickable(String name, String desc, float x, float y, float z, float pickRadiusDeg, int labelARGB,
                 float r, float g, float b, float baseSize, float eggType,
                 float raHours, float decDeg) {
            this.name=name; this.desc=desc; this.x=x; this.y=y; this.z=z;
            this.pickRadiusDeg=pickRadiusDeg; this.labelARGB=labelARGB;
            this.r=r; this.g=g; this.b=b; this.baseSize=baseSize;
            this.eggType=eggType;
            this.raHours=raHours; this.decDeg=decDeg;
        }
    }
    /**
     * Replaced by a fresh array on each rebuild and never changed in place, so a reader on another
     * thread sees either the old list or the new one, complete.
     */
    private volatile Pickable[] pickables = new Pickable[0];
    // Named objects that get screen labels.
    private volatile Pickable[] labelPickables = new Pickable[0];

    // Labels for rendering
    public static final class ScreenLabel {
        /**
         * Position in screen pixels with the origin at the top left, already lifted 12 px above
         * its sprite by updateLabels.
         */
        public final String text;
        public final float x, y;
        public final int argb;
        public ScreenLabel(String t, float x, float y, int c) { this.text=t; this.x=x; this.y=y; this.argb=c; }
    }
    /**
     * Written by updateLabels on every frame and handed out as-is by getLabelsSnapshot.
     */
    private volatile ScreenLabel[] labels = new ScreenLabel[0];

    /**
     * selected may be an object built by focusOnName that is not in pickables, for example one
     * below the horizon; selectedName lets updateSky swap in the freshly positioned copy when one
     * exists.
     */
    private volatile Pickable selected = null;
    private volatile String selectedName = null;

    /**
     * Returns the array published by the last frame, or an empty array while labels are hidden.
     */
    public ScreenLabel[] getLabelsSnapshot() { return showLabels ? labels : new ScreenLabel[0]; }

    public void setShowTrajectory(boolean v) { showTrajectory = v; }
    public void setShowLabels(boolean v) { showLabels = v; }
    public void setShowHorizonLine(boolean v) { showHorizonLine = v; }
    public void setNightModeRed(boolean v) { nightModeRed = v; }

    /**
     * Shifts simulated time by whole hours (h = 3 adds 10,800,000 ms) and zeroes lastUpdateMs so
     * the sky is recomputed for the new time on the next frame.
     */
    public void addTimeHours(int h) { timeOffsetMs += (long) h * 3600_000L; lastUpdateMs = 0; }
    public void resetTime() { timeOffsetMs = 0L; lastUpdateMs = 0; }

    /**
     * Yaw accumulates without wrapping; pitch is clamped after adding, so a drag that would pass
     * 89° stops there.
     */
    public void addYawPitch(float dyaw, float dpitch) {
        yawDeg += dyaw;
        pitchDeg += dpitch;
        if (pitchDeg > 89f) pitchDeg = 89f;
        if (pitchDeg < -89f) pitchDeg = -89f;
    }

    /**
     * Clamps the result to [5, 140] and marks the projection for rebuild; for example 8 plus -5
     * gives 5.
     */
    public void addFov(float dfov) {
        fovDeg += dfov;
        if (fovDeg < MIN_FOV) fovDeg = MIN_FOV;
        if (fovDeg > MAX_FOV) fovDeg = MAX_FOV;
        fovDirty = true;
    }

    // Focus by name (stars + planets). Returns found info.
    public FocusResult focusOnName(String name) {
        // A null or whitespace-only name returns not-found without touching the view or the
        // selection.
        String qq = (name == null) ? "" : name.trim();
        if (qq.length() == 0) return new FocusResult(false, false, null, null);

        // Matching is case-insensitive; now includes timeOffsetMs so the focus matches the sky
        // drawn at the simulated time.
        String q = qq.toLowerCase(Locale.US);
        long now = System.currentTimeMillis() + timeOffsetMs;

        // match star
        StarCatalog.Star bestStar = null;
        for (StarCatalog.Star s : StarCatalog.STARS) {
            if (s == null || s.name == null) continue;
            String n = s.name.toLowerCase(Locale.US);
            // Matches an exact name, or a substring once the query has at least 3 characters: "ve"
            // only matches a name equal to "ve", while "ven" matches any name containing it. The
            // first star in catalog order wins, and stars are searched before planets.
            if (n.equals(q) || (q.length() >= 3 && n.contains(q))) { bestStar = s; break; }
        }
        if (bestStar != null) {
            Astronomy.AltAz aa = Astronomy.radecToAltAz(bestStar.raHours, bestStar.decDeg, latDeg, lonDeg, now);
            // The view is turned to the object even when it is below the horizon; belowHorizon
            // tells the caller so it can report that.
            boolean below = (aa.altDeg <= 0);
            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);
            setViewToDirection(d);

            float rr = clamp01(bestStar.r), gg = clamp01(bestStar.g), bb = clamp01(bestStar.b);
            float base = sizeFromMag(bestStar.mag);
            int c = labelColor(rr,gg,bb);
            // Focus builds its own Pickable with a 2.0° radius instead of reusing one from
            // pickables, so a star below the horizon can still become the selection.
            Pickable p = new Pickable(bestStar.name, bestStar.desc, d[0], d[1], d[2], 2.0f, c,
                    rr, gg, bb, base, 0f, bestStar.raHours, bestStar.decDeg);
            setSelected(p);
            return new FocusResult(true, below, p.name, p.desc);
        }

        // match planet
        double jd = Astronomy.julianDayUtc(now);
        // Positions for all bodies come from one call; rds is indexed in step with
        // PlanetEphemeris.BODIES.
        PlanetEphemeris.RaDec[] rds = PlanetEphemeris.computeRaDecAll(jd);

        for (int i=0;i<PlanetEphemeris.BODIES.length;i++){
            PlanetEphemeris.Body b = PlanetEphemeris.BODIES[i];
            if (b == null || b.name == null) continue;
            String n = b.name.toLowerCase(Locale.US);
            boolean m = (n.equals(q) || (q.length()>=3 && n.contains(q)));
            if(!m) continue;

            // Earth is reported as found and below the horizon, but neither the view nor the
            // selection changes.
            if ("Earth".equals(b.name)) {
                return new FocusResult(true, true, "Earth", "You're standing on it.");
            }

            PlanetEphemeris.RaDec rd = rds[i];
            Astronomy.AltAz aa = Astronomy.radecToAltAz(rd.raHours, rd.decDeg, latDeg, lonDeg, now);
            boolean below = (aa.altDeg <= 0);
            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);
            setViewToDirection(d);

            float[] col = bodyColor(b.name);
            float base = bodySize(b.name);

            // eggType 1 makes the close-up shader draw a disc with a ring instead of a plain
            // sphere.
            float eggType = "Saturn".equals(b.name) ? 1f : 0f;

            Pickable p = new Pickable(b.name, b.desc, d[0], d[1], d[2],
                    3.0f, bodyLabelARGB(b.name), col[0], col[1], col[2], base, eggType,
                    (float)rd.raHours, (float)rd.decDeg);
            setSelected(p);
            return new FocusResult(true, below, p.name, p.desc);
        }

        // Reached only when neither a star nor a body matched.
        return new FocusResult(false, false, null, null);
    }

    /**
     * Stores both the object and its name, because only the name survives rebuilds.
     */
    private void setSelected(Pickable p) {
        selected = p;
        selectedName = (p != null) ? p.name : null;
        lastUpdateMs = 0; // force a sky/trajectory rebuild on the next frame
    }

    private void setViewToDirection(float[] d) {
        // The view faces (-sin(yaw)·cos(pitch), sin(pitch), -cos(yaw)·cos(pitch)), so yaw is
        // atan2(-x, -z): a direction along -Z gives yaw 0 and one along +X (east) gives -90. pitch
        // is the asin of the height component, clamped first so a value rounded just past ±1
        // cannot yield NaN.
        double yaw = Math.toDegrees(Math.atan2(-d[0], -d[2]));
        double pitch = Math.toDegrees(Math.asin(clamp(d[1], -1f, 1f)));
        yawDeg = (float) yaw;
        pitchDeg = (float) pitch;
        if (pitchDeg > 89f) pitchDeg = 89f;
        if (pitchDeg < -89f) pitchDeg = -89f;
    }

    /**
     * belowHorizon is meaningful only when found is true; title and desc are null when nothing was
     * found.
     */
    public static final class FocusResult {
        public final boolean found;
        public final boolean belowHorizon;
        public final String title;
        public final String desc;
        FocusResult(boolean f, boolean b, String t, String d) { this.found=f; this.belowHorizon=b; this.title=t; this.desc=d; }
    }

    public static final class PickResult {
        public final String title;
        public final String desc;
        PickResult(String t, String d) { this.title=t; this.desc=d; }
    }

    /**
     * Turns the touch into a camera-space ray, rotates it into world space and takes the pickable
     * with the largest dot product, which is the smallest angle. It accepts that object only if
     * the angle is within its pick radius, and on success makes it the selection. Returns null for
     * an empty list or a non-positive size.
     */
    public PickResult pickAt(float xPx, float yPx, int w, int h) {
        Pickable[] ps = pickables;
        if (ps == null || ps.length == 0 || w <= 0 || h <= 0) return null;

        // Converts pixels to normalized device coordinates with y flipped: a tap at (w, h/2) gives
        // x = 1, y = 0.
        float x = (2f * xPx / w) - 1f;
        float y = 1f - (2f * yPx / h);

        float fovRad = (float) Math.toRadians(fovDeg);
        float tanHalf = (float) Math.tan(fovRad * 0.5f);

        // Scales by tan(fov/2) and the aspect ratio so the ray passes through the point the
        // perspective matrix maps to that pixel; z = -1 is the camera's forward axis.
        float cx = x * tanHalf * ((float) w / (float) h);
        float cy = y * tanHalf;
        float cz = -1f;

        float inv = 1f / (float) Math.sqrt(cx*cx + cy*cy + cz*cz);
        cx *= inv; cy *= inv; cz *= inv;

        // Inverse of the view rotation: pitch first, then yaw, undoing the Rx(-pitch)·Ry(-yaw)
        // built in onDrawFrame.
        float[] r1 = rotateX(cx, cy, cz, pitchDeg);
        float[] r2 = rotateY(r1[0], r1[1], r1[2], yawDeg);

        // Starting at -1 lets any direction except the exact opposite of the ray become the
        // candidate.
        float best = -1f;
        Pickable bp = null;
        for (Pickable p : ps) {
            float dot = r2[0]*p.x + r2[1]*p.y + r2[2]*p.z;
            if (dot > best) { best = dot; bp = p; }
        }
        if (bp == null) return null;

        // Only the nearest object is tested, so a tap between two objects takes the angularly
        // closer one even if the other has a larger radius. With a star's 1.6° radius, the dot
        // must be at least cos(1.6°) ≈ 0.99961.
        float limitRad = (float) Math.toRadians(bp.pickRadiusDeg);
        float cosLimit = (float) Math.cos(limitRad);
        if (best < cosLimit) return null;

        setSelected(bp);
        return new PickResult(bp.name, bp.desc);
    }

    // --- GLES lifecycle
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs whenever a new GL context is created, so every program, location and buffer is
        // rebuilt here; handles from before belong to the lost context.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // buildProgram throws if compiling or linking fails, which aborts surface creation.
        sprProgram = buildProgram(SPR_VERT, SPR_FRAG);
        aCenter = GLES20.glGetAttribLocation(sprProgram, "aCenter");
        aOff    = GLES20.glGetAttribLocation(sprProgram, "aOff");
        aCol    = GLES20.glGetAttribLocation(sprProgram, "aCol");
        aAlpha  = GLES20.glGetAttribLocation(sprProgram, "aAlpha");
        aSize   = GLES20.glGetAttribLocation(sprProgram, "aSize");
        uMvp    = GLES20.glGetUniformLocation(sprProgram, "uMvp");
        uViewport = GLES20.glGetUniformLocation(sprProgram, "uViewport");
        uSizeScale = GLES20.glGetUniformLocation(sprProgram, "uSizeScale");
        uMaxSizePx = GLES20.glGetUniformLocation(sprProgram, "uMaxSizePx");
        uTime = GLES20.glGetUniformLocation(sprProgram, "uTime");
        uEgg = GLES20.glGetUniformLocation(sprProgram, "uEgg");
        uEggType = GLES20.glGetUniformLocation(sprProgram, "uEggType");
        uNight = GLES20.glGetUniformLocation(sprProgram, "uNight");

        lineProgram = buildProgram(LINE_VERT, LINE_FRAG);
        aLinePos = GLES20.glGetAttribLocation(lineProgram, "aPos");
        uLineMvp = GLES20.glGetUniformLocation(lineProgram, "uMvp");
        uLineColor = GLES20.glGetUniformLocation(lineProgram, "uColor");

        // Sprite buffer: 6 verts per object, plus a little headroom
        int maxVerts = (StarCatalog.STARS.length + PlanetEphemeris.BODIES.length + BG_STAR_COUNT + MINOR_COUNT + 16) * 6;
        // Direct buffers in native order are needed for client-side vertex arrays. The size is
        // objects * 6 vertices * 40 bytes, with 16 extra objects of room beyond the counted ones.
        spriteBuf = ByteBuffer.allocateDirect(maxVerts * SPR_STRIDE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Egg buffer: single sprite (6 verts)
        eggBuf = ByteBuffer.allocateDirect(6 * SPR_STRIDE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // 129 points: the strip runs from azimuth 0 to 360 inclusive, so the last point lands on
        // the first and the loop closes.
        horizonBuf = ByteBuffer.allocateDirect((128+1) * LINE_STRIDE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buildHorizon();

        // Room for at most 80 trajectory points, matching the n < 80 cap in updateTrajectory.
        trajBuf = ByteBuffer.allocateDirect(80 * LINE_STRIDE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Generated before the first updateSky so the arrays hold positions when it reads them.
        genBackgroundStars();
        genMinorBodies();

        // With no depth test, sprites and lines are drawn in submission order and blended with
        // standard alpha.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // force = true builds the sky at once instead of waiting for the 700 ms throttle.
        updateSky(true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        vpW = width; vpH = height;
        // aspect and fovDirty feed the projection rebuilt on the next frame; vpW and vpH also
        // reach the sprite shader and the label pixel mapping.
        aspect = (float) width / (float) height;
        GLES20.glViewport(0, 0, width, height);
        fovDirty = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Simulated time, used only for the shader animation clock here.
        long now = System.currentTimeMillis() + timeOffsetMs;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Throttled inside, so most frames reuse the last sprite buffer and only rebuild the
        // matrices.
        updateSky(false);

        if (fovDirty) {
            Matrix.perspectiveM(proj, 0, fovDeg, aspect, 0.05f, 10.0f);
            fovDirty = false;
        }

        // view = Rx(-pitch)·Ry(-yaw): world points are turned by -yaw about Y and then by -pitch
        // about X, the same order updateLabels repeats on the CPU.
        Matrix.setIdentityM(view, 0);
        Matrix.rotateM(view, 0, -pitchDeg, 1f, 0f, 0f);
        Matrix.rotateM(view, 0, -yawDeg,  0f, 1f, 0f);

        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0);

        // Lines: horizon + trajectory
        if (showHorizonLine || (showTrajectory && trajCount > 1)) {
            // Lines are drawn before sprites so that, with no depth test, stars and planets blend
            // on top of the horizon and the trajectory.
            GLES20.glUseProgram(lineProgram);
            GLES20.glUniformMatrix4fv(uLineMvp, 1, false, mvp, 0);

            if (showHorizonLine) {
                // Night mode swaps both lines to a red, more opaque colour.
                float[] c = nightModeRed ? new float[]{1f, 0.15f, 0.15f, 0.55f} : new float[]{1f, 1f, 1f, 0.22f};
                drawLineStrip(horizonBuf, horizonCount, c);
            }

            if (showTrajectory && trajCount > 1) {
                float[] c = nightModeRed ? new float[]{1f, 0.15f, 0.15f, 0.75f} : new float[]{0.60f, 0.80f, 1.00f, 0.55f};
                drawLineStrip(trajBuf, trajCount, c);
            }
        }

        // Sprites (stars+planets+bg+minor)
        float sizeScale = (float) Math.sqrt(70f / fovDeg);
        // Sprites grow as fov narrows: sqrt(70 / fov) gives 1.0 at 70°, about 3.74 at 5° and 0.707
        // at 140°, which is raised to 0.85.
        if (sizeScale < 0.85f) sizeScale = 0.85f;
        if (sizeScale > 7.5f) sizeScale = 7.5f;

        GLES20.glUseProgram(sprProgram);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniform2f(uViewport, (float) vpW, (float) vpH);
        GLES20.glUniform1f(uSizeScale, sizeScale);
        GLES20.glUniform1f(uMaxSizePx, 160f); // upper limit for sprite size in pixels
        // Seconds in [0, 1000), taken modulo 1,000,000 ms so the float keeps sub-second precision;
        // the animation repeats every 1000 s.
        GLES20.glUniform1f(uTime, ((now % 1_000_000L) / 1000f));
        GLES20.glUniform1f(uNight, nightModeRed ? 1f : 0f);

        // normal stars/planets
        GLES20.glUniform1f(uEgg, 0f);
        // uEgg and uEggType are set to 0 so the main batch takes the plain star path in the
        // fragment shader.
        GLES20.glUniform1f(uEggType, 0f);
        drawSprites(spriteBuf, spriteVertCount);

        // egg (zoom focus round sphere) - only when FOV small
        Pickable sel = selected;
        // Once fov is 10° or less, the close-up is drawn over the normal sprite in the same
        // direction.
        if (sel != null && fovDeg <= 10f) {
            // build single sprite centered at planet direction
            ((Buffer) eggBuf).position(0);
            // center dot is big, still a sprite (soft-core), not a square chip
            float eggSize = Math.max(120f, sel.baseSize * 8.0f);

            // eggSize is at least 120 px, and a body with base size 19 gives 152. The shader
            // multiplies this by sizeScale (about 2.65 at 10°) and caps it at 160 px, so the
            // close-up normally ends at 160.
            putSprite6(eggBuf, sel.x, sel.y, sel.z,
                    sel.r, sel.g, sel.b, 1.0f, eggSize);

            ((Buffer) eggBuf).position(0);

            // The uniforms go back to 0 after the draw so later draws with this program start as
            // plain sprites.
            GLES20.glUniform1f(uEgg, 1f);
            GLES20.glUniform1f(uEggType, sel.eggType);
            drawSprites(eggBuf, 6);
            GLES20.glUniform1f(uEgg, 0f);
            GLES20.glUniform1f(uEggType, 0f);
        }

        // labels
        updateLabels();
    }

    // --- Sky update
    private void updateSky(boolean force) {
        // Rebuilds everything derived from time: the sprite buffer, pickables, label list,
        // selection reference and trajectory. Without force it returns early if less than 700 ms
        // passed since the last rebuild.
        long now = System.currentTimeMillis() + timeOffsetMs;
        if (!force && (now - lastUpdateMs) < 700L) return;
        lastUpdateMs = now;

        // Fresh lists on each rebuild; they are published as arrays only at the end, so readers
        // never see a half-filled list.
        ArrayList<Pickable> pickList = new ArrayList<>();
        ArrayList<Pickable> labelList = new ArrayList<>();
        ((Buffer) spriteBuf).position(0);
        // Writing restarts at 0, so anything past spriteVertCount vertices is left over from
        // earlier rebuilds and never drawn.
        spriteVertCount = 0;

        // 1) Bright stars
        for (StarCatalog.Star s : StarCatalog.STARS) {
            Astronomy.AltAz aa = Astronomy.radecToAltAz(s.raHours, s.decDeg, latDeg, lonDeg, now);
            // Objects at or below altitude 0 are not drawn, not pickable and not labelled.
            if (aa.altDeg <= 0) continue;

            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);
            float rr = clamp01(s.r), gg = clamp01(s.g), bb = clamp01(s.b);
            float sz = sizeFromMag(s.mag);

            putSprite6(spriteBuf, d[0], d[1], d[2], rr, gg, bb, 1.0f, sz);
            spriteVertCount += 6;

            int c = labelColor(rr, gg, bb);
            Pickable p = new Pickable(s.name, s.desc, d[0], d[1], d[2], 1.6f, c,
                    rr, gg, bb, sz, 0f, s.raHours, s.decDeg);
            pickList.add(p);
            labelList.add(p);
        }

        // 2) Background small stars
        for (int i = 0; i < BG_STAR_COUNT; i++) {
            float raH = bgRaH[i], decD = bgDecD[i], mag = bgMag[i];

            Astronomy.AltAz aa = Astronomy.radecToAltAz(raH, decD, latDeg, lonDeg, now);
            if (aa.altDeg <= 0) continue;

            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);

            float rr = bgCol[i*3], gg = bgCol[i*3+1], bb = bgCol[i*3+2];
            // Background stars use 75% of the catalog size and never go below 2.2 px. Mag 3.5
            // gives 4.7 * 0.75 ≈ 3.5 px; mag 5 gives 2.2 * 0.75 = 1.65, which is raised to 2.2.
            float sz = sizeFromMag(mag) * 0.75f;
            if (sz < 2.2f) sz = 2.2f;

            putSprite6(spriteBuf, d[0], d[1], d[2], rr, gg, bb, 0.95f, sz);
            spriteVertCount += 6;
        }

        // 3) Planets + Sun
        double jd = Astronomy.julianDayUtc(now);
        PlanetEphemeris.RaDec[] rds = PlanetEphemeris.computeRaDecAll(jd);

        for (int i=0;i<PlanetEphemeris.BODIES.length;i++){
            PlanetEphemeris.Body b = PlanetEphemeris.BODIES[i];
            if (b == null) continue;
            // Earth is skipped because it has no sky position for an observer standing on it.
            if ("Earth".equals(b.name)) continue;

            PlanetEphemeris.RaDec rd = rds[i];

            Astronomy.AltAz aa = Astronomy.radecToAltAz(rd.raHours, rd.decDeg, latDeg, lonDeg, now);
            if (aa.altDeg <= 0) continue;

            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);

            float[] col = bodyColor(b.name);
            float sz = bodySize(b.name);

            putSprite6(spriteBuf, d[0], d[1], d[2], col[0], col[1], col[2], 1.0f, sz);
            spriteVertCount += 6;

            // reasonable pickable radius
            float radius = "Sun".equals(b.name) ? 3.2f : 2.4f;

            // The Sun gets a 3.2° pick radius and other bodies 2.4°, wider than the 1.6° of stars;
            // Saturn carries eggType 1 for the ringed close-up.
            Pickable p = new Pickable(b.name, b.desc,
                    d[0], d[1], d[2], radius, bodyLabelARGB(b.name),
                    col[0], col[1], col[2], sz, ("Saturn".equals(b.name) ? 1f : 0f),
                    (float) rd.raHours, (float) rd.decDeg);
            pickList.add(p);
            labelList.add(p);
        }

        // 4) Minor bodies: dots only
        double days = now / 86_400_000.0;
        // Minor bodies are only drawn: they add sprites but no Pickable, so they can be neither
        // tapped nor labelled.
        for (int i=0;i<MINOR_COUNT;i++){
            // With lon0 100 and rate 0.2 deg/day, 10 days later the longitude is 102. The product
            // grows with total days since the epoch, so wrap360 brings it back into [0, 360).
            float eclLon = (float) (minorLon0[i] + minorRate[i]*days);
            eclLon = wrap360(eclLon);
            float eclLat = minorLat[i];

            // Converted from ecliptic to equatorial so the same radecToAltAz path as the stars can
            // be used.
            float[] raDec = eclLonLatToRaDec(eclLon, eclLat);
            float raH = raDec[0], decD = raDec[1];

            Astronomy.AltAz aa = Astronomy.radecToAltAz(raH, decD, latDeg, lonDeg, now);
            if (aa.altDeg <= 0) continue;

            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);

            float rr=0.92f, gg=0.90f, bb=0.98f;
            float sz=2.6f;

            putSprite6(spriteBuf, d[0], d[1], d[2], rr, gg, bb, 0.85f, sz);
            spriteVertCount += 6;
        }

        ((Buffer) spriteBuf).position(0);

        // Keep a copy for hit testing and label rendering.
        // Minor bodies are neither pickable nor labeled.
        pickables = pickList.toArray(new Pickable[0]);
        // Order follows the build order, stars first and then bodies, which decides which labels
        // survive the 70-label cap.
        labelPickables = labelList.toArray(new Pickable[0]);

        // Update selection reference by name
        if (selectedName != null) {
            // Re-resolves the selection to the fresh copy so its direction and pick data follow
            // the sky. If the selected object has set, or was made by a focus on a hidden object,
            // the old reference stays.
            Pickable found = null;
            for (Pickable p : pickables) if (selectedName.equals(p.name)) { found = p; break; }
            if (found != null) selected = found;
        }

        // Trajectory
        if (showTrajectory) updateTrajectory(now);
        else trajCount = 0;
    }

    /**
     * Samples the selected object's alt/az every 15 minutes from 2 h before to 6 h after now,
     * using its stored RA/Dec for every sample, and keeps only points above the horizon.
     */
    private void updateTrajectory(long now) {
        Pickable sel = selected;
        if (sel == null) { trajCount = 0; return; }

        long stepMs = 15 * 60_000L;          // 15 min
        long past = 2 * 3_600_000L;          // 2h
        long future = 6 * 3_600_000L;        // 6h

        // From t0 to t1 inclusive there are 8 h / 15 min + 1 = 33 samples, under the 80-point
        // buffer cap.
        long t0 = now - past;
        long t1 = now + future;

        ((Buffer) trajBuf).position(0);
        int n = 0;
        for (long t = t0; t <= t1 && n < 80; t += stepMs) {
            Astronomy.AltAz aa = Astronomy.radecToAltAz(sel.raHours, sel.decDeg, latDeg, lonDeg, t);
            // Samples below the horizon are dropped; the kept points are joined directly in the
            // line strip.
            if (aa.altDeg <= 0) continue;
            float[] d = Astronomy.altAzToDirection((float) aa.altDeg, (float) aa.azDeg);
            trajBuf.put(d[0]).put(d[1]).put(d[2]);
            n++;
        }
        ((Buffer) trajBuf).position(0);
        // With 0 or 1 points, onDrawFrame and drawLineStrip draw nothing.
        trajCount = n;
    }

    // --- Horizon
    private void buildHorizon() {
        ((Buffer) horizonBuf).position(0);
        // The altitude-0 ring is computed once at surface creation and does not depend on time or
        // the observer.
        int n = 0;
        int steps = 128;
        for (int i=0;i<=steps;i++) {
            float az = (360f * i) / steps;
            float[] d = Astronomy.altAzToDirection(0f, az);
            horizonBuf.put(d[0]).put(d[1]).put(d[2]);
            n++;
        }
        ((Buffer) horizonBuf).position(0);
        horizonCount = n;
    }

    // --- Background
    private void genBackgroundStars() {
        // A fixed seed makes every surface creation produce the same background field. Each draw
        // advances a xorshift state with shifts 13, 7 and 17 and divides its low 16 bits by 65535
        // to get a value in [0, 1].
        long seed = 0x1234ABCD5678EF90L;
        for (int i=0;i<BG_STAR_COUNT;i++){
            seed ^= (seed << 13);
            seed ^= (seed >>> 7);
            seed ^= (seed << 17);
            float u1 = (seed & 0xFFFF) / 65535.0f;

            seed ^= (seed << 13);
            seed ^= (seed >>> 7);
            seed ^= (seed << 17);
            float u2 = (seed & 0xFFFF) / 65535.0f;

            seed ^= (seed << 13);
            seed ^= (seed >>> 7);
            seed ^= (seed << 17);
            float u3 = (seed & 0xFFFF) / 65535.0f;

            // RA spans 0–24 h, Dec -70 to +70°, and magnitude 3.5 to 6.2.
            float raH = u1 * 24f;
            float decD = (u2 * 140f) - 70f;
            float mag = 3.5f + u3 * 2.7f;

            bgRaH[i]=raH; bgDecD[i]=decD; bgMag[i]=mag;

            // Colours stay near white, with each channel 0.85–1.0 and blue 0.88–1.0; u1..u3 are
            // reused, so colour follows position and brightness.
            float r = 0.85f + 0.15f*u1;
            float g = 0.85f + 0.15f*u2;
            float b = 0.88f + 0.12f*u3;
            bgCol[i*3]=clamp01(r);
            bgCol[i*3+1]=clamp01(g);
            bgCol[i*3+2]=clamp01(b);
        }
    }

    // --- Minor bodies that look like planets / satellites (abstract)
    private void genMinorBodies() {
        // Uses the same xorshift scheme as the background stars with its own fixed seed, so minor
        // bodies start in the same places every time.
        long seed = 0xCAFEBABE12345678L;
        for (int i=0;i<MINOR_COUNT;i++){
            seed ^= (seed << 13); seed ^= (seed >>> 7); seed ^= (seed << 17);
            float u1 = (seed & 0xFFFF) / 65535.0f;

            seed ^= (seed << 13); seed ^= (seed >>> 7); seed ^= (seed << 17);
            float u2 = (seed & 0xFFFF) / 65535.0f;

            seed ^= (seed << 13); seed ^= (seed >>> 7); seed ^= (seed << 17);
            float u3 = (seed & 0xFFFF) / 65535.0f;

            // different longitudes, different speeds, different inclinations
            minorLon0[i] = 360f * u1;
            // Rates run from 0.05 to 0.25 degrees per day.
            minorRate[i] = 0.05f + 0.20f * u2;    // deg/day
            minorLat[i]  = -8f + 16f * u3;        // -8..+8 deg
        }
    }

    /**
     * Maps magnitude linearly to pixel size, with brighter meaning larger. Mag 0 gives 12.4 px and
     * mag 4.5 gives 2.5 px; mag 6 would give -0.8 and is raised to 2.2, and mag -3 would give 19
     * and is capped at 18.
     */
    private float sizeFromMag(float mag) {
        float s = 2.5f + (4.5f - mag) * 2.2f;
        if (s < 2.2f) s = 2.2f;
        if (s > 18f) s = 18f;
        return s;
    }

    /**
     * Fixed base sprite sizes in pixels by body name; names not listed get 19.
     */
    private float bodySize(String n) {
        if ("Sun".equals(n)) return 30f;
        if ("Earth".equals(n)) return 22f;
        if ("Pluto".equals(n) || "Makemake".equals(n)) return 16f;
        return 19f;
    }

    /**
     * Returns a new array on every call, so callers may keep it; names not listed get light grey.
     */
    private float[] bodyColor(String n) {
        if ("Sun".equals(n)) return new float[]{1.00f, 0.90f, 0.45f};
        if ("Mercury".equals(n)) return new float[]{0.80f, 0.80f, 0.86f};
        if ("Venus".equals(n)) return new float[]{0.98f, 0.92f, 0.75f};
        if ("Mars".equals(n)) return new float[]{1.00f, 0.40f, 0.30f};
        if ("Jupiter".equals(n)) return new float[]{0.98f, 0.82f, 0.62f};
        if ("Saturn".equals(n)) return new float[]{0.98f, 0.88f, 0.55f};
        if ("Uranus".equals(n)) return new float[]{0.60f, 0.92f, 0.92f};
        if ("Neptune".equals(n)) return new float[]{0.42f, 0.62f, 1.00f};
        if ("Pluto".equals(n)) return new float[]{0.85f, 0.85f, 0.90f};
        if ("Makemake".equals(n)) return new float[]{0.95f, 0.78f, 0.70f};
        return new float[]{0.9f,0.9f,0.9f};
    }

    /**
     * Label colours by body name, used for bodies instead of labelColor; names not listed get
     * opaque white.
     */
    private int bodyLabelARGB(String n) {
        if ("Sun".equals(n)) return 0xFFFFE28A;
        if ("Mercury".equals(n)) return 0xFFD0D0E0;
        if ("Venus".equals(n)) return 0xFFFFE7BF;
        if ("Earth".equals(n)) return 0xFF66BFFF;
        if ("Mars".equals(n)) return 0xFFFF6A4D;
        if ("Jupiter".equals(n)) return 0xFFFFD3A0;
        if ("Saturn".equals(n)) return 0xFFFFE08A;
        if ("Uranus".equals(n)) return 0xFF8FF2F2;
        if ("Neptune".equals(n)) return 0xFF7AA6FF;
        if ("Pluto".equals(n)) return 0xFFD8D8E6;
        if ("Makemake".equals(n)) return 0xFFFFC9B5;
        return 0xFFFFFFFF;
    }

    /**
     * Scales the colour so its brightest channel becomes 1 before packing ARGB, which keeps labels
     * bright for dim star colours. (0.5, 0.25, 0) becomes (1, 0.5, 0) and packs to R 255, G 128, B
     * 0. A near-black colour is left unscaled so there is no division by zero.
     */
    private int labelColor(float r, float g, float b) {
        if (nightModeRed) return 0xFFFF1E1E;
        float mx = Math.max(r, Math.max(g, b));
        float s = (mx <= 0.0001f) ? 1f : (1f / mx);
        int R = (int) (clamp01(r*s)*255f + 0.5f);
        int G = (int) (clamp01(g*s)*255f + 0.5f);
        int B = (int) (clamp01(b*s)*255f + 0.5f);
        return 0xFF000000 | (R<<16) | (G<<8) | B;
    }

    // --- ecliptic -> equatorial
    private float[] eclLonLatToRaDec(float eclLonDeg, float eclLatDeg) {
        // Builds a unit vector on the ecliptic sphere, rotates it about X by the obliquity, and
        // reads RA in hours and Dec in degrees back off it. For lon 90, lat 0: x=0, y=1, z=0, so
        // ye=cos ε and ze=sin ε, giving RA 90° = 6 h and Dec ≈ 23.44°.
        double l = Math.toRadians(eclLonDeg);
        double b = Math.toRadians(eclLatDeg);
        double cb = Math.cos(b);

        double x = cb * Math.cos(l);
        double y = cb * Math.sin(l);
        double z = Math.sin(b);

        double eps = Math.toRadians(23.43928); // approx obliquity
        double ce = Math.cos(eps), se = Math.sin(eps);

        double ye = y * ce - z * se;
        double ze = y * se + z * ce;

        // atan2 returns values in (-π, π]; adding 2π moves RA into [0, 2π), so the hour result
        // lies in [0, 24).
        double ra = Math.atan2(ye, x);
        if (ra < 0) ra += 2*Math.PI;

        double r = Math.sqrt(x*x + ye*ye);
        double dec = Math.atan2(ze, r);

        return new float[]{ (float)(Math.toDegrees(ra)/15.0), (float) Math.toDegrees(dec) };
    }

    /**
     * Java's % keeps the sign of the dividend: -30 % 360 is -30, which becomes 330, and 370
     * becomes 10.
     */
    private float wrap360(float d){
        float x = d % 360f;
        return (x < 0f) ? x+360f : x;
    }

    // --- Sprites build helpers
    private void putSprite6(FloatBuffer fb,
                            float cx, float cy, float cz,
                            float r, float g, float b,
                            float a, float size) {
        // Two triangles share the same center, with corner offsets (-1,-1),(1,-1),(1,1) and
        // (-1,-1),(1,1),(-1,1); the vertex shader spreads them into a screen-aligned square around
        // the projected center.
        putV(fb, cx, cy, cz, -1f, -1f, r, g, b, a, size);
        putV(fb, cx, cy, cz,  1f, -1f, r, g, b, a, size);
        putV(fb, cx, cy, cz,  1f,  1f, r, g, b, a, size);

        putV(fb, cx, cy, cz, -1f, -1f, r, g, b, a, size);
        putV(fb, cx, cy, cz,  1f,  1f, r, g, b, a, size);
        putV(fb, cx, cy, cz, -1f,  1f, r, g, b, a, size);
    }

    private void putV(FloatBuffer fb,
                      float cx, float cy, float cz,
                      float ox, float oy,
                      float r, float g, float b,
                      float a, float size) {
        // The write order must match the SPR_STRIDE_FLOATS layout; each call advances the buffer
        // position by 10 floats.
        fb.put(cx).put(cy).put(cz);
        fb.put(ox).put(oy);
        fb.put(r).put(g).put(b);
        fb.put(a);
        fb.put(size);
    }

    /**
     * Every attribute gets the same buffer with its position moved to that attribute's float
     * offset, because the Buffer form of glVertexAttribPointer starts at the current position; the
     * stride then skips the rest of each vertex.
     */
    private void drawSprites(FloatBuffer fb, int vertCount) {
        if (vertCount <= 0) return;

        ((Buffer) fb).position(0);
        GLES20.glEnableVertexAttribArray(aCenter);
        GLES20.glVertexAttribPointer(aCenter, 3, GLES20.GL_FLOAT, false, SPR_STRIDE_BYTES, fb);
        ((Buffer) fb).position(3);
        GLES20.glEnableVertexAttribArray(aOff);
        GLES20.glVertexAttribPointer(aOff, 2, GLES20.GL_FLOAT, false, SPR_STRIDE_BYTES, fb);
        ((Buffer) fb).position(5);
        GLES20.glEnableVertexAttribArray(aCol);
        GLES20.glVertexAttribPointer(aCol, 3, GLES20.GL_FLOAT, false, SPR_STRIDE_BYTES, fb);
        ((Buffer) fb).position(8);
        GLES20.glEnableVertexAttribArray(aAlpha);
        GLES20.glVertexAttribPointer(aAlpha, 1, GLES20.GL_FLOAT, false, SPR_STRIDE_BYTES, fb);
        ((Buffer) fb).position(9);
        GLES20.glEnableVertexAttribArray(aSize);
        GLES20.glVertexAttribPointer(aSize, 1, GLES20.GL_FLOAT, false, SPR_STRIDE_BYTES, fb);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);

        // The arrays are disabled again so the line program, which uses only aPos, is not left
        // with extra enabled arrays pointing at this buffer.
        GLES20.glDisableVertexAttribArray(aCenter);
        GLES20.glDisableVertexAttribArray(aOff);
        GLES20.glDisableVertexAttribArray(aCol);
        GLES20.glDisableVertexAttribArray(aAlpha);
        GLES20.glDisableVertexAttribArray(aSize);
    }

    /**
     * Sets the colour uniform of whichever program is bound, so lineProgram must already be in
     * use; fewer than 2 points draws nothing.
     */
    private void drawLineStrip(FloatBuffer fb, int count, float[] color) {
        if (count <= 1) return;

        GLES20.glUniform4f(uLineColor, color[0], color[1], color[2], color[3]);

        ((Buffer) fb).position(0);
        GLES20.glEnableVertexAttribArray(aLinePos);
        GLES20.glVertexAttribPointer(aLinePos, 3, GLES20.GL_FLOAT, false, LINE_STRIDE_BYTES, fb);
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, count);
        GLES20.glDisableVertexAttribArray(aLinePos);
    }

    // --- Labels (projected to screen)
    private void updateLabels() {
        // Repeats on the CPU the transform the GPU applies to sprites so labels land on them:
        // rotate by -yaw then -pitch, divide by depth, then map to pixels. It runs every frame
        // rather than only on rebuilds, so labels follow drags at once.
        if (!showLabels) { labels = new ScreenLabel[0]; return; }
        Pickable[] ps = labelPickables;
        if (ps == null || ps.length == 0) { labels = new ScreenLabel[0]; return; }

        // viewport size used by renderer
        int w = vpW, h = vpH;

        // Uses the same tan(fov/2) as proj; together with aspect it maps camera coordinates to the
        // [-1, 1] range.
        float tanH = (float) Math.tan((float) Math.toRadians(fovDeg) * 0.5f);
        ArrayList<ScreenLabel> out = new ArrayList<>();
        // At most 70 labels; objects are visited in list order, so when the cap is hit, earlier
        // catalog stars win over later stars and over bodies.
        final int MAX_LABELS = 70;

        for (Pickable p : ps) {
            if (out.size() >= MAX_LABELS) break;

            // world->camera: view = R(yaw)*R(pitch) (pitch applied to already-yaw-rotated coords)
            float[] c1 = rotateY(p.x, p.y, p.z, -yawDeg);
            // Must mirror view = Rx(-pitch)·Ry(-yaw) exactly; swapping the two rotations would
            // misplace labels whenever both angles are non-zero.
            float[] c2 = rotateX(c1[0], c1[1], c1[2], -pitchDeg);

            float cx = c2[0], cy = c2[1], cz = c2[2];
            // Forward is -Z; points with cz ≥ -0.05 are behind the camera or so near its plane
            // that the divide would blow up.
            if (cz >= -0.05f) continue; // behind camera

            // project
            float nx = (cx / (-cz)) / (aspect * tanH);
            // For a point 10° right of center at fov 70 and aspect 1, tan 10° / tan 35° ≈ 0.176 /
            // 0.700 ≈ 0.25, so nx ≈ 0.25.
            float ny = (cy / (-cz)) / (tanH);

            // Points off screen are dropped rather than pinned to the edge.
            if (nx < -1f || nx > 1f || ny < -1f || ny > 1f) continue;

            // Converts NDC to pixels with y flipped, so ny = 1 maps to the top row at sy = 0; nx
            // 0.25 in a 1000 px wide view gives sx 625.
            float sx = (nx * 0.5f + 0.5f) * (float) w;
            float sy = (1f - (ny * 0.5f + 0.5f)) * (float) h;

            // small upward offset so label sits above the dot
            sy -= 12f;

            int color = p.labelARGB;
            // Night mode replaces every label colour with one fixed colour.
            if (nightModeRed) color = 0xFFFF3333;

            out.add(new ScreenLabel(p.name, sx, sy, color));
        }

        labels = out.toArray(new ScreenLabel[0]);
    }

    // --- math helpers
    private float clamp01(float v) { return (v < 0f) ? 0f : (v > 1f ? 1f : v); }
    /**
     * Used to keep the argument of asin within [-1, 1].
     */
    private float clamp(float v, float a, float b) { return (v < a) ? a : (v > b ? b : v); }

    /**
     * Right-handed rotation about X, the same as Matrix.rotateM with axis (1,0,0); y and z change
     * and x is kept.
     */
    private static float[] rotateX(float x, float y, float z, float deg) {
        float r = (float) Math.toRadians(deg);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        float y2 = c*y - s*z;
        float z2 = s*y + c*z;
        return new float[]{x, y2, z2};
    }

    /**
     * Same convention about Y, matching Matrix.rotateM with axis (0,1,0); x and z change and y is
     * kept.
     */
    private static float[] rotateY(float x, float y, float z, float deg) {
        float r = (float) Math.toRadians(deg);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        float x2 = c*x + s*z;
        float z2 = -s*x + c*z;
        return new float[]{x2, y, z2};
    }

    // --- GL program
    private int buildProgram(String vsSrc, String fsSrc) {
        // Compiles both stages and links them; on a link failure the program's info log becomes
        // the exception message. The shader objects stay attached to the program after linking.
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vsSrc);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fsSrc);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(p);
            GLES20.glDeleteProgram(p);
            throw new RuntimeException("Program link failed: " + log);
        }
        return p;
    }

    private int compileShader(int type, String src) {
        // Returns the shader handle, or deletes the failed shader and throws with the compiler
        // log.
        int sh = GLES20.glCreateShader(type);
        GLES20.glShaderSource(sh, src);
        GLES20.glCompileShader(sh);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(sh, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(sh);
            GLES20.glDeleteShader(sh);
            throw new RuntimeException("Shader compile failed: " + log);
        }
        return sh;
    }

    // --- shaders
    private static final String LINE_VERT =
            "uniform mat4 uMvp;\n" +
            "attribute vec3 aPos;\n" +
            "void main(){\n" +
            "  gl_Position = uMvp * vec4(aPos, 1.0);\n" +
            "}\n";

    /**
     * Every line fragment takes the uColor set by drawLineStrip, so line opacity comes only from
     * that colour's alpha under the global blend state.
     */
    private static final String LINE_FRAG =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "void main(){\n" +
            "  gl_FragColor = uColor;\n" +
            "}\n";

    /**
     * Expands each sprite vertex in clip space. The corner offset becomes pixels (size *
     * sizeScale, capped at uMaxSizePx), then NDC via 2 / viewport, and is multiplied by clip.w so
     * the perspective divide leaves it a fixed pixel size. A 10 px sprite in a 1000 px wide view
     * gets ±0.01 in NDC. vUV maps the offset from [-1, 1] to [0, 1].
     */
    private static final String SPR_VERT =
            "uniform mat4 uMvp;\n" +
            "uniform vec2 uViewport;\n" +
            "uniform float uSizeScale;\n" +
            "uniform float uMaxSizePx;\n" +
            "attribute vec3 aCenter;\n" +
            "attribute vec2 aOff;\n" +
            "attribute vec3 aCol;\n" +
            "attribute float aAlpha;\n" +
            "attribute float aSize;\n" +
            "varying vec3 vCol;\n" +
            "varying float vA;\n" +
            "varying vec2 vUV;\n" +
            "void main(){\n" +
            "  vec4 clip = uMvp * vec4(aCenter, 1.0);\n" +
            "  float sizePx = min(aSize * uSizeScale, uMaxSizePx);\n" +
            "  vec2 offPx = aOff * (sizePx * 0.5);\n" +
            "  vec2 offNdc = offPx * 2.0 / uViewport;\n" +
            "  clip.xy += offNdc * clip.w;\n" +
            "  gl_Position = clip;\n" +
            "  vCol = aCol;\n" +
            "  vA = aAlpha;\n" +
            "  vUV = aOff * 0.5 + vec2(0.5);\n" +
            "}\n";

    /**
     * Plain sprites keep full alpha out to radius 0.65, fade to 0 at the edge and discard outside
     * the circle; night mode turns colour into its luminance, mostly in red. With uEgg set, it
     * shades a lit sphere whose bands move with a rotation of 1.35 rad per second. When eggType is
     * above 0.5 it instead draws a disc of radius 0.55, an empty gap, and a ring from 0.68 to
     * 0.95.
     */
    private static final String SPR_FRAG =
            "precision mediump float;\n" +
            "uniform float uTime;\n" +
            "uniform float uEgg;\n" +
            "uniform float uEggType;\n" +
            "uniform float uNight;\n" +
            "varying vec3 vCol;\n" +
            "varying float vA;\n" +
            "varying vec2 vUV;\n" +
            "\n" +
            "vec3 nightify(vec3 c){\n" +
            "  float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "  return vec3(lum, lum*0.12, lum*0.12);\n" +
            "}\n" +
            "\n" +
            "void main(){\n" +
            "  vec2 p = vUV * 2.0 - vec2(1.0);\n" +
            "  float r = length(p);\n" +
            "\n" +
            "  if (uEgg < 0.5) {\n" +
            "    if (r > 1.0) discard;\n" +
            "    // solid core so tiny stars don't vanish\n" +
            "    float core = 1.0 - smoothstep(0.65, 1.0, r);\n" +
            "    float alpha = core * vA;\n" +
            "    if (alpha <= 0.0) discard;\n" +
            "    vec3 col = (uNight > 0.5) ? nightify(vCol) : vCol;\n" +
            "    gl_FragColor = vec4(col, alpha);\n" +
            "    return;\n" +
            "  }\n" +
            "\n" +
            "  // Easter egg rotating sphere\n" +
            "  float t = uTime;\n" +
            "  float ang = t * 1.35;\n" +
            "  mat2 rot = mat2(cos(ang), -sin(ang), sin(ang), cos(ang));\n" +
            "  vec2 rp = rot * p;\n" +
            "  float rr = length(p);\n" +
            "\n" +
            "  vec3 baseCol = (uNight > 0.5) ? nightify(vCol) : vCol;\n" +
            "\n" +
            "  if (uEggType > 0.5) {\n" +
            "    float discR = 0.55;\n" +
            "    float ringIn = 0.68;\n" +
            "    float ringOut = 0.95;\n" +
            "    if (rr > ringOut) discard;\n" +
            "    if (rr < discR) {\n" +
            "      float z = sqrt(max(0.0, 1.0 - (rr/discR)*(rr/discR)));\n" +
            "      vec3 n = normalize(vec3(p.x/discR, p.y/discR, z));\n" +
            "      vec3 light = normalize(vec3(0.3, 0.4, 1.0));\n" +
            "      float diff = max(0.0, dot(n, light));\n" +
            "      float bands = 0.5 + 0.5*sin((rp.x*8.0) + t*2.0);\n" +
            "      vec3 col = baseCol * (0.85 + 0.25*bands);\n" +
            "      col *= (0.35 + 0.65*diff);\n" +
            "      float a = 1.0 - smoothstep(discR*0.92, discR, rr);\n" +
            "      gl_FragColor = vec4(col, a);\n" +
            "      return;\n" +
            "    }\n" +
            "    if (rr >= ringIn) {\n" +
            "      float outer = 1.0 - smoothstep(ringOut*0.96, ringOut, rr);\n" +
            "      float inner = smoothstep(ringIn, ringIn*1.04, rr);\n" +
            "      float ring = outer * inner;\n" +
            "      float stripes = 0.55 + 0.45*sin((rp.x*22.0) + t*3.0);\n" +
            "      vec3 col = baseCol * (0.65 + 0.35*stripes);\n" +
            "      gl_FragColor = vec4(col, ring*0.85);\n" +
            "      return;\n" +
            "    }\n" +
            "    discard;\n" +
            "  }\n" +
            "\n" +
            "  if (rr > 1.0) discard;\n" +
            "  float z = sqrt(max(0.0, 1.0 - rr*rr));\n" +
            "  vec3 n = normalize(vec3(p.x, p.y, z));\n" +
            "  vec3 light = normalize(vec3(0.3, 0.4, 1.0));\n" +
            "  float diff = max(0.0, dot(n, light));\n" +
            "  float bands = 0.5 + 0.5*sin((rp.x*10.0) + t*2.2);\n" +
            "  vec3 col = baseCol * (0.85 + 0.25*bands);\n" +
            "  col *= (0.35 + 0.65*diff);\n" +
            "  float alpha = 1.0 - smoothstep(0.94, 1.0, rr);\n" +
            "  gl_FragColor = vec4(col, alpha);\n" +
            "}\n";
}
