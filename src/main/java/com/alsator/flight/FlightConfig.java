package com.alsator.flight;

/**
 * Compile-time tuning constants for the flight AI.
 */
public final class FlightConfig {

    // --- Binding capacity ---
    public static final int MAX_PROPELLER_BINDINGS     = 31;
    /**
     * Per-ship caps on how many links and workbench entries may be stored.
     */
    public static final int MAX_BURNER_LINKS           = 5;

    public static final int MAX_WORKBENCH_GROUPS       = 32;
    public static final int MAX_WORKBENCH_CONTROLS     = 32;
    public static final int MAX_ROUTES_PER_CONTROL     = 16;

    // --- Physics ---
    public static final int    RPM_CLAMP               = 256;
    // Reaction torque → body thrust ratio.
    public static final double REACTION_TORQUE_TO_THRUST_RATIO = 0.06;

    // --- Failsafe ---
    // How long (ticks) a binding's FCC can be missing before the failsafe engages.
    public static final int GOVERNOR_FCC_MISSING_FAILSAFE_TICKS = 10;

    // How long (ticks) a binding may stay offline before it is dropped.
    public static final int BINDING_OFFLINE_PERSIST_TICKS = 20;

    // --- Governor loop shaping ---
    // Failsafe ramp speed, in RPM per inner-loop tick.
    public static final int FAILSAFE_RAMP_STEP_RPM = 8;

    /**
     * Limits how fast the governor may change RPM in one tick.
     */
    public static final int GOVERNOR_MAX_RPM_STEP_PER_TICK = 6;
    /**
     * How many ticks pass between governor rebuilds.
     */
    public static final int GOVERNOR_REBUILD_INTERVAL_TICKS = 2;

    // --- Safety alerts ---
    // Cooldown (in ticks) between consecutive alerts of the same kind.
    public static final int SAFETY_ALERT_THROTTLE_TICKS = 100;

    // --- Ticker intervals ---
    public static final int INNER_LOOP_TICKS           = 1;
    /**
     * Outer and burner loops run every 4 and 20 ticks, i.e. 1/4 and 1/20 of the inner loop rate.
     */
    public static final int OUTER_LOOP_TICKS           = 4;
    public static final int BURNER_LOOP_TICKS          = 20;

    private FlightConfig() {}
}
