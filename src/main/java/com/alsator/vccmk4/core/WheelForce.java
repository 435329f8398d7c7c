/*
 * Computes per-wheel and summed drag, drive factors and contact masses from plain numbers,
 * clamping inputs rather than rejecting them. Wheel normalizes its surface and mass on
 * construction, and dragPerSpeed, rolling and brakeCapacity each scale a wheel by surface times
 * STRENGTH_SCALE times capMass. capMass and normalMass derive the masses that feed a Wheel, with
 * normalMass relying on invert3; invalid input yields a fallback cap or NaN rather than an
 * exception.
 */
package com.alsator.vccmk4.core;

/**
 * Wheel contact forces: drive, rolling and brake drag, and contact mass.
 * All functions are static and side-effect free.
 */
public final class WheelForce {

    /** Brake drag factor of a wheel at full brake. */
    public static final double BRAKING = 0.30;
    /** Rolling drag factor a released wheel keeps. */
    public static final double ROLLING = 0.075;
    /** Drive factor per unit of surface on a driven wheel. */
    public static final double DRIVE_PER_SPEED = 1.75;
    /** Scale turning surface and mass into drag. */
    public static final double STRENGTH_SCALE = 20.0;
    /** Mass cap used when none is given. */
    public static final double DEFAULT_STRENGTH = 10.0;

    /** Per-wheel state: drive wiring, surface factor and capped contact mass. */
    public record Wheel(boolean driven, double surface, double capMass) {
        /**
         * Surface clamps to [0,1], capMass to non-negative values.
         * The drive wiring is taken verbatim.
         */
        public Wheel {
            surface = WheelForce.clamp(surface, 0.0, 1.0);
            capMass = Math.max(0.0, capMass);
        }

        /** Full surface at the default mass cap. */
        public static Wheel typical(boolean driven) { return new Wheel(driven, 1.0, WheelForce.DEFAULT_STRENGTH); }
    }

    private WheelForce() {}

    /** Drive force along the heading: lean times the free fraction (1 - surfaceOnDrivenAxles) times traction, both clamped to [0,1]. */
    public static double drive(double lean, double surfaceOnDrivenAxles, double traction) {
        // Example: lean 1, surfaceOnDrivenAxles 0.4 and traction 0.5 give 1.75 * 1 * 0.6 * 0.5 =
        // 0.525; lean is not clamped, so a negative lean gives a negative force.
        return DRIVE_PER_SPEED * lean
            * (1.0 - WheelForce.clamp(surfaceOnDrivenAxles, 0.0, 1.0)) * WheelForce.clamp(traction, 0.0, 1.0);
    }

    /** Total drag one wheel develops per m/s: its rolling grip always, plus its brake share scaled by how hard the brake is applied. */
    public static double dragPerSpeed(Wheel wheel, double braking) {
        // Example: braking 0.5 on a typical wheel gives grip 0.075 + 0.15 = 0.225, times 1 * 20 *
        // 10, for 45.
        double grip = WheelForce.ROLLING + WheelForce.BRAKING * WheelForce.clamp(braking, 0.0, 1.0);
        return grip * wheel.surface() * WheelForce.STRENGTH_SCALE * wheel.capMass();
    }

    /** Total drag per m/s of all wheels with the brakes released. */
    public static double rolling(Iterable<Wheel> wheels) {
        double total = 0.0;
        // Braking 0 leaves only rolling grip, so each typical wheel adds 0.075 * 200 = 15.
        for (Wheel wheel : wheels) total += WheelForce.dragPerSpeed(wheel, 0.0);
        return total;
    }

    /** Brake drag per m/s of all wheels at full brake, rolling drag excluded. */
    public static double brakeCapacity(Iterable<Wheel> wheels) {
        double total = 0.0;
        // A typical wheel adds 0.30 * 200 = 60, which is its full-brake dragPerSpeed minus its
        // released value.
        for (Wheel wheel : wheels) total += WheelForce.BRAKING * wheel.surface() * WheelForce.STRENGTH_SCALE * wheel.capMass();
        return total;
    }

    /** Drive factor of the driven wheels, weighted by surface. */
    public static double drivePerSpeed(Iterable<Wheel> wheels) {
        double factor = 0.0;
        // Only driven wheels count; two driven wheels at full surface give 3.5.
        for (Wheel wheel : wheels) if (wheel.driven()) factor += 1.75 * wheel.surface();
        return factor;
    }

    /** Mass limited to the cap (the default cap when unset); an unset, negative or non-finite mass falls back to the cap. */
    public static double capMass(double mass, double massCap) {
        // A non-positive or NaN cap falls back to STRENGTH_SCALE / 2 = 10. Example: mass 25 with
        // cap 0 gives 10, mass NaN with cap 8 gives 8, and mass 3 with cap 8 gives 3.
        double cap = massCap > 0 ? massCap : WheelForce.STRENGTH_SCALE / 2.0;
        return mass > 0 && Double.isFinite(mass) ? Math.min(mass, cap) : cap;
    }

    /**
     * Effective mass at a contact point: the inverse of 1/mass plus the rotational term of the inverted inertia tensor
     * along the lever (-nz, nx) in the horizontal plane.  NaN on invalid input or a singular tensor.
     */
    public static double normalMass(double mass, double[] inertia, double nx, double ny, double nz) {
        // Written as !(mass > 0) so that a NaN mass is rejected too.
        if (!(mass > 0) || inertia == null || inertia.length < 9) return Double.NaN;
        double[] m = WheelForce.invert3(inertia);
        if (m == null) return Double.NaN;
        double x = -nz;
        double z = nx;
        // The lever (-nz, 0, nx) has no y component, so only indices 0, 2, 6 and 8 of the inverse
        // contribute.
        double invInertia = x * (m[0] * x + m[6] * z) + z * (m[2] * x + m[8] * z);
        // Summing inverse mass and the rotational term, then inverting, gives the reduced mass;
        // with nx = nz = 0 the result is exactly mass.
        double effective = invInertia + 1.0 / mass;
        return effective > 0 && Double.isFinite(effective) ? 1.0 / effective : Double.NaN;
    }

    /** Cofactor inverse of a column-major 3x3, null when singular or non-finite. */
    static double[] invert3(double[] m) {
        // Column-major storage means a, b, c form the first row and are read from indices 0, 3 and
        // 6.
        double a = m[0], b = m[3], c = m[6], d = m[1], e = m[4], f = m[7], g = m[2], h = m[5], i = m[8];
        double c00 = e * i - f * h, c01 = -(d * i - f * g), c02 = d * h - e * g;
        double det = a * c00 + b * c01 + c * c02;
        // Determinants below 1e-12 in magnitude count as singular.
        if (Math.abs(det) < 1e-12 || !Double.isFinite(det)) return null;
        double inv = 1.0 / det;
        return new double[] {
            c00 * inv, c01 * inv, c02 * inv,
            -(b * i - c * h) * inv, (a * i - c * g) * inv, -(a * h - b * g) * inv,
            (b * f - c * e) * inv, -(a * f - c * d) * inv, (a * e - b * d) * inv,
        };
    }

    static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : value > hi ? hi : value;
    }
}
