/*
 * Computes per-wheel steer angles for a towed body so its wheels roll along curves. angles is the
 * entry point. For a rigid link, rigidAngle points each wheel along the tangent to the turn
 * centre, or along the tractor's heading. Other links use desiredRate: the parent's yaw rate plus
 * a gain times the heading error against the tracking target from target; each wheel is then
 * steered along its contact point's velocity at that rate. drawbar can run first to carry a
 * parent's hitch motion across a drawbar, and turnCentre can supply the centre. Everything is
 * static; Input's wx and wy are parallel arrays that are only read.
 */
package com.alsator.vccmk4.core;

/**
 * The steer angles that roll a trailer along curves, for rigid hitches and
 * swivel drawbars alike.
 *
 * <p>A rigid link turns every wheelset about the train's turn centre (or along
 * the tractor's heading when there is no centre). A swivel link steers each
 * wheel along the velocity it would have if the body yawed at
 * {@link #desiredRate}. The maths is pure; callers apply the result.</p>
 */
public final class TrailerSteer {

    private TrailerSteer() {}

    /**
     * Everything that sets a carriage's steer this tick: its hitch point and
     * velocity, its heading, the parent's yaw rate, the turn centre and the
     * tractor's heading, the trailer's wheel contacts, the link it runs on and the
     * steering lock in degrees.
     */
    public record Input(double hx, double hy, double vx, double vy,
            double heading, double parentRate, double[] centre, double tractorHeading,
            double[] wx, double[] wy,
            LinkKind link, double lockDeg) {}

    /** Below this hitch speed a swivel trailer's wheels get no steer angles. */
    public static final double MIN_SPEED = 0.5;

    /** Heading-error gain for a link that holds. */
    public static final double HITCH_GAIN = 1.5;

    /** Heading-error gain for a link that does not hold. */
    public static final double FLEX_GAIN = 1.0;

    /** Cap on the span-to-diameter ratio whose arcsine gives the tracking target. */
    static final double MAX_TRACK_RATIO = 0.9;

    /** Below this speed the turn centre is not measured. */
    public static final double MEASURED_SPEED = 1.0;

    /** Below this yaw rate the turn centre is not measured. */
    public static final double MEASURED_RATE = 0.05;

    /** Below this drawbar length the parent's hitch velocity is passed through unchanged. */
    public static final double MIN_DRAWBAR = 0.5;

    /**
     * The turn centre implied by a point's velocity and the yaw rate, or
     * {@code fallback} when the speed or rate is too small or not finite.
     */
    public static double[] turnCentre(double[] fallback, double x, double y, double vx, double vy,
            double rate) {
        // NaN speeds already fail the >= comparisons. Infinite velocity or rate would pass them,
        // which is why the isFinite checks follow.
        boolean measurable = Math.hypot(vx, vy) >= MEASURED_SPEED && Math.abs(rate) >= MEASURED_RATE
                && Double.isFinite(vx) && Double.isFinite(vy) && Double.isFinite(rate);
        if (measurable) {
            // The centre lies perpendicular to the velocity, at a distance of speed over |rate|.
            // It sits to the left of the motion for a positive rate. Example: at (0, 0) with v =
            // (2, 0) and rate 0.5, the centre is (0, 4).
            return new double[] {x - vy / rate, y + vx / rate};
        }
        // The fallback array is returned as the same reference, not a copy, and may be null.
        return fallback;
    }

    /**
     * Carries the parent's hitch motion to this trailer's hitch. The drawbar from
     * the parent's hitch point to this hitch is steered like a one-wheel trailer;
     * the result is this input with the velocity at its hitch and the drawbar's
     * rate as parent rate. A short drawbar or a slow parent passes the parent's
     * velocity through; non-finite values leave the input unchanged.
     */
    public static Input drawbar(Input in, double px, double py, double pvx, double pvy) {
        // (dx, dy) runs from the parent's hitch point to this hitch, so the drawbar's forward
        // heading is atan2(-dy, -dx).
        double dx = in.hx() - px;
        double dy = in.hy() - py;
        double len = Math.hypot(dx, dy);
        if (!Double.isFinite(len) || !Double.isFinite(pvx) || !Double.isFinite(pvy)) {
            return in;
        }
        // Only the velocity is replaced here; parentRate keeps the incoming value because no
        // drawbar rate is computed.
        if (len < MIN_DRAWBAR || Math.hypot(pvx, pvy) < MIN_SPEED) {
            return new Input(in.hx(), in.hy(), pvx, pvy, in.heading(), in.parentRate(), in.centre(),
                    in.tractorHeading(), in.wx(), in.wy(), in.link(), in.lockDeg());
        }
        // The drawbar is posed as a trailer hitched at the parent's point, with a single wheel at
        // this hitch. Its desiredRate becomes the drawbar's yaw rate; a rigid link just returns
        // parentRate.
        double rate = desiredRate(new Input(px, py, pvx, pvy, Math.atan2(-dy, -dx), in.parentRate(),
                in.centre(), in.tractorHeading(), new double[] {in.hx()}, new double[] {in.hy()},
                in.link(), in.lockDeg()));
        // This is the rigid-body velocity at the hitch: pv + rate × (dx, dy). Example: pv = (2,
        // 0), rate 0.5 and d = (-3, 0) give (2, -1.5).
        return new Input(in.hx(), in.hy(), pvx - rate * dy, pvy + rate * dx, in.heading(),
                rate, in.centre(), in.tractorHeading(), in.wx(), in.wy(), in.link(),
                in.lockDeg());
    }

    /**
     * Steer angles in degrees, one per wheel contact, clamped to the lock (itself
     * limited to 0..30). Rigid links steer about the turn centre; swivel links
     * steer along each wheel's velocity at the desired body rate, and return
     * {@code null} below {@link #MIN_SPEED}.
     */
    public static double[] angles(TrailerSteer.Input in) {
        // A null wx means no wheels. wy is assumed to be at least as long as wx.
        int count = in.wx() == null ? 0 : in.wx().length;
        double[] out = new double[count];
        // An empty array is returned, never null, whatever the link or speed.
        if (count == 0) {
            return out;
        }
        double lock = WheelForce.clamp(in.lockDeg(), 0, 30);
        // The rigid branch ignores hitch speed, so it yields angles even at rest.
        if (in.link().rigid()) {
            for (int i = 0; i < count; i++) {
                out[i] = clampDeg(rigidAngle(in, in.wx()[i], in.wy()[i]), lock);
            }
            return out;
        }
        // Null, unlike the empty array above, tells the caller that no angles were computed at low
        // speed.
        if (Math.hypot(in.vx(), in.vy()) < MIN_SPEED) {
            return null;
        }
        // One body rate is used for every wheel, so all contacts share a single rigid motion.
        double wr = desiredRate(in);
        for (int i = 0; i < count; i++) {
            double ax = in.wx()[i] - in.hx();
            double ay = in.wy()[i] - in.hy();
            // The contact velocity is the hitch velocity plus wr × arm, with the arm being (ax,
            // ay) from the hitch to the wheel.
            double velX = in.vx() - wr * ay;
            double velY = in.vy() + wr * ax;
            // wheelDeg folds the direction into ±90°, so a wheel rolling backwards gets a small
            // angle instead of one near 180°.
            out[i] = clampDeg(wheelDeg(Math.atan2(velY, velX), in.heading()), lock);
        }
        return out;
    }

    /**
     * The body yaw rate the wheels steer toward: the parent's rate for a rigid
     * link, otherwise the parent's rate plus a gain times the error between the
     * hitch velocity's direction (relative to the heading) and the tracking target.
     */
    public static double desiredRate(TrailerSteer.Input in) {
        if (in.link().rigid()) {
            return in.parentRate();
        }
        double hcx = Math.cos(in.heading());
        double hcy = Math.sin(in.heading());
        // A negative dot product means the hitch moves against the heading. The velocity is then
        // flipped so the aim measures direction, not sense.
        double rearward = in.vx() * hcx + in.vy() * hcy;
        double sign = rearward < 0 ? -1 : 1;
        double vx = sign * in.vx();
        double vy = sign * in.vy();
        double heading = Math.atan2(vy, vx);
        // aim is the flipped velocity's angle relative to the heading, in (−π, π].
        double aim = wrapPi(heading - in.heading());
        double gain = in.link().holds() ? HITCH_GAIN : FLEX_GAIN;
        // Example: aim 0.2, target 0.1, a link that holds (gain 1.5) and parentRate 0.3 give 0.3 +
        // 1.5·0.1 = 0.45.
        return in.parentRate() + gain * wrapPi(aim - target(in, vx, vy, hcx, hcy));
    }

    /**
     * The tracking target angle: the wheels' largest distance behind the hitch
     * along the heading, over the diameter of the circle through the hitch about
     * the turn centre, capped at {@link #MAX_TRACK_RATIO}; its arcsine, signed by
     * the turn direction. Zero without a centre or with a degenerate span.
     */
    static double target(TrailerSteer.Input in, double vx, double vy, double hcx, double hcy) {
        // wx is read without a null check. The angles path guarantees at least one wheel, and the
        // drawbar path passes a single-element array.
        if (in.centre() == null) {
            return 0;
        }
        double span = 0;
        // span starts at 0, so wheels ahead of the hitch never contribute; only the furthest wheel
        // behind it counts.
        for (int i = 0; i < in.wx().length; i++) {
            double projection = (in.hx() - in.wx()[i]) * hcx + (in.hy() - in.wy()[i]) * hcy;
            span = Math.max(span, projection);
        }
        double cx = in.centre()[0] - in.hx();
        double cy = in.centre()[1] - in.hy();
        double dist = Math.hypot(cx, cy);
        if (span <= 1e-6 || dist <= 1e-6) {
            return 0;
        }
        // The cap keeps the arcsine defined when the span exceeds the circle's diameter. Example:
        // span 3 and dist 5 give 0.3, and asin(0.3) ≈ 0.305 rad.
        double ratio = Math.min(MAX_TRACK_RATIO, span / (2 * dist));
        // The sign comes from the cross product of the flipped velocity with the vector to the
        // centre. It is positive when the centre is on the left, and zero when the velocity points
        // straight at the centre.
        return Math.signum(vx * cy - vy * cx) * Math.asin(ratio);
    }

    /**
     * A rigid-link wheel's angle: perpendicular to its radial from the turn
     * centre, or along the tractor's heading without a centre; zero for a wheel on
     * the centre.
     */
    static double rigidAngle(TrailerSteer.Input in, double wx, double wy) {
        double using;
        if (in.centre() == null) {
            using = in.tractorHeading();
        } else {
            // The tangent is the radial (dx, dy) turned a quarter turn counterclockwise, (−dy,
            // dx), whose angle is atan2(dx, −dy). Its sense is irrelevant because wheelDeg folds
            // it.
            double dx = wx - in.centre()[0];
            double dy = wy - in.centre()[1];
            if (Math.hypot(dx, dy) < 1.0e-6) {
                return 0;
            }
            using = Math.atan2(dx, -dy);
        }
        return wheelDeg(using, in.heading());
    }

    /** A world direction made into a wheel angle in degrees, folded into ±90° of the heading, sign flipped. */
    static double wheelDeg(double radial, double heading) {
        // Folding makes a direction and its reverse give the same angle. Example: rel = 100°
        // becomes −80°, and the method returns +80.
        double rel = wrapPi(radial - heading);
        if (rel > Math.PI / 2) {
            rel -= Math.PI;
        } else if (rel <= -Math.PI / 2) {
            rel += Math.PI;
        }
        return -Math.toDegrees(rel);
    }

    public static double wrapPi(double a) {
        // Java's % keeps the dividend's sign, so r lies in (−2π, 2π). One adjustment then reaches
        // (−π, π]; for example, 4 rad becomes about −2.28. NaN or an infinite angle gives NaN.
        double r = a % (2.0 * Math.PI);
        if (r > Math.PI) {
            r -= 2.0 * Math.PI;
        } else if (r <= -Math.PI) {
            r += 2.0 * Math.PI;
        }
        return r;
    }

    private static double clampDeg(double d, double lock) {
        // A non-finite angle from degenerate geometry becomes a straight wheel. A lock of 0 forces
        // every wheel straight.
        if (!Double.isFinite(d)) {
            return 0.0;
        }
        return Math.max(-lock, Math.min(lock, d));
    }
}
