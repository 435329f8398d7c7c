/*
 * Shape and timing math for the coupler's exchange animation. A continuous value q counts periods.
 * Each period runs a swing, a short bounce, a contact stretch and a rise, and period fractions
 * measure progress in that order whichever way q moves. pace maps the crossing rate onto 0..1 on a
 * log scale and drives period length, effect rates and volume. Animator advances q from game time
 * and counts swing starts, seats and breaks for callers to take.
 */
package com.alsator.client.coupler;

public final class ExchangeMotion {

    private ExchangeMotion() {}

    /**
     * Star radius and centre distance for the atan2 in starAngle.
     */
    public static final double STAR_R = 4.0;

    public static final double STAR_C = 4.0 * Math.sqrt(2.0);

    public static final double DRIVER_AT = -135.0;

    /**
     * Period layout: swing 0–0.25, bounce to 0.29, contact to 0.96, rise to 1.0.
     */
    public static final double SWING = 0.25;
    public static final double BOUNCE = 0.04;
    public static final double RISE = 0.04;

    public static final double CONTACT_START = SWING + BOUNCE;
    public static final double CONTACT_END = 1.0 - RISE;

    public static final double BOUNCE_HEIGHT = 0.10;

    /**
     * Period length in ticks at trickle; at rating it is 12 ticks.
     */
    public static final double SLOWEST_TICKS = 160.0;

    public static final double FASTEST_TICKS = 160.0 * 0.075;

    /**
     * Rates that map to pace 0 and 1; rating is 8192.
     */
    public static final double TRICKLE_FE = 64.0;

    public static final double RATING_FE = 512.0 * 16;

    public static final int TOP = 0;
    public static final int SOUTH = 1;
    public static final int BOTTOM = 2;
    public static final int NORTH = 3;

    // Maps the crossing rate onto 0..1 on a log scale between trickle and rating.
    public static double pace(int crossingFe) {
        if (crossingFe <= 0) return 0.0;
        // For 512 this gives ln 8 / ln 128 = 3/7 ≈ 0.43; rates below 64 clamp to 0.
        double t = (Math.log(Math.max(1, crossingFe)) - Math.log(TRICKLE_FE))
                 / (Math.log(RATING_FE) - Math.log(TRICKLE_FE));
        return clamp(t, 0.0, 1.0);
    }

    /**
     * Geometric between 160 and 12 ticks by pace, so 512 gives about 53 ticks; infinite when
     * nothing crosses.
     */
    public static double periodTicks(int crossingFe) {
        if (crossingFe <= 0) return Double.POSITIVE_INFINITY;
        return SLOWEST_TICKS * Math.pow(FASTEST_TICKS / SLOWEST_TICKS, pace(crossingFe));
    }


    /**
     * Fractional part in [0, 1), also for negatives: frac(−0.3) = 0.7.
     */
    public static double frac(double axial) {
        return axial - Math.floor(axial);
    }

    /**
     * When pushing, q runs downward and is mirrored about SWING, so the fraction still rises; q
     * 0.9 gives frac(−0.65) = 0.35.
     */
    public static double periodFraction(double q, boolean pull) {
        double f = frac(q);
        return pull ? f : frac(SWING - f);
    }

    /**
     * The star turns 90° during each swing and holds otherwise. At phase 0 the atan2 term is −45°
     * (local 0), and at phase 0.25 it is +45° (local 90), so consecutive whole q values join
     * without a jump.
     */
    public static double starAngle(double q) {
        double turn = Math.floor(q);
        double phase = q - turn;
        double local;
        if (phase < SWING) {
            double displacement = Math.toRadians(-45.0 + 360.0 * phase);
            local = 45.0 + Math.toDegrees(Math.atan2(
                    STAR_R * Math.sin(displacement),
                    STAR_C - STAR_R * Math.cos(displacement)
            ));
        } else {
            local = 90.0;
        }
        return 90.0 * turn + local;
    }

    /**
     * Linear, 360° per period, passing 45° mid-swing at q 0.125.
     */
    public static double driverAngle(double q) {
        return 45.0 - 360.0 * (q - SWING / 2.0);
    }

    /**
     * Quarter position 0–3, offset 90° per horn. The final % 4 folds round-ups: 350° → 3.89 → 4 →
     * 0.
     */
    public static int station(int horn, double angle) {
        double from = -90.0 + 90.0 * horn;
        return (int) Math.round(((angle + from) % 360.0 + 360.0) % 360.0 / 90.0) % 4;
    }


    /**
     * p 0.625 gives 0.335 / 0.67 = 0.5.
     */
    public static double contact(double periodFraction) {
        return clamp((periodFraction - CONTACT_START) / (CONTACT_END - CONTACT_START), 0.0, 1.0);
    }

    /**
     * During the swing a cassette is full at station 0 or the wanted station (3 pulling, 1
     * pushing), judged at the angle being offered. Afterwards station 0 stays full and station 2
     * empty, while the wanted one fills with contact and the remaining one drains.
     */
    public static double cassetteLevel(int horn, double q, boolean pull) {
        int want = pull ? 3 : 1;
        double p = periodFraction(q, pull);

        if (p < SWING) {
            double offered = pull ? 90.0 * Math.floor(q) : 90.0 * (Math.floor(q) + 1.0);
            int st = station(horn, offered);
            return st == want || st == 0 ? 1.0 : 0.0;
        }

        int st = station(horn, starAngle(q));
        if (st == 0) return 1.0;
        if (st == 2) return 0.0;
        double c = contact(p);
        return st == want ? c : 1.0 - c;
    }

    /**
     * Thirds with a 1e-6 tolerance, so a level a rounding error below 2/3 still lights two caps.
     */
    public static int capsLit(double level) {
        return level >= 1.0 - 1e-6 ? 3 : level >= 2.0 / 3.0 - 1e-6 ? 2 : level >= 1.0 / 3.0 - 1e-6 ? 1 : 0;
    }

    /**
     * Lift holds at 1, then falls as 1 − u² over the last 15% of the swing, makes a 0.10 sine hop
     * during the bounce, stays flat on contact and rises smoothly back to 1. For p 0.2375: t 0.95,
     * u ≈ 0.67, lift ≈ 0.56.
     */
    public static double shoeLift(double periodFraction) {
        if (periodFraction < SWING) {
            double t = periodFraction / SWING;
            if (t < 0.85) {
                return 1.0;
            }
            double u = (t - 0.85) / 0.15;
            return 1.0 - u * u;
        }
        if (periodFraction < SWING + BOUNCE) {
            return BOUNCE_HEIGHT * Math.sin(Math.PI * (periodFraction - SWING) / BOUNCE);
        }
        if (periodFraction < CONTACT_END) {
            return 0.0;
        }
        double falling = (periodFraction - CONTACT_END) / RISE;
        return smooth(falling);
    }

    public static final class Animator {

        /**
         * Starts inside the contact window, so a new animator rests seated.
         */
        private double q = 0.6;
        /**
         * NaN until the first advance, which only resyncs.
         */
        private double lastTime = Double.NaN;
        private double lastPeriod = SLOWEST_TICKS;

        private int lastDirection = +1;

        private int swingsBegun;
        private int seated;
        private int broken;

        public double q() {
            return q;
        }

        public int direction() {
            return lastDirection;
        }

        /**
         * The take methods return counts since the last take and reset them to zero.
         */
        public int takeSwingsBegun() {
            int taken = this.swingsBegun;
            this.swingsBegun = 0;
            return taken;
        }

        public int takeSeated() {
            int taken = this.seated;
            this.seated = 0;
            return taken;
        }

        public int takeBroken() {
            int taken = this.broken;
            this.broken = 0;
            return taken;
        }

        /**
         * Moves q by elapsed ticks over the period length. Direction is updated only by calls that
         * carry flow, so an idle animator settles the way it last ran.
         */
        public void advance(double time, int direction, int crossingFe, boolean flowing) {
            // First call, time going backwards or a long gap: resync without moving.
            if (Double.isNaN(lastTime) || time < lastTime || time - lastTime > SLOWEST_TICKS * 1.25) {

                lastTime = time;
                if (direction != 0 && crossingFe > 0 && flowing) lastDirection = direction;
                return;
            }
            double dt = time - lastTime;
            lastTime = time;

            // Without flow, only finish the current swing up to the contact point.
            if (direction == 0 || !flowing || crossingFe <= 0) {
                double periodFraction = periodFraction(q, lastDirection > 0);
                double toPoint = indexLeft(periodFraction);
                // Capped at the remaining distance, so it stops exactly at contact start and stays
                // there.
                if (toPoint > 0.0) step(Math.min(dt / lastPeriod, toPoint));
                return;
            }

            lastDirection = direction;
            // Kept so idle steps use the last flowing speed.
            lastPeriod = periodTicks(crossingFe);
            step(dt / lastPeriod);
        }

        /**
         * From the rise it wraps into the next period: p 0.98 gives 0.02 + 0.29 = 0.31. It returns
         * zero while in contact.
         */
        static double indexLeft(double periodFraction) {
            if (periodFraction >= CONTACT_END) return (1.0 - periodFraction) + CONTACT_START;
            if (periodFraction < CONTACT_START) return CONTACT_START - periodFraction;
            return 0.0;
        }

        private void step(double dq) {
            // Progress in period-fraction space always grows by dq. Going from 0.9 to 1.1 adds one
            // swing start and one break (past 0.96) but no seat.
            double from = periodFraction(q, lastDirection > 0);
            q += dq * lastDirection;
            double to = from + dq;
            swingsBegun += (int) (Math.floor(to)                - Math.floor(from));
            seated      += (int) (Math.floor(to - SWING)        - Math.floor(from - SWING));
            broken      += (int) (Math.floor(to - CONTACT_END)  - Math.floor(from - CONTACT_END));
        }
    }

    public static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : value > hi ? hi : value;
    }

    /**
     * Smoothstep 3x² − 2x³ on clamped t.
     */
    public static double smooth(double t) {
        double x = clamp(t, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * 0 at t 0 and 1 at t 1, rising above 1 in between.
     */
    public static double easeOutBack(double t, double overshoot) {
        double u = clamp(t, 0.0, 1.0) - 1.0;
        return 1.0 + (overshoot + 1.0) * u * u * u + overshoot * u * u;
    }

    public static double leverAngle(int direction) {
        return direction > 0 ? +45.0 : direction < 0 ? -45.0 : 0.0;
    }

    /**
     * The throw lasts 7 ticks, with overshoot 1.4.
     */
    public static double leverThrow(double from, double to, double ticksSinceChange) {
        double t = clamp(ticksSinceChange / 7.0, 0.0, 1.0);
        return from + (to - from) * easeOutBack(t, 1.4);
    }

    /**
     * Closing drops quadratically over 6 ticks, dips by up to 0.08 until tick 10, then holds at 1.
     * Opening falls smoothly from 1 to 0 over 10 ticks.
     */
    public static double shutterFall(boolean isClosing, double ticksSinceChange) {
        if (isClosing) {
            if (ticksSinceChange < 6.0) {
                double drop = clamp(ticksSinceChange / 6.0, 0.0, 1.0);
                return drop * drop;
            }
            return ticksSinceChange < 10.0
                    ? 1.0 - 0.08 * Math.sin((ticksSinceChange - 6.0) / 4.0 * Math.PI)
                    : 1.0;
        }
        double up = clamp(ticksSinceChange / 10.0, 0.0, 1.0);
        return 1.0 - smooth(up);
    }

    // Volume from -10 dB at trickle up to 0 dB at rating.
    public static float crackleVolume(int crossingFe) {
        if (crossingFe <= 0) return 0.0f;
        // Trickle gives amplitude 10^−0.5 ≈ 0.32; rating gives 1.0.
        double db = -10.0 + 10.0 * pace(crossingFe);
        return (float) Math.pow(10.0, db / 20.0);
    }

}
