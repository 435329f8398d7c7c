/*
 * Holds every value computed from one snapshot as public mutable fields, grouped by topic, so the
 * code that computes values and the code that displays them share one plain object. Doubles that
 * may be unknown start as NaN and stay NaN until filled, and readers such as the text builder test
 * Double.isFinite before printing them. The lists are final and filled in place. The constructor
 * is package-private, so only code in this package creates a readout, and each readout always
 * carries the snapshot it came from.
 */
package com.alsator.aerial;

import java.util.ArrayList;
import java.util.List;

/** Values derived from one snapshot, as plain data. */
public final class AirframeReadout {
    public final AerialSnapshot snapshot;

    // ---- attitude ----
    public double heading;
    public double pitch;
    public double bank;
    /**
     * The axis vectors start as zero vectors, except up, which starts as V3.UP.
     */
    public V3 forward = V3.ZERO, right = V3.ZERO, up = V3.UP;

    // ---- motion ----
    public double groundSpeed;
    public double verticalSpeed;
    public double speed;
    public double track;
    public double drift;
    public double turnRate;
    /**
     * Starts at positive infinity rather than NaN, so an unset value is infinite, not unknown.
     */
    public double turnRadius = Double.POSITIVE_INFINITY;
    public double airspeed, indicatedAirspeed;
    public double sideslip;
    public boolean landed;
    public boolean airMeasured;
    /**
     * Wind values stay NaN unless set; the display also requires airMeasured before showing them.
     */
    public double windSpeed = Double.NaN, windFrom = Double.NaN, headwind = Double.NaN, crosswind = Double.NaN;

    // ---- altitude ----
    public double altitude;
    public double groundY = Double.NaN;
    /**
     * Stays NaN when height above ground is unknown; the display then leaves out the AGL figure.
     */
    public double agl = Double.NaN;
    public double keelDrop;
    public double mass = Double.NaN;
    public double load = Double.NaN;
    public double carried = Double.NaN;
    public double gravity;
    public double weight = Double.NaN;
    public double support = Double.NaN;
    public double reserve = Double.NaN;

    // ---- airframe ----
    public final List<Share> shares = new ArrayList<>();
    public double dragShare = Double.NaN, forwardThrustShare = Double.NaN;
    public double minHoldSpeed = Double.NaN;
    public double forwardAccel = Double.NaN;
    public double steadySink = Double.NaN, thrustToWeight = Double.NaN, pressure = Double.NaN;
    public boolean pressureEstimated;
    /**
     * Unlike its neighbours, lapse starts at a finite default of 0.004 rather than NaN.
     */
    public double lapse = 0.004;
    public double ceilingY = Double.NaN;
    public double balloonFloatY = Double.NaN;

    // ---- hull dynamics ----
    public V3 liftCentre = V3.NAN;
    public double balanceArm = Double.NaN, pitchMoment = Double.NaN;
    public final List<PropState> props = new ArrayList<>();
    public double yawTorque, asymmetry;
    public double thrustAngle = Double.NaN;

    // ---- performance ----
    public double topSpeed = Double.NaN, propTopOut = Double.NaN;
    public final List<BalloonState> balloons = new ArrayList<>();

    // ---- supplies ----
    public double enduranceSeconds = Double.NaN;
    public double rangeMetres = Double.NaN;

    // ---- navigation ----
    public NavState nav;
    public RouteState route;
    public final List<TrafficState> traffic = new ArrayList<>();
    public DockState dock;
    public final List<V3> predicted = new ArrayList<>();

    // ---- terrain ----
    public TerrainCheck terrain = TerrainCheck.UNKNOWN;
    /**
     * An empty array, not null, until a profile is filled in.
     */
    public double[] profile = new double[0];
    public double turnRadiusAtSpeed = Double.NaN;
    public double stopDistance = Double.NaN;
    public double maxAuthority = Double.NaN;

    // ---- records ----
    public record Share(String group, double share) {}
    public record PropState(AerialSnapshot.Propeller prop, double delivered, double thrust,
                            double axisSpeed, double share, boolean saturated,
                            boolean lagging, boolean overloaded) {}
    public record BalloonState(AerialSnapshot.Balloon balloon, double fill, double liftShare,
                               double timeToTarget, boolean starved, boolean burnersOut) {}
    public record NavState(String label, double distance, double bearing, double relativeBearing,
                           double closing, double eta, double climb) {}
    public record RouteState(String name, int active, int count, double crossTrack,
                             double progress, double toNext, double timeToNext,
                             List<Corner> corners) {}
    public record Corner(int index, double angle, double speed, double allowedRadius,
                         double shipRadius, boolean feasible, double suggestedSpeed) {}
    public record TrafficState(AerialSnapshot.Traffic traffic, double distance, double climb,
                               double bearing, double closing, double cpaTime,
                               double cpaDistance, boolean conflict) {}
    public record DockState(String partner, boolean connected, double distance, double along,
                            double lateral, double vertical, double closing, double timeToContact) {}
    public record TerrainCheck(double minClearance, double atSeconds, double impactSeconds,
                               double ridgeDistance, double ridgeClearance, double scanned,
                               boolean risingAtEdge) {
        public static final TerrainCheck UNKNOWN =
                new TerrainCheck(Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                        Double.NaN, Double.NaN, false);
    }

    AirframeReadout(AerialSnapshot snapshot) { this.snapshot = snapshot; }
}
