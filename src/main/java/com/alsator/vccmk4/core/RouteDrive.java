/*
 * Holds the last throttle and steering sent to one route target. Each step moves them toward new
 * wanted values by at most THROTTLE_SLEW and STEER_SLEW, then packs them with the speed-dependent
 * lock into a DriveModel.Output. reset idles both values, and follow reseeds them from an output
 * already applied, so the next step slews from what the target actually has.
 */
package com.alsator.vccmk4.core;

/**
 * Smooths the throttle and steering commands for one route target, each moving
 * at most a fixed step per call.
 */
public final class RouteDrive {

    /** Largest throttle change per step. */
    public static final double THROTTLE_SLEW = 0.1;

    /** Largest steering change per step. */
    public static final double STEER_SLEW = 0.2;

    private double throttle;
    private double steer;

    /** Idles both commands. */
    public void reset() {
        throttle = 0.0;
        steer = 0.0;
    }

    /** Starts from an output actually applied to the target. */
    public void follow(DriveModel.Output output) {
        throttle = output.throttle();
        steer = output.steer();
    }

    /** Moves both commands one slew step toward the wanted values. */
    public DriveModel.Output step(DriveModel.Options opt, double throttle, double steer,
                                  double combined, double speed, boolean powered) {
        double wantedT = GroundSteer.clamp(throttle, -1.0, 1.0);
        double want = GroundSteer.clamp(combined, 0.0, 1.0);
        // A throttle asked to change sign first drops to zero, so it climbs from rest instead of
        // slewing through zero. Example: current 0.5 and wanted -1 give 0, then -0.1.
        if (this.throttle * wantedT < 0.0) this.throttle = 0.0;
        this.throttle += GroundSteer.clamp(wantedT - this.throttle, -THROTTLE_SLEW, THROTTLE_SLEW);
        // Float residue is snapped to exactly zero, which keeps the sign test and the reported
        // direction stable.
        if (Math.abs(this.throttle) < 1e-9) this.throttle = 0.0;

        double wanted = GroundSteer.clamp(steer, -1.0, 1.0);
        this.steer += GroundSteer.clamp(wanted - this.steer, -STEER_SLEW, STEER_SLEW);

        double lock = DriveModel.lockAt(opt, speed);
        boolean driving = want > 0.0;
        // Direction is -1 only for a negative throttle, and zero reports forward. driving follows
        // the combined value, not the throttle.
        return new DriveModel.Output(this.throttle, this.steer, driving, false, lock,
                this.throttle < 0.0 ? -1.0 : 1.0, powered && driving, want);
    }
}
