/*
 * Produces each frame of the fifteen-LED bar as parallel role and brightness arrays, leaving
 * colour to whoever draws them. live covers throttle and flashing warnings, selfTest the boot
 * fill, sweep the welcome, and uniform a whole-bar colour. Every method takes time or progress as
 * an argument and allocates fresh arrays, so the class holds no state and frames can be built on
 * any thread.
 */
package com.alsator.driverhelmet;

/**
 * The fifteen-LED throttle bar as pure data: a role and a brightness per LED.
 */
public final class LedBar {

    /**
     * Every Frame array has this length, indexed from the left.
     */
    public static final int LEDS = 15;

    /** LED roles; LOW, MID and HIGH are the bar's three thirds. */
    public static final int OFF = 0;
    public static final int LOW = 1;
    public static final int MID = 2;
    public static final int HIGH = 3;

    /** Warning roles. */
    public static final int BAD = 4;
    public static final int COOL = 5;

    /** Seconds the self-test takes to light the whole bar. */
    public static final double SELF_TEST = 0.3;
    /** Seconds per end-to-end pass of the sweep. */
    public static final double SWEEP_PASS = 0.55;
    public static final double WARN_SLIP = 0.3;

    private LedBar() {
    }

    /** The third an LED index belongs to. */
    public static int segment(int led) {
        // LEDs 0–4 are LOW, 5–9 MID and 10–14 HIGH.
        return led < 5 ? LOW : led < 10 ? MID : HIGH;
    }

    /**
     * One frame of the living bar.
     *
     * @param throttle −1..1: positive fills from the left in the thirds'
     *                 roles, negative fills from the right in {@link #BAD}
     * @param warning anything but {@code NONE} flashes the whole bar
     * @param now     render time in seconds
     */
    public static Frame live(double throttle, Warning warning, double now) {
        // During the flash's on half the warning replaces the throttle display completely; during
        // the off half the normal bar shows.
        if (warning != Warning.NONE && flashOn(now)) {
            // SPIN flashes COOL, and LOCK flashes BAD.
            int role = warning == Warning.SPIN ? COOL : BAD;
            return uniform(role, 1.0f);
        }
        int[] roles = new int[LEDS];
        float[] levels = new float[LEDS];
        double magnitude = Math.min(1.0D, Math.abs(throttle));
        // Rounds half up. For example, throttle 0.5 gives 7.5, which lights 8 LEDs.
        int lit = (int) Math.round(magnitude * LEDS);
        for (int led = 0; led < LEDS; led++) {
            // A negative throttle counts from the right. For example, -0.2 lights 3 LEDs, indices
            // 12 to 14, all in BAD.
            int distance = throttle < 0.0D ? LEDS - 1 - led : led;
            boolean on = distance < lit;
            roles[led] = !on ? OFF : throttle < 0.0D ? BAD : segment(led);
            levels[led] = on ? 1.0f : 0.0f;
        }
        return new Frame(roles, levels);
    }

    public static final double FLASH_HZ = 6.0D;

    public static boolean flashOn(double now) {
        // The bar toggles every 1/12 s, so six on–off cycles per second. For example, now 0.05
        // gives floor(0.6) = 0, which is on, and now 0.1 gives floor(1.2) = 1, which is off.
        return (long) Math.floor(now * FLASH_HZ * 2.0D) % 2L == 0L;
    }

    /** The boot self-test: the LEDs light outward from the middle over
        {@link #SELF_TEST} seconds. */
    public static Frame selfTest(double fraction) {
        int[] roles = new int[LEDS];
        float[] levels = new float[LEDS];
        // The argument is treated as seconds elapsed, divided by SELF_TEST; anything from 0.3 on
        // gives a full bar.
        double eased = Math.max(0.0D, Math.min(1.0D, fraction / SELF_TEST));
        double reach = eased * (LEDS / 2.0D + 0.5D);
        for (int led = 0; led < LEDS; led++) {
            // The centre is LED 7 (integer division). At eased 0.5, reach is 4 and LEDs 4–10
            // light; at 1, reach is 8 and every LED lights.
            if (Math.abs(led - LEDS / 2) < reach) {
                roles[led] = segment(led);
                levels[led] = 1.0f;
            }
        }
        return new Frame(roles, levels);
    }

    /**
     * The welcome sweep: a head with a fading three-LED tail that runs end to
     * end and back.
     */
    public static Frame sweep(double now) {
        int[] roles = new int[LEDS];
        float[] levels = new float[LEDS];
        // One full cycle, out and back, takes 1.1 s. For example, now 0.275 gives phase 0.5 at LED
        // 7 moving up, and now 0.825 gives 1.5 at LED 7 moving down.
        double phase = (now / SWEEP_PASS) % 2.0D;
        double at = phase < 1.0D ? phase : 2.0D - phase;
        double position = at * (LEDS - 1);
        int step = phase < 1.0D ? -1 : 1; // trail opposite the travel
        for (int tail = 0; tail < 3; tail++) {
            int led = (int) Math.round(position) + step * tail;
            // Tail LEDs that fall off either end are dropped, so at LED 0 or 14 only part of the
            // tail shows.
            if (led >= 0 && led < LEDS && levels[led] == 0.0f) {
                roles[led] = segment(led);
                levels[led] = tail == 0 ? 1.0f : tail == 1 ? 0.45f : 0.18f;
            }
        }
        return new Frame(roles, levels);
    }

    /** Every LED in one role at one level. */
    public static Frame uniform(int role, float level) {
        // Used for warning flashes and any whole-bar fill.
        int[] roles = new int[LEDS];
        float[] levels = new float[LEDS];
        for (int led = 0; led < LEDS; led++) {
            roles[led] = role;
            levels[led] = level;
        }
        return new Frame(roles, levels);
    }

    public enum Warning {NONE, SPIN, LOCK}

    /**
     * The arrays are exposed as they are; role[i] and level[i] describe LED i.
     */
    public record Frame(int[] role, float[] level) {
    }
}
