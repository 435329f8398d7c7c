/*
 * Finds the yaw and pitch that let a modelled projectile meet a moving target. It also reports the
 * longest level-ground reach of a gun. solve works on offsets from the shooter's eye and first
 * guesses the flight time. It then repeats a loop: move the aim point along the target's velocity
 * by that time, ask Shot.lowElevation for the lowest pitch reaching it, and read the new flight
 * time from Shot.ticks. A Shot holds the model's constants plus mutable ticks, bestReach and
 * scratch pos/vel arrays that every height evaluation overwrites. So ticks and bestReach must be
 * read right after the call that set them. The public static helpers convert between yaw/pitch and
 * vectors in the same convention that solve's answers use.
 */
package com.alsator.battle.core;

/**
 * The fire-solution core: given the shooter's eye, the target's centre and the target's velocity, find the
 * yaw and pitch that make the modelled projectile meet the target, leading it by the projectile's flight time.
 *
 * <p>The intercept is found numerically against the trajectory model (gravity, drag, closed form or stepped
 * simulation). Every search is bounded, so the result is deterministic.
 */
public final class FireSolution {

    /** Outcome of a solve. {@link #OUT_OF_ARC} means in range but beyond the gun's elevation limits; the
     *  answer's pitch is clamped to the nearest limit. */
    public enum Kind { OK, OUT_OF_RANGE, OUT_OF_ARC }

    /** One solution. {@code yaw}/{@code pitch} are in vanilla player convention (degrees); on
     *  {@code OUT_OF_RANGE} the pitch is the one that reaches farthest and {@code needed} is that best reach,
     *  on {@code OUT_OF_ARC} {@code needed} is the unclamped pitch. {@code flightTicks} is the solved flight
     *  time (NaN unless OK); {@code intercept} is the absolute world point the shot was aimed at,
     *  {@code range} the straight-line distance to the intercept when OK and to the target's current position
     *  otherwise, and {@code leadDeg} the angle between the current direction to the target and the aim. */
    public record Answer(Kind kind, double yaw, double pitch, double flightTicks, double[] intercept,
                         double range, double leadDeg, double needed) {
    }

    /** Most refine passes of the lead solve. */
    public static final int MAX_PASSES = 8;
    /** Degrees; half-width of the bracket tried around a warm-start pitch. */
    public static final double WARM_BRACKET_DEG = 1.0;
    /** Ticks; flight-time change below which the refine loop stops. */
    public static final double T_TOLERANCE = 0.05;
    /**
     * WARM_BRACKET_DEG in radians, about 0.01745, because all pitch searches inside Shot work in
     * radians.
     */
    private static final double WARM_BRACKET = Math.toRadians(WARM_BRACKET_DEG);
    /**
     * Width, in radians of pitch, at which newton, bisect, closedPeak and golden stop narrowing.
     */
    private static final double ROOT_TOLERANCE = 1e-10;
    /**
     * Caps every root and extremum loop. Plain bisection of a bracket as wide as pi reaches
     * ROOT_TOLERANCE in about 35 halvings, so 64 is rarely the binding limit.
     */
    private static final int MAX_ROOT_STEPS = 64;
    /** Floor (blocks) on the horizontal distance handed to the pitch solve. */
    private static final double MIN_REACH = 1e-6;
    /** Below this, drag is treated as zero. */
    private static final double DRAG_FREE = 1e-10;
    /** Simulation steps per stepped-mode shot. */
    private static final int MAX_STEPS = 400;
    /** Top of the stepped-mode pitch search, just under vertical. */
    private static final double STEPPED_TOP = Math.toRadians(89.9);
    /** Pitch step of the stepped-mode scan. */
    private static final double SCAN_STEP = Math.toRadians(1.0);
    /**
     * The golden-section ratio (sqrt(5) - 1) / 2. Placing both probes at this fraction lets each
     * iteration reuse one probe and pay for only one new evaluation.
     */
    private static final double GOLDEN = 0.6180339887498949;

    /**
     * Static helpers only; no instances.
     */
    private FireSolution() {
    }

    /** {@link #solve(Trajectory, double, double[], double[], double[], double, double, Answer, int[])} with no instrumentation. */
    public static Answer solve(Trajectory trajectory, double muzzleSpeed, double[] shooterEye,
                               double[] targetCentre, double[] targetVelocity, double pitchMin, double pitchMax,
                               Answer warmStart) {
        // Passing null for passesOut skips the pass count.
        return solve(trajectory, muzzleSpeed, shooterEye, targetCentre, targetVelocity, pitchMin, pitchMax, warmStart, null);
    }

    /**
     * Lead solve. Each pass moves the aim point along the target's velocity by the current flight-time
     * estimate and solves the lowest pitch that reaches it, until the flight time settles within
     * {@link #T_TOLERANCE} or {@link #MAX_PASSES} passes are done. {@code warmStart} is an earlier answer for
     * the same trajectory and gun, used to seed the flight time and pitch. {@code passesOut}, e.g. of length 1,
     * receives the number of refine passes as {@code passesOut[0]}; it is written on every path. A non-positive
     * muzzle speed or a non-finite range yields {@code OUT_OF_RANGE}.
     */
    static Answer solve(Trajectory trajectory, double muzzleSpeed, double[] shooterEye,
                        double[] targetCentre, double[] targetVelocity, double pitchMin, double pitchMax,
                        Answer warmStart, int[] passesOut) {
        // The pitch limits are ordered here so callers may pass them either way round; low and
        // high stay in degrees.
        double low = Math.min(pitchMin, pitchMax);
        double high = Math.max(pitchMin, pitchMax);
        // All geometry from here on is relative to the eye; only the aim point is turned back into
        // world coordinates.
        double offX = targetCentre[0] - shooterEye[0];
        double offY = targetCentre[1] - shooterEye[1];
        double offZ = targetCentre[2] - shooterEye[2];
        // A null velocity means a stationary target, so every pass leaves the lead point at the
        // plain offset.
        double velX = targetVelocity == null ? 0 : targetVelocity[0];
        double velY = targetVelocity == null ? 0 : targetVelocity[1];
        double velZ = targetVelocity == null ? 0 : targetVelocity[2];
        // Becomes NaN or infinite if any input coordinate is, which the next guard turns into
        // OUT_OF_RANGE.
        double range = Math.sqrt(offX * offX + offY * offY + offZ * offZ);

        // Built before the guard because outOfRange needs it for the max-reach pitch.
        Shot shot = new Shot(trajectory, muzzleSpeed);
        // The negated comparison also sends a NaN muzzle speed down this path.
        if (!(muzzleSpeed > 0) || !Double.isFinite(range)) {
            if (passesOut != null) {
                passesOut[0] = 0;
            }
            // The offset is passed both as the aim point and as the reference direction, so yaw
            // and leadDeg refer to the target's current position.
            return outOfRange(shot, low, high, shooterEye, offX, offY, offZ, offX, offY, offZ, range);
        }

        // First guess: a straight-line flight at muzzle speed.
        double estTicks = range / muzzleSpeed;
        // estTicks is the straight-line time from the line above; for example, a range of 40
        // blocks at 4 blocks per tick gives 10 ticks. warmLead stays NaN when there is no usable
        // warm start, which makes the pitch search skip its warm bracket.
        double warmLead = Double.NaN;
        // An OK warm start replaces both the flight-time guess and the seed pitch; its pitch is
        // stored in degrees and converted to radians here.
        if (warmStart != null && warmStart.kind() == Kind.OK
                && warmStart.flightTicks() >= 0 && Double.isFinite(warmStart.flightTicks())
                && Double.isFinite(warmStart.pitch())) {
            estTicks = warmStart.flightTicks();
            warmLead = Math.toRadians(warmStart.pitch());
        } else if (warmStart != null && warmStart.kind() == Kind.OUT_OF_ARC
                && Double.isFinite(warmStart.needed())) {
            // An out-of-arc answer has no flight time; take it from the unclamped pitch it needed.
            warmLead = Math.toRadians(warmStart.needed());
            // The current (unled) horizontal distance is used. The MIN_REACH floor keeps a target
            // directly above or below from giving a zero distance.
            double horizontal = Math.sqrt(offX * offX + offZ * offZ);
            // The return value only matters for being finite; the call's real output is the side
            // effect on shot.ticks.
            double warmHeight = shot.height(warmLead, Math.max(horizontal, MIN_REACH));
            // If the needed pitch does not reach, estTicks stays at range / muzzleSpeed while the
            // seed pitch is still kept.
            if (Double.isFinite(warmHeight) && Double.isFinite(shot.ticks)) {
                estTicks = shot.ticks;
            }
        }
        // Each pass hands the previous pass's pitch to lowElevation as its seed, so every pass
        // after a successful one can use the narrow warm bracket.
        double pitch = warmLead;
        double leadX = offX;
        double leadY = offY;
        double leadZ = offZ;
        int pass = 0;
        // Worked pass: a target moving 0.5 blocks per tick along x with estTicks 10 gets its aim
        // point moved 5 blocks along x. The next pass uses the flight time solved for that point.
        while (pass < MAX_PASSES) {
            pass++;
            leadX = offX + velX * estTicks;
            leadY = offY + velY * estTicks;
            leadZ = offZ + velZ * estTicks;
            // Flooring at MIN_REACH keeps dist positive for atan2 and for the divisions inside
            // height.
            double horizontalLead = Math.max(Math.sqrt(leadX * leadX + leadZ * leadZ), MIN_REACH);
            // Returns radians, or NaN when nothing reaches the lead point, and sets shot.ticks for
            // the returned pitch.
            pitch = shot.lowElevation(horizontalLead, leadY, pitch);
            if (Double.isNaN(pitch)) {
                break;
            }
            // Read at once: any later height evaluation would overwrite shot.ticks.
            double refined = shot.ticks;
            // Convergence compares the new flight time with the one used to place this pass's lead
            // point. When the loop instead ends after MAX_PASSES, estTicks is the newest time, and
            // the lead point was placed with the time before it.
            boolean converged = Math.abs(refined - estTicks) < T_TOLERANCE;
            estTicks = refined;
            if (converged) {
                break;
            }
        }
        // Holds 1 to MAX_PASSES here; the early-exit path above writes 0.
        if (passesOut != null) {
            passesOut[0] = pass;
        }
        if (Double.isNaN(pitch)) {
            // Yaw and aim point follow the last lead point, while leadDeg and range are measured
            // against the target's current offset.
            return outOfRange(shot, low, high, shooterEye, leadX, leadY, leadZ,
                    offX, offY, offZ, range);
        }

        // Yaw comes from the lead point's horizontal components only, so pitch and yaw are solved
        // independently.
        double yaw = yawOf(leadX, leadZ);
        double deg = Math.toDegrees(pitch);
        double[] aim = {shooterEye[0] + leadX, shooterEye[1] + leadY, shooterEye[2] + leadZ};
        double targetReach = Math.sqrt(leadX * leadX + leadY * leadY + leadZ * leadZ);
        // The arc check is in degrees against the ordered limits. For example, a solved 70 degrees
        // with limits [-10, 60] gives OUT_OF_ARC, pitch 60 and needed 70.
        if (deg < low || deg > high) {
            double clamped = deg < low ? low : high;
            // No flight time is reported because the clamped pitch was never solved for. range is
            // the distance to the target's current position.
            return new Answer(Kind.OUT_OF_ARC, yaw, clamped, Double.NaN, aim, range,
                    lead(offX, offY, offZ, yaw, clamped), deg);
        }
        // For OK answers range is the distance to the lead point, and needed is unused and left at
        // 0.
        return new Answer(Kind.OK, yaw, deg, estTicks, aim, targetReach,
                lead(offX, offY, offZ, yaw, deg), 0);
    }

    /**
     * The level-ground reach (blocks) at the pitch {@link #maxRangePitch} picks; without downward gravity the
     * path length of a flat shot, and 0 for a non-positive muzzle speed.
     */
    public static double maxRange(Trajectory trajectory, double muzzleSpeed, double pitchMin, double pitchMax) {
        // The returned pitch is ignored; bestPitch leaves the reach it found in shot.bestReach.
        Shot shot = new Shot(trajectory, muzzleSpeed);
        shot.bestPitch(Math.min(pitchMin, pitchMax), Math.max(pitchMin, pitchMax));
        return shot.bestReach;
    }

    /**
     * The pitch (degrees, clamped to the limits) with the longest level-ground reach: 45 without drag, a
     * golden-section search with drag, and 0 without downward gravity or muzzle speed.
     */
    public static double maxRangePitch(Trajectory trajectory, double muzzleSpeed, double pitchMin, double pitchMax) {
        // A fresh Shot is built per call, so nothing carries over between calls.
        return new Shot(trajectory, muzzleSpeed).bestPitch(Math.min(pitchMin, pitchMax), Math.max(pitchMin, pitchMax));
    }

    /** The vanilla unit direction for a yaw/pitch pose (the same vector a held gun's barrel follows). */
    public static double[] direction(double yaw, double pitch) {
        // Worked values: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); positive pitch
        // points toward +y in this formula.
        double r = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        double cosP = Math.cos(p);
        return new double[] {-Math.sin(r) * cosP, Math.sin(p), Math.cos(r) * cosP};
    }

    /** The yaw (degrees) that faces the horizontal direction (x, z) — inverse of {@link #direction}, on the
     *  Minecraft-yaw convention: yaw 0 is +z, yaw 90 is -x. */
    public static double yawOf(double x, double z) {
        // atan2 gives (-180, 180] in degrees except for a negative-zero first argument. For
        // example, x = 0 and z = -1 give atan2(-0.0, -1) = -180, which the next step folds to
        // +180.
        double yaw = Math.toDegrees(Math.atan2(-x, z));
        if (yaw <= -180) {
            yaw += 360;
        }
        return yaw + 0;   // fold -0.0 to +0.0 for a canonical angle
    }

    /** The pitch (degrees) that faces the world direction (x, y, z). */
    public static double pitchOf(double x, double y, double z) {
        // Uses the same sign as direction, so positive y gives positive pitch; a zero vector gives
        // 0.
        return Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }

    /** The unsigned angle (degrees) between two vectors. */
    public static double angleDeg(double[] a, double[] b) {
        // Uses the same zero-vector rule as angle, so a zero vector gives 0.
        return angle(a[0], a[1], a[2], b[0], b[1], b[2]);
    }

    /** {@code value - reference} wrapped into (-180, 180], so an angle test stays continuous across
     *  ±180 — the vanilla player-yaw convention may present the same view as -179 or +181. */
    public static double wrap(double value, double reference) {
        // Java's % keeps the dividend's sign, so diff lies in (-360, 360) before the fold. For
        // example, value -179 with reference 170 gives -349, which folds to +11.
        double diff = (value - reference) % 360;
        if (diff > 180) {
            diff -= 360;
        } else if (diff <= -180) {
            diff += 360;
        }
        return diff;
    }

    private static Answer outOfRange(Shot shot, double pitchMin, double pitchMax, double[] shooterEye,
                                     double leadX, double leadY, double leadZ,
                                     double directionX, double directionY, double directionZ, double range) {
        // The yaw still faces the point being aimed at, but the pitch is the max-reach pitch in
        // degrees. needed holds that reach in blocks, not an angle.
        double yaw = yawOf(leadX, leadZ);
        double pitch = shot.bestPitch(pitchMin, pitchMax);
        double[] aim = {shooterEye[0] + leadX, shooterEye[1] + leadY, shooterEye[2] + leadZ};
        return new Answer(Kind.OUT_OF_RANGE, yaw, pitch, Double.NaN, aim, range,
                lead(directionX, directionY, directionZ, yaw, pitch), shot.bestReach);
    }

    /** Angle (degrees) between the current direction-to-target and the aim direction for (yaw, pitch). */
    private static double lead(double x, double y, double z, double yaw, double pitch) {
        // Builds the same vector as direction without allocating an array.
        double r = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        double cosP = Math.cos(p);
        return angle(x, y, z, -Math.sin(r) * cosP, Math.sin(p), Math.cos(r) * cosP);
    }

    /** Angle (degrees) between two 3-vectors, via atan2 so tiny angles keep precision. */
    private static double angle(double ux, double uy, double uz, double vx, double vy, double vz) {
        // A zero offset, with the eye at the target centre, reports no lead.
        if ((ux == 0 && uy == 0 && uz == 0) || (vx == 0 && vy == 0 && vz == 0)) {
            return 0;
        }
        // |u x v| = |u||v|sin and u.v = |u||v|cos. atan2 of the two gives the angle in [0, 180]
        // without normalising either vector.
        double cx = uy * vz - uz * vy;
        double cy = uz * vx - ux * vz;
        double cz = ux * vy - uy * vx;
        double cross = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double dot = ux * vx + uy * vy + uz * vz;
        return Math.toDegrees(Math.atan2(cross, dot));
    }

    /** One shot's reusable model — constants hoisted out of the per-pitch evaluations, plus the scratch
     *  state vector the stepped paths simulate through (sized once, never per call). */
    static final class Shot {

        /**
         * Gravity is added per tick; only negative values, meaning downward, are solved by
         * lowElevation and bestPitch.
         */
        private final double gravity;
        private final double drag;
        private final double speed;
        /**
         * Only forwarded to Trajectory.step on the stepped path; the closed form ignores it.
         */
        private final boolean quadratic;
        private final boolean closedForm;
        /**
         * Drag-free only applies with the closed form; stepped simulation always passes the drag
         * through.
         */
        private final boolean dragFree;
        /**
         * For example, drag 0.01 gives cFactor 0.995; it scales every closed-form horizontal
         * distance.
         */
        private final double cFactor;
        /**
         * ln(1 - drag), negative for drag in (0, 1), for example about -0.01005 for drag 0.01. The
         * per-tick decay of the horizontal speed is written as exp(t * logDecay).
         */
        private final double logDecay;
        private final double gravityOverDrag;
        private final double gravityTerm;
        /**
         * Scratch state reused by every stepped evaluation, so one Shot serves one caller at a
         * time.
         */
        private final double[] pos = new double[3];
        private final double[] vel = new double[3];
        /** Flight ticks of the most recent height evaluation (NaN when it did not reach the distance). */
        double ticks;
        /** Reach of {@link #bestPitch}'s winner. */
        double bestReach;

        Shot(Trajectory trajectory, double muzzleSpeed) {
            gravity = trajectory.gravity();
            drag = trajectory.drag();
            speed = muzzleSpeed;
            quadratic = trajectory.quadratic();
            closedForm = trajectory.closedForm();
            // Drag below DRAG_FREE takes the drag-free formulas, keeping gravity / drag and the
            // logarithms away from a near-zero divisor.
            dragFree = closedForm && drag < DRAG_FREE;
            cFactor = 1 - 0.5 * drag;
            // The linear-drag constants are computed only when the closed form uses them;
            // otherwise they stay 0, or 1 for airborne.
            boolean linearDrag = closedForm && !dragFree;
            logDecay = linearDrag ? Math.log1p(-drag) : 0;
            gravityOverDrag = linearDrag ? gravity / drag : 0;
            double airborne = linearDrag ? drag / (cFactor * -logDecay) : 1;
            // gravityTerm appears only inside phi, the numerator of the closed-form height slope.
            gravityTerm = linearDrag ? gravity * (airborne - 1) / (drag * muzzleSpeed) : 0;
        }

        /** Lowest launch pitch (radians) whose path reaches the horizontal distance at the target height;
         *  NaN when there is none. Also sets {@link #ticks} to the flight time. {@code seed} (radians) is a
         *  pitch from an earlier solve; when a bracket around it still holds a rising root, the search
         *  starts there. */
        double lowElevation(double dist, double dh, double seed) {
            // Upward gravity is not solved.
            if (gravity > 0) {
                return Double.NaN;
            }
            // Pitch straight at the point; for example, dist 30 and dh 10 give about 18.43
            // degrees. With gravity pulling down, the path falls below this line, so the answer is
            // never lower.
            double direct = Math.atan2(dh, dist);
            // Exact zero only; a tiny nonzero gravity still goes through the full search.
            if (gravity == 0) {
                // Without gravity the straight line to the target is the answer when it reaches.
                return Double.isFinite(height(direct, dist)) && Double.isFinite(ticks) ? direct : Double.NaN;
            }
            // Both searches end with a height evaluation at the pitch they return, so ticks
            // matches it.
            return closedForm ? closedLow(dist, dh, seed, direct) : steppedLow(dist, dh, seed, direct);
        }

        /** Height reached at the horizontal distance for a launch pitch, setting {@link #ticks} to the
         *  flight time; NEGATIVE_INFINITY when the path never gets there. */
        double height(double pitch, double dist) {
            if (!closedForm) {
                return steppedHeight(pitch, dist);
            }
            // Cleared first so any failing branch leaves NaN behind.
            ticks = Double.NaN;
            double cosP = Math.cos(pitch);
            if (!(cosP > 0)) {
                return Double.NEGATIVE_INFINITY;   // vertical shot never reaches the target
            }
            double vHoriz = speed * cosP;
            double tanP = Math.sin(pitch) / cosP;
            if (dragFree) {
                // Horizontal speed is constant without drag. For example, speed 2, pitch 0, dist
                // 20 and gravity -0.05 give time 10 and height -2.5.
                double time = dist / vHoriz;
                ticks = time;
                return dist * tanP + 0.5 * gravity * time * time;
            }
            // arg is dist as a fraction of this pitch's horizontal travel limit, cFactor * vHoriz
            // / drag. At 1 or more the shell never gets there.
            double arg = dist * drag / (cFactor * vHoriz);
            if (!(arg < 1)) {
                return Double.NEGATIVE_INFINITY;   // drag stops the shell short of this horizontal range
            }
            // Inverts x(t) = cFactor * vHoriz * (1 - (1 - drag)^t) / drag. For example, drag 0.01,
            // vHoriz 2 and dist 99.5 give arg 0.5 and a time of ln 0.5 / ln 0.99, about 68.97
            // ticks.
            double time = Math.log1p(-arg) / logDecay;
            ticks = time;
            // Straight-line height minus the extra sag that the longer, drag-slowed flight time
            // adds, scaled by gravity / drag.
            return dist * tanP + gravityOverDrag * (time - dist / vHoriz);
        }

        /** Analytic d(height)/d(pitch) of the closed-form height curve at the horizontal distance. */
        double slope(double pitch, double dist) {
            // Only meaningful on the closed-form path; newton evaluates it at the same pitch as
            // height.
            double cosP = Math.cos(pitch);
            double sinP = Math.sin(pitch);
            if (dragFree) {
                return dist / (cosP * cosP) * (1 + gravity * dist * sinP / (cosP * speed * speed));
            }
            // q equals arg times cosP, so cosP - q in the denominator is positive for every pitch
            // that still reaches dist.
            double q = dist * drag / (cFactor * speed);
            return dist * phi(cosP, sinP, dist, q) / (cosP * cosP * (cosP - q));
        }

        /** The height slope's numerator factor, shared by {@link #slope} and {@link #closedRising}:
         *  cos - q + sin*(gravityTerm*cos + gravity*dist / (cFactor*speed^2)). */
        private double phi(double cosP, double sinP, double dist, double q) {
            // Because the rest of the slope's denominator is positive for reachable pitches, phi's
            // sign alone tells rising from falling.
            return cosP - q + sinP * (gravityTerm * cosP + gravity * dist / (cFactor * speed * speed));
        }

        /** True when the pitch is on the rising side of the closed-form height curve. */
        private boolean closedRising(double pitch, double dist) {
            double cosP = Math.cos(pitch);
            double sinP = Math.sin(pitch);
            if (dragFree) {
                return 1 + gravity * dist * sinP / (cosP * speed * speed) > 0;
            }
            return phi(cosP, sinP, dist, dist * drag / (cFactor * speed)) > 0;
        }

        private double closedLow(double dist, double dh, double seed, double direct) {
            double maxPitch;
            if (dragFree) {
                // Drag-free: every pitch below vertical reaches any range.
                maxPitch = Math.PI / 2;
            } else {
                double arg = dist * drag / (cFactor * speed);   // cos of the steepest pitch that still reaches
                if (!(arg < 1)) {
                    // Drag stops the shell short of this range at any pitch.
                    return Double.NaN;
                }
                // No steeper pitch can reach: its horizontal travel limit shrinks with the cosine.
                // For example, arg 0.5 gives 60 degrees.
                maxPitch = Math.acos(arg);
            }
            // The warm bracket is used only if it lies strictly inside the reachable pitches,
            // straddles the target height from below, and is still rising at its top. That keeps
            // the root on the low branch; any other case falls back to the full search.
            if (Double.isFinite(seed)) {
                double loTry = seed - WARM_BRACKET;
                double hiTry = seed + WARM_BRACKET;
                if (loTry > -maxPitch && hiTry < maxPitch && height(loTry, dist) - dh < 0
                        && height(hiTry, dist) - dh >= 0 && closedRising(hiTry, dist)) {
                    return newton(loTry, hiTry, dist, dh);
                }
            }
            // The peak pitch gives the greatest height reachable at this distance, so it is the
            // upper end of the full bracket.
            double upper = closedPeak(dist, maxPitch);
            // The negated test also treats a NaN height as not reaching.
            if (!(height(upper, dist) - dh >= 0)) {
                // Even the peak pitch stays below the target height.
                return Double.NaN;
            }
            // With downward gravity the height at the direct pitch is below dh, so [direct, upper]
            // brackets the root. When direct is at or above the peak, or below -maxPitch, the
            // reachable floor -maxPitch is used instead.
            double lower = direct < upper ? Math.max(direct, -maxPitch) : -maxPitch;
            return newton(lower, upper, dist, dh);
        }

        /** Pitch of the closed-form height curve's peak, by bisection on the sign of {@link #phi}: positive
         *  below the peak, negative above. */
        private double closedPeak(double dist, double maxPitch) {
            if (dragFree) {
                // Setting the drag-free slope factor to zero gives tan(pitch) = speed^2 /
                // (-gravity * dist). For example, speed 2, gravity -0.05 and dist 20 give tan 4,
                // about 75.96 degrees.
                return Math.atan2(speed * speed, -gravity * dist);
            }
            double q = dist * drag / (cFactor * speed);
            // At pitch 0, phi is 1 - q, which is positive because closedLow already required q <
            // 1. So lo starts on the rising side.
            double lo = 0;
            double hi = maxPitch;
            for (int i = 0; i < MAX_ROOT_STEPS && hi - lo > ROOT_TOLERANCE; i++) {
                double mid = 0.5 * (lo + hi);
                if (phi(Math.cos(mid), Math.sin(mid), dist, q) > 0) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            return 0.5 * (lo + hi);
        }

        /** Safeguarded Newton inside a sign-negative / sign-non-negative bracket. A step that would leave
         *  the bracket, fail to halve the step before last, or meet a non-finite or non-positive slope
         *  becomes a bisection instead. */
        private double newton(double lo, double hi, double dist, double dh) {
            // Starts at the bracket midpoint. The bracket keeps a negative height difference at lo
            // and a non-negative one at hi.
            double pitch = 0.5 * (lo + hi);
            double diff = height(pitch, dist) - dh;
            double step = slope(pitch, dist);
            // previous and movement hold the last two step sizes. A Newton step is accepted only
            // if it at least halves the step before last, which bounds the worst case by
            // bisection.
            double previous = hi - lo;
            double movement = previous;
            for (int i = 0; i < MAX_ROOT_STEPS; i++) {
                // The slope must be positive because the bracket lies on the rising side. A flat
                // or negative slope, or a non-finite value such as the -infinity from an
                // unreachable pitch, falls back to bisection.
                boolean bisect = !Double.isFinite(diff) || !Double.isFinite(step) || !(step > 0)
                        || (pitch - hi) * step - diff > 0     // Newton's step would escape upward
                        || (pitch - lo) * step - diff < 0     // Newton's step would escape downward
                        || Math.abs(2 * diff) > Math.abs(previous * step);   // step shrinks too slowly
                previous = movement;
                movement = bisect ? 0.5 * (hi - lo) : diff / step;
                // Bisection steps from lo by half the width, so the new pitch is always the
                // current bracket's midpoint.
                pitch = bisect ? lo + movement : pitch - movement;
                diff = height(pitch, dist) - dh;
                // height has already been evaluated at this pitch, so the ticks left behind belong
                // to the pitch returned.
                if (Math.abs(movement) < ROOT_TOLERANCE) {
                    return pitch;
                }
                step = slope(pitch, dist);
                // Updates whichever end keeps the sign invariant, so the root stays inside [lo,
                // hi].
                if (diff < 0) {
                    lo = pitch;
                } else {
                    hi = pitch;
                }
            }
            return pitch;
        }

        /** Vertical position (blocks, launch point at y=0) when crossing the horizontal distance, by
         *  simulation; NEGATIVE_INFINITY if the path never gets there. Sets {@link #ticks} to the
         *  interpolated crossing time. */
        private double steppedHeight(double pitch, double dist) {
            ticks = Double.NaN;
            // Simulates in the vertical plane of the shot, with x horizontal toward the target, y
            // up and z zero, starting from the origin.
            pos[0] = 0;
            pos[1] = 0;
            pos[2] = 0;
            vel[0] = speed * Math.cos(pitch);
            vel[1] = speed * Math.sin(pitch);
            vel[2] = 0;
            // A vertical or backward pitch never gains horizontal distance.
            if (!(vel[0] > 0)) {
                return Double.NEGATIVE_INFINITY;
            }
            for (int i = 0; i < MAX_STEPS; i++) {
                double prevX = pos[0];
                double prevY = pos[1];
                Trajectory.step(pos, vel, gravity, drag, quadratic);
                // Linear interpolation inside the crossing step. For example, prevX 9, new x 11
                // and dist 10 give f 0.5 and ticks i + 0.5.
                if (pos[0] >= dist) {
                    double f = (dist - prevX) / (pos[0] - prevX);
                    ticks = i + f;
                    return prevY + f * (pos[1] - prevY);
                }
                if (!(vel[0] > 0)) {
                    return Double.NEGATIVE_INFINITY;   // drag stopped the horizontal motion short of it
                }
            }
            return Double.NEGATIVE_INFINITY;   // not reached within MAX_STEPS
        }

        /** Lowest crossing pitch by stepped simulation (NaN when there is none). A bracket around the seed
         *  is used when the height still rises there; otherwise the pitch is scanned up from the direct
         *  pitch in {@link #SCAN_STEP} steps, taking the first sign change. When the heights start falling
         *  the peak lies in the last two spans, so it is found by golden section and the root is bracketed
         *  below it. */
        private double steppedLow(double dist, double dh, double seed, double direct) {
            if (Double.isFinite(seed)) {
                double loTry = seed - WARM_BRACKET;
                double hiTry = seed + WARM_BRACKET;
                // Besides the sign change, the height 1e-6 radians above hiTry must be larger, a
                // finite-difference check that hiTry is still below the peak.
                if (loTry > -STEPPED_TOP && hiTry < STEPPED_TOP && steppedHeight(loTry, dist) - dh < 0) {
                    double hi = steppedHeight(hiTry, dist) - dh;
                    if (hi >= 0 && steppedHeight(hiTry + 1e-6, dist) - dh > hi) {
                        return bisect(loTry, hiTry, dist, dh);
                    }
                }
            }
            // before, prev and cur are three consecutive scan samples; when the height drops at
            // cur, the peak lies between before and cur.
            double before = direct;
            double prev = direct;
            double prevHeight = steppedHeight(direct, dist) - dh;
            // The bound lets exactly one last sample be clamped to STEPPED_TOP. For example, from
            // 88.5 degrees the scan samples 89.5, then 89.9, then breaks.
            for (double scan = direct + SCAN_STEP; scan < STEPPED_TOP + SCAN_STEP; scan += SCAN_STEP) {
                double cur = Math.min(scan, STEPPED_TOP);
                double curHeight = steppedHeight(cur, dist) - dh;
                // Every earlier sample was below the target height, so prev and cur bracket the
                // lowest crossing.
                if (curHeight >= 0) {
                    return bisect(prev, cur, dist, dh);
                }
                if (curHeight < prevHeight) {
                    // Past the peak: find it and check whether it reaches the target height.
                    double crest = golden(before, cur, dist);
                    // before lies at or below prev on the rising part, so its height is negative
                    // and [before, crest] is a valid bracket when the crest reaches.
                    return steppedHeight(crest, dist) - dh >= 0
                            ? bisect(before, crest, dist, dh) : Double.NaN;
                }
                before = prev;
                prev = cur;
                prevHeight = curHeight;
                if (cur >= STEPPED_TOP) {
                    break;
                }
            }
            return Double.NaN;
        }

        /** Bisection on a sign-negative / sign-non-negative bracket of {@link #steppedHeight}. Evaluates the
         *  returned upper end last, so {@link #ticks} belongs to it. */
        private double bisect(double lo, double hi, double dist, double dh) {
            for (int i = 0; i < MAX_ROOT_STEPS && hi - lo > ROOT_TOLERANCE; i++) {
                double mid = 0.5 * (lo + hi);
                if (steppedHeight(mid, dist) - dh < 0) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            steppedHeight(hi, dist);
            return hi;
        }

        /** Golden-section maximum of {@link #steppedHeight} within a bracket. */
        private double golden(double lo, double hi, double dist) {
            // Both interior probes start at the golden fraction. Each iteration drops one end and
            // reuses the other probe, shrinking the bracket by about 0.618. From a two-degree
            // bracket that takes about 41 iterations to reach ROOT_TOLERANCE.
            double x1 = hi - GOLDEN * (hi - lo);
            double x2 = lo + GOLDEN * (hi - lo);
            double f1 = steppedHeight(x1, dist);
            double f2 = steppedHeight(x2, dist);
            for (int i = 0; i < MAX_ROOT_STEPS && hi - lo > ROOT_TOLERANCE; i++) {
                if (f1 < f2) {
                    lo = x1;
                    x1 = x2;
                    f1 = f2;
                    x2 = lo + GOLDEN * (hi - lo);
                    f2 = steppedHeight(x2, dist);
                } else {
                    hi = x2;
                    x2 = x1;
                    f2 = f1;
                    x1 = hi - GOLDEN * (hi - lo);
                    f1 = steppedHeight(x1, dist);
                }
            }
            return 0.5 * (lo + hi);
        }

        /** The pitch (degrees, clamped to {@code [pitchMin, pitchMax]}) with the longest level-ground
         *  reach, also storing that reach in {@link #bestReach}. Without muzzle speed the reach is 0 and
         *  without downward gravity it is {@link #pathLength}, both at pitch 0; drag-free it is 45 degrees,
         *  otherwise a golden-section search over (0, 90) degrees. */
        double bestPitch(double pitchMin, double pitchMax) {
            double pitch;
            // The negated test also covers a NaN speed.
            if (!(speed > 0)) {
                bestReach = 0;
                return clamp(0, pitchMin, pitchMax);
            } else if (!(gravity < 0)) {
                bestReach = pathLength();
                return clamp(0, pitchMin, pitchMax);
            } else if (dragFree) {
                pitch = clamp(45, pitchMin, pitchMax);    // drag-free reach peaks at 45 by reflection
            } else {
                // Golden-section to 1e-5 rad; the reach is flat near its peak.
                double lo = 0;
                // Searches launch pitches in radians over [0, pi/2]; negative pitches are never
                // considered here.
                double hi = Math.PI / 2;
                double probeLo = hi - GOLDEN * (hi - lo);
                double probeHi = lo + GOLDEN * (hi - lo);
                double reachLo = levelReach(probeLo);
                double reachHi = levelReach(probeHi);
                // Stopping at 1e-5 radians takes about 25 iterations from the starting width of
                // pi/2.
                for (int i = 0; i < MAX_ROOT_STEPS && hi - lo > 1e-5; i++) {
                    if (reachLo < reachHi) {
                        lo = probeLo;
                        probeLo = probeHi;
                        reachLo = reachHi;
                        probeHi = lo + GOLDEN * (hi - lo);
                        reachHi = levelReach(probeHi);
                    } else {
                        hi = probeHi;
                        probeHi = probeLo;
                        reachHi = reachLo;
                        probeLo = hi - GOLDEN * (hi - lo);
                        reachLo = levelReach(probeLo);
                    }
                }
                // The search result is converted to degrees before clamping, so the pitch limits
                // act on the search's result.
                pitch = clamp(Math.toDegrees(0.5 * (lo + hi)), pitchMin, pitchMax);
            }
            // The reach is recomputed at the possibly clamped pitch. For example, drag-free speed
            // 2 and gravity -0.05 at 45 degrees give 80 blocks.
            bestReach = levelReach(Math.toRadians(pitch));
            return pitch;
        }

        /** Level-ground reach (blocks) for a launch pitch (radians): closed form, or the simulated
         *  crossing on the stepped path. */
        private double levelReach(double pitch) {
            if (!(pitch > 0)) {
                return 0;   // also rejects -0.0 and NaN
            }
            double cosP = Math.cos(pitch);
            double sinP = Math.sin(pitch);
            if (!closedForm) {
                return steppedLevelReach(cosP, sinP);
            }
            double vHoriz = speed * cosP;
            double vVert = speed * sinP;
            if (dragFree) {
                return vHoriz * 2 * vVert / -gravity;   // the full symmetric arc returns to the launch height
            }
            // h is positive whenever gravity is downward, since vVert is non-negative and
            // gravityOverDrag is negative.
            double h = vVert - gravityOverDrag;     // gravityOverDrag = gravity/drag
            // The height must rise at launch for a later landing.
            if (!(-cFactor * h * logDecay + gravity > 0)) {
                return 0;
            }
            // Root of the curve's large-time asymptote, cFactor * h + gravity * t. F is negative
            // there and concave overall, so Newton runs toward the landing root from beyond it and
            // never settles on the trivial root at t = 0.
            double time = cFactor * h / -gravity;
            // Newton on F(t) = -cFactor*h*expm1(t*logDecay) + gravity*t; expm1 keeps the near-zero-drag
            // terms from cancelling to rounding error.
            for (int i = 0; i < MAX_ROOT_STEPS; i++) {
                double em1 = Math.expm1(time * logDecay);              // exp(time*logDecay) - 1
                double function = -cFactor * h * em1 + gravity * time;
                double slope = -cFactor * h * logDecay * (1 + em1) + gravity;
                double correction = function / slope;
                time -= correction;
                if (Math.abs(correction) < 1e-12 * (1 + time)) {
                    break;
                }
            }
            // The horizontal distance at the landing time, using the same x(t) that height
            // inverts.
            return time > 0 ? cFactor * vHoriz * -Math.expm1(time * logDecay) / drag : 0;
        }

        /** Simulated level-ground reach, interpolated within the step that crosses below y = 0; the
         *  distance after {@link #MAX_STEPS} steps when it never lands. */
        private double steppedLevelReach(double cosP, double sinP) {
            pos[0] = 0;
            pos[1] = 0;
            pos[2] = 0;
            vel[0] = speed * cosP;
            vel[1] = speed * sinP;
            vel[2] = 0;
            for (int i = 0; i < MAX_STEPS; i++) {
                double prevX = pos[0];
                double prevY = pos[1];
                Trajectory.step(pos, vel, gravity, drag, quadratic);
                // Linear interpolation to y = 0. For example, prevY 1, new y -3, prevX 40 and new
                // x 44 give 41 blocks.
                if (pos[1] < 0) {
                    return prevX + prevY / (prevY - pos[1]) * (pos[0] - prevX);
                }
            }
            // Reached when the shot is still airborne after MAX_STEPS steps.
            return pos[0];
        }

        /**
         * Distance a flat shot travels: the closed-form travel limit (infinite without drag), or the distance
         * from the launch point after {@link #MAX_STEPS} simulated steps.
         */
        private double pathLength() {
            if (closedForm) {
                // The horizontal limit of a level shot under linear drag. For example, speed 2 and
                // drag 0.01 give 199 blocks.
                return dragFree ? Double.POSITIVE_INFINITY : cFactor * speed / drag;
            }
            pos[0] = 0;
            pos[1] = 0;
            pos[2] = 0;
            vel[0] = speed;
            vel[1] = 0;
            vel[2] = 0;
            // Always runs all MAX_STEPS steps. The reported length includes any vertical travel,
            // which gravity of zero or above can add.
            for (int i = 0; i < MAX_STEPS; i++) {
                Trajectory.step(pos, vel, gravity, drag, quadratic);
            }
            return Math.sqrt(pos[0] * pos[0] + pos[1] * pos[1]);
        }

        /**
         * The result lies within the limits whenever lo is at most hi, which every caller ensures
         * by ordering the limits first.
         */
        private static double clamp(double value, double lo, double hi) {
            return Math.max(lo, Math.min(hi, value));
        }
    }
}
