/*
 * Turns one tick of pilot buttons into a Demand through shape, which reads the buttons as axes and
 * maps them onto wrench slots and wheel references according to the scheme. The collective and
 * throttle latches are instance state that persists between calls, so shape is meant to be called
 * once per tick and reset clears both latches.
 */
package com.alsator.vcu.core;

/**
 * The per-scheme input policy: shapes raw pilot input into a demand vector plus
 * wheel references. Collective and throttle are latches that step while their
 * button is held.
 */
public final class InputShaper {

    /** Latch accretion per tick while a stepper button is held. */
    public static final double LATCH_PER_TICK = 0.02;

    /**
     * Both latches stay within [0,1]. Collective is used by every scheme except PLANE, which uses
     * throttle instead.
     */
    private double collective;
    private double throttle;

    public double collective() {
        return collective;
    }

    public double throttle() {
        return throttle;
    }

    public void reset() {
        collective = 0;
        throttle = 0;
    }

    /**
     * @param forwardMode in hover, true maps W/S onto forward thrust, false onto pitch
     */
    public Demand shape(final Scheme scheme, final int buttons, final boolean forwardMode) {
        // Each axis is -1, 0 or +1, and opposing buttons cancel.
        double fwd = PilotInput.axis(buttons, PilotInput.FORWARD, PilotInput.BACK);
        double turn = PilotInput.axis(buttons, PilotInput.RIGHT, PilotInput.LEFT);
        double vert = PilotInput.axis(buttons, PilotInput.UP, PilotInput.DOWN);
        double aux = PilotInput.axis(buttons, PilotInput.AUX_RIGHT, PilotInput.AUX_LEFT);
        boolean boost = PilotInput.held(buttons, PilotInput.BOOST);

        double[] d = new double[Axis6.COUNT];
        double wheelDrive;
        double wheelSteer;
        switch (scheme) {
            case HOVER -> {
                // The latch moves only while UP or DOWN is held and keeps its value on release.
                // For example, 0.50 becomes 0.52 after one tick, and 0 to 1 takes 50 ticks.
                collective = Allocator.clamp(collective + vert * LATCH_PER_TICK, 0, 1);
                d[Axis6.UP.index()] = collective;
                // Forward input maps to negative pitch demand, so W gives -1 on PITCH.
                if (forwardMode) d[Axis6.FORWARD.index()] = fwd; else d[Axis6.PITCH.index()] = -fwd;
                d[Axis6.ROLL.index()] = turn;
                d[Axis6.YAW.index()] = aux;
                wheelDrive = fwd;
                wheelSteer = turn;
            }
            case AIRSHIP -> {
                collective = Allocator.clamp(collective + vert * LATCH_PER_TICK, 0, 1);
                d[Axis6.UP.index()] = collective;
                d[Axis6.FORWARD.index()] = fwd;
                d[Axis6.YAW.index()] = turn;
                d[Axis6.RIGHT.index()] = aux;
                wheelDrive = fwd;
                wheelSteer = turn;
            }
            case PLANE -> {
                throttle = Allocator.clamp(throttle + vert * LATCH_PER_TICK, 0, 1);
                d[Axis6.FORWARD.index()] = throttle;
                d[Axis6.PITCH.index()] = -fwd;
                d[Axis6.ROLL.index()] = turn;
                d[Axis6.YAW.index()] = aux;
                wheelDrive = throttle;             // planes taxi on the same latch
                // Auxiliary input steers the wheels when held; otherwise the turn input does.
                wheelSteer = aux != 0 ? aux : turn;
            }
            default -> { // GROUND
                collective = Allocator.clamp(collective + vert * LATCH_PER_TICK, 0, 1);
                d[Axis6.UP.index()] = collective;
                d[Axis6.FORWARD.index()] = fwd;
                d[Axis6.YAW.index()] = turn;
                d[Axis6.RIGHT.index()] = aux;
                wheelDrive = fwd;
                wheelSteer = turn;
            }
        }
        // lift always reports collective, which PLANE leaves untouched.
        return new Demand(d, wheelDrive, wheelSteer, collective, boost);
    }

    /**
     * @param axes target demand per axis
     * @param wheelThrottle wheel drive reference
     * @param wheelSteer wheel steering reference
     * @param lift collective latch position ([0,1])
     * @param boost sprint held
     */
    public record Demand(double[] axes, double wheelThrottle, double wheelSteer, double lift, boolean boost) {}
}
