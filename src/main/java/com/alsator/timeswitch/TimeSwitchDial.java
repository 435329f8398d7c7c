/*
 * Holds the time switch dial's sizes in block-model units and maps plan points and rays onto the
 * dial part they touch. viewAngle sets the angle convention that pinAt and pinViewAngle share, and
 * both are shifted by the rotation that dialDegrees derives from an hour offset. sweep turns a
 * span of pins into a TimeSwitchProgram hour mask. aim tests the hub, the pin plane, the knob box
 * (through boxHit) and the slide floor in turn, keeping whichever hit has the smallest ray
 * parameter.
 */
package com.alsator.timeswitch;

/**
 * The time switch's dial geometry in block-model coordinates ({@code u}/{@code v} in plan,
 * heights above the model floor), and ray aiming against its pins, mode slider and hub.
 */
public final class TimeSwitchDial {

  /** The dial's plan centre. */
  public static final double CU = 8.8, CV = 8.8;

  /** Margin added around interactive parts when aiming. */
  private static final double SLACK = 0.12;

  public static final double DIAL_R = 5.0;
  public static final double OUT_R0 = 4.13, IN_R0 = 3.45;
  public static final double COLLAR_R0 = 5.0, COLLAR_R1 = 5.45;
  public static final double COLLAR_H1 = 2.25;
  public static final double SLIDER_LEN = 0.72, SLIDER_W = 0.86, SLIDER_H = 0.42;
  /** Height of the pin tops, the plane pins are aimed at. */
  public static final double PIN_TOP_H = 2.32;
  /** Degrees per hour pin: 24 pins around the dial. */
  public static final double PIN_DEGREES = 15;

  /** Dial rotation in degrees for an offset in hours. */
  public static double dialDegrees(double offset) { return -PIN_DEGREES * offset; }
  /** Slider position in model v for each mode, indexed by {@link TimeSwitchProgram.Mode#id}. */
  private static final double[] DETENT_V = {8.5, 11.2, 5.8};
  /** The slider's position in model v for {@code mode}. */
  public static double detentV(TimeSwitchProgram.Mode mode) { return DETENT_V[mode.id()]; }
  /**
   * aim treats the hub as a disc of radius HUB_R plus SLACK, tested on two planes: HUB_TOP_H and
   * FACE_H.
   */
  public static final double HUB_R = 1.15, HUB_TOP_H = 2.75;

  // ---- the MODE slider ----
  public static final double SLIDE_U0 = 2.25, SLIDE_U1 = 3.05;
  /**
   * aim accepts slide-floor hits between these v bounds widened by SLACK. Across u it uses the
   * knob's u range, not SLIDE_U0 and SLIDE_U1.
   */
  public static final double SLIDE_V0 = 4.4, SLIDE_V1 = 12.6;
  /** Height of the slide's floor. */
  public static final double SLIDE_FLOOR_H = 1.56;
  /** The knob's box: u range, half length along v around its detent, and height range. */
  public static final double KNOB_U0 = 2.05, KNOB_U1 = 3.25, KNOB_HALF = 0.85;
  /**
   * Height range of the knob box handed to boxHit, whose y axis is the model height.
   */
  public static final double KNOB_H0 = 1.5, KNOB_H1 = 2.7;

  /** Height of the dial face. */
  public static final double FACE_H = 1.9;
  /** Inner and outer radius of the pin slots. */
  public static final double SLOT_R0 = 3.45, SLOT_R1 = 4.85;

  private TimeSwitchDial() {}

  /** Angle of {@code (x, z)} around the dial centre, in degrees 0..360. */
  public static double viewAngle(double x, double z) {
    // Zero degrees points from the centre toward larger v, and the angle grows toward smaller u.
    // For example (8.8, 13.8) gives atan2(0, 5) = 0 and (3.8, 8.8) gives atan2(5, 0) = 90. atan2
    // returns values in (-180, 180], so negatives are shifted up by 360.
    double a = Math.toDegrees(Math.atan2(CU - x, z - CV));
    return a < 0 ? a + 360 : a;
  }

  /** Angle of the middle of {@code pin} in {@link #viewAngle}'s degrees, for the given dial rotation. */
  public static double pinViewAngle(int pin, double dialDegrees) {
    // floorMod lets pin -1 mean pin 23, and the added 0.5 aims at the pin's middle, so pin 0 at
    // rotation 0 sits at 7.5 degrees. The next line wraps the sum into [0, 360).
    double a = (Math.floorMod(pin, TimeSwitchProgram.HOURS) + 0.5) * PIN_DEGREES + dialDegrees;
    return a - Math.floor(a / 360) * 360;
  }

  /**
   * The hour pin under {@code (worldX, worldZ)} at the given dial rotation, or &#8211;1 when the
   * point is outside the pin slots.
   */
  public static int pinAt(double worldX, double worldZ, double dialDegrees) {
    double r = Math.hypot(worldX - CU, worldZ - CV);
    // Only points in the slot ring count, which SLACK widens to radii 3.33 through 4.97 from the
    // centre.
    if (r < SLOT_R0 - SLACK || r > SLOT_R1 + SLACK) return -1;
    // Subtracting the rotation undoes the dial's turn. For example, a view angle of 50 at offset 1
    // (rotation -15) gives 65, and floor(65 / 15) picks pin 4. The % HOURS keeps the result below
    // 24 if rounding leaves a at exactly 360 after the wrap.
    double a = viewAngle(worldX, worldZ) - dialDegrees; // dial-local, circular
    a -= Math.floor(a / 360) * 360;
    return (int) Math.floor(a / PIN_DEGREES) % TimeSwitchProgram.HOURS;
  }

  /**
   * The pins from {@code from} to {@code to}, both included, as an hour bitmask &#8212; taking
   * the short way round the dial.
   */
  public static int sweep(int from, int to) {
    int a = Math.floorMod(from, TimeSwitchProgram.HOURS),
        b = Math.floorMod(to, TimeSwitchProgram.HOURS);
    int d = Math.floorMod(b - a, TimeSwitchProgram.HOURS);
    // When the forward distance d is 12 or less the sweep walks forward; otherwise it walks
    // backward 24 - d steps, and an exact half turn goes forward. For example, 22 to 2 has d = 4
    // and sets 22, 23, 0, 1 and 2. 2 to 22 has d = 20 and walks back through 2, 1, 0, 23 and 22.
    // Equal pins give a single bit, and bit wraps the negative hours of a backward walk.
    int step = d <= TimeSwitchProgram.HOURS / 2 ? 1 : -1, n = step > 0 ? d : TimeSwitchProgram.HOURS - d,
        mask = 0;
    for (int i = 0; i <= n; i++) mask |= TimeSwitchProgram.bit(a + step * i);
    return mask;
  }

  /** The mode whose detent is nearest to slider position {@code modelV}, split at the midpoints. */
  public static TimeSwitchProgram.Mode modeAt(double modelV) {
    // With the detents as given, mid1 = 9.85 and mid2 = 7.15. The split relies on OFF lying below
    // AUTO and AUTO below ON along v.
    double mid1 = (DETENT_V[0] + DETENT_V[1]) / 2, mid2 = (DETENT_V[0] + DETENT_V[2]) / 2;
    return modelV >= mid1 ? TimeSwitchProgram.Mode.ON
        : modelV >= mid2 ? TimeSwitchProgram.Mode.AUTO : TimeSwitchProgram.Mode.OFF;
  }

  public enum Kind { NONE, PIN, MODE, HUB }
  /** The part a ray hits, its index, and the ray parameter of the hit. */
  public record Aim(Kind kind, int index, double t) {
    /**
     * A t of Double.MAX_VALUE lets any real hit replace NONE in aim's nearest-hit comparisons.
     */
    public static final Aim NONE = new Aim(Kind.NONE, -1, Double.MAX_VALUE);
    public boolean isPin() { return kind == Kind.PIN; }
  }
  /**
   * The nearest part a ray from {@code (ox, oy, oz)} along {@code (dx, dy, dz)} hits: the hub,
   * an hour pin, the mode knob or the mode slide. Only downward rays can hit.
   */
  public static Aim aim(double ox, double oy, double oz, double dx, double dy, double dz,
                        double dialDegrees, TimeSwitchProgram.Mode mode) {
    // Every plane test below divides by dy, so rejecting non-downward rays also rules out division
    // by zero. The knob box is skipped for such rays as well.
    if (dy >= 0) return Aim.NONE;
    Aim best = Aim.NONE;
    // The hub is tried on both its top and the face plane. A later candidate wins only when its t
    // is smaller.
    for (double top : new double[] {HUB_TOP_H, FACE_H}) {
      double t = (top - oy) / dy;
      if (t > 0 && t < best.t())
        if (Math.hypot(ox + dx * t - CU, oz + dz * t - CV) <= HUB_R + SLACK)
          best = new Aim(Kind.HUB, -1, t);
    }
    // Pins are aimed on the plane of their tops and replace a hub hit only when that plane is met
    // first.
    double tp = (PIN_TOP_H - oy) / dy;
    if (tp > 0 && tp < best.t()) {
      double px = ox + dx * tp, pz = oz + dz * tp;
      int p = pinAt(px, pz, dialDegrees);
      if (p >= 0) best = new Aim(Kind.PIN, p, tp);
    }
    // the knob at the current mode's detent
    double a = detentV(mode);
    // boxHit takes u, height, v in the order of the ray's x, y, z. The knob spans KNOB_HALF on
    // each side of the current mode's detent.
    double t = boxHit(ox, oy, oz, dx, dy, dz,
        KNOB_U0, KNOB_H0, a - KNOB_HALF, KNOB_U1, KNOB_H1, a + KNOB_HALF);
    // boxHit returns -1 for a miss and 0 when the origin is inside the box, so t > 0 discards
    // both.
    if (t > 0 && t < best.t()) best = new Aim(Kind.MODE, mode.id(), t);
    // the slide's floor: a hit anywhere along it picks the mode at that point
    double tt = (SLIDE_FLOOR_H - oy) / dy;
    // A floor hit overrides only when nearer, and reports the mode whose detent is nearest to the
    // hit's v, so aiming anywhere on the slide selects a mode.
    if (tt > 0 && tt < best.t()) {
      double tu = ox + dx * tt, tv = oz + dz * tt;
      if (tu >= KNOB_U0 - SLACK && tu <= KNOB_U1 + SLACK
          && tv >= SLIDE_V0 - SLACK && tv <= SLIDE_V1 + SLACK)
        best = new Aim(Kind.MODE, modeAt(tv).id(), tt);
    }
    return best;
  }

  /** Slab-method ray/box hit: the ray parameter of the entry point (0 if the origin is inside),
      or &#8211;1 if missed. */
  static double boxHit(double ox, double oy, double oz, double dx, double dy, double dz,
      double u0, double y0, double v0, double u1, double y1, double v1) {
    double[] o = {ox, oy, oz}, d = {dx, dy, dz}, lo = {u0, y0, v0}, hi = {u1, y1, v1};
    // The entry bound starts at the lowest finite double and the exit bound at the highest; each
    // axis then narrows them.
    double t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
    for (int i = 0; i < 3; i++) {
      // A ray parallel to an axis never crosses that axis's slab, so it hits only if the origin
      // already lies between the slab's bounds.
      if (Math.abs(d[i]) < 1e-12) { if (o[i] < lo[i] || o[i] > hi[i]) return -1; continue; }
      double ta = (lo[i] - o[i]) / d[i], tb = (hi[i] - o[i]) / d[i];
      // Swapping ensures ta is the entry and tb the exit, whichever way the ray points along this
      // axis.
      if (ta > tb) { double s = ta; ta = tb; tb = s; }
      t0 = Math.max(t0, ta); t1 = Math.min(t1, tb);
      if (t0 > t1) return -1;
    }
    // A negative exit means the box lies behind the origin. A negative entry with a positive exit
    // means the origin is inside, which returns 0.
    return t1 < 0 ? -1 : Math.max(0, t0);
  }
}
