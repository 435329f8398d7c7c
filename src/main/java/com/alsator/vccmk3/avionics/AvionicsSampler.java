/*
 * Builds an AvionicsState from optional sensor blocks plus the host block entity's own kinematics.
 * sample looks up each sensor block, asks SableBridge for readings, orientation, velocity, air and
 * wind, and then derives attitude, speeds, wind and altitude. Each sensor value is paired with its
 * derivation through AvionicsChannel.resolve. Any one input failing leaves only its own channels
 * derived or NONE. The helpers guard against null or unloaded positions, non-finite vectors and
 * degenerate directions.
 */
package com.alsator.vccmk3.avionics;

import com.alsator.flight.bridge.SableBridge;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Reads the airframe's avionics sensors and derives everything else about the flight.
 *
 * <p>The rule is per reading: read the sensor if one exists, otherwise derive the figure from the
 * craft's own kinematics. A derived reading is marked {@link SensorSource#DERIVED} rather than passed
 * off as sensed. Readings that only a sensor can give stay {@link AvionicsChannel#NONE} without one.
 */
public final class AvionicsSampler {

    /**
     * Fallback nose direction when none is offered: -Z, which is north in Minecraft's frame.
     */
    public static final Vector3d DEFAULT_NOSE = new Vector3d(0, 0, -1);

    private AvionicsSampler() {}

    /**
     * Build a full avionics picture for the airframe this block entity is mounted on.
     *
     * <p>Every sensor is optional independently. A null position, an absent sensor, or a failed
     * kinematic query each leave that one reading to be derived or absent rather than blanking the
     * set. A null {@code level} or {@code computer} returns {@link AvionicsState#EMPTY}.
     *
     * @param computer    the block entity mounted on the airframe, or null
     * @param gimbal      gimbal sensor, or null to derive attitude from kinematics
     * @param altitude    altitude/pressure sensor, or null to derive altitude
     * @param velocity    velocity sensor, or null to derive ground speed
     * @param optical     optical distance sensor, or null
     * @param noseHint    body-frame nose direction, or null for {@link #DEFAULT_NOSE}
     */
    public static AvionicsState sample(
            @Nullable Level level,
            @Nullable BlockEntity computer,
            @Nullable BlockPos gimbal,
            @Nullable BlockPos altitude,
            @Nullable BlockPos velocity,
            @Nullable BlockPos optical,
            @Nullable Vector3d noseHint) {
        // Without a level or host there is nothing to measure, so the whole state is blank rather
        // than partly derived.
        if (level == null || computer == null) return AvionicsState.EMPTY;
        // A null, non-finite or near-zero nose hint falls back to -Z; any other hint is normalised
        // so the later angle maths sees a unit vector.
        Vector3d nose = normalisedOr(noseHint, DEFAULT_NOSE);

        // --- Reads, each independently degradable ---------------------------------------------
        Object saHost = SableBridge.subLevelAccessOf(computer);
        // saHost may be null; it decides whether the world position goes through the sub-level
        // transform and whether a body orientation exists at all.
        Vec3 world = worldPositionOf(computer, saHost);

        SableBridge.GimbalReading ga = SableBridge.readGimbal(beAt(level, gimbal));
        SableBridge.AltitudeReading al = SableBridge.readAltitude(beAt(level, altitude));
        SableBridge.VelocityReading ve = SableBridge.readVelocity(beAt(level, velocity));
        SableBridge.OpticalReading op = SableBridge.readOptical(beAt(level, optical));

        // Without sub-level access there is no orientation, so all derived attitude values stay
        // NaN.
        Quaterniond R = saHost != null ? SableBridge.bodyOrientation(saHost) : null;
        Vector3d vel = SableBridge.linearVelocityWorld(computer);

        // --- Gimbal channels -------------------------------------------------------------
        // Which gimbal angle carries pitch depends on whether the nose lies along X or Z.
        boolean noseInX = Math.abs(nose.x) > Math.abs(nose.z);
        double gaugePitch = Double.NaN;
        double gaugeRoll = Double.NaN;
        if (ga != null) {
            gaugePitch = noseInX ? ga.zAngleDeg() : ga.xAngleDeg();
            gaugeRoll = noseInX ? ga.xAngleDeg() : ga.zAngleDeg();
        }

        // --- Derived attitude ------------------------------------------------------------
        double derivedHeading = Double.NaN;
        double derivedPitchK = Double.NaN;
        double derivedRollK = Double.NaN;
        if (R != null) {
            Quaterniond q = new Quaterniond(R);
            // JOML's transform writes into the vector it is given, hence the fresh copies of the
            // nose, right and up vectors.
            Vector3d noseWorld = q.transform(new Vector3d(nose));
            Vector3d rightWorld = q.transform(rightOf(nose));
            Vector3d upWorld = q.transform(new Vector3d(0, 1, 0));

            // Pitch:  the nose component along the up axis.
            // Roll:   the right vector's height against the up vector's height.
            // Heading:the nose's horizontal direction as a compass bearing.
            if (isFinite(noseWorld) && noseWorld.lengthSquared() > 1e-9) {
                Vector3d n = new Vector3d(noseWorld).normalize();
                // The clamp keeps asin defined when rounding pushes n.y just past ±1; for example,
                // n.y of 0.5 gives 30 degrees nose up, and a world nose of (1,0,0) gives atan2(1,
                // 0), a heading of 90.
                derivedPitchK = Math.toDegrees(Math.asin(clamp(n.y, -1.0, 1.0)));
                // Heading 0 = north (-Z), 90 = east (+X), mapped 0..360.
                derivedHeading = wrap360(Math.toDegrees(Math.atan2(n.x, -n.z)));
            }
            if (isFinite(rightWorld) && isFinite(upWorld)) {
                // Level flight has rightWorld.y 0 and upWorld.y 1, giving atan2(0, 1) = 0 degrees
                // of roll.
                derivedRollK = Math.toDegrees(Math.atan2(-rightWorld.y, upWorld.y));
            }
        }

        double sensedSpeed = Double.NaN;
        double derivedClimb = Double.NaN;
        double derivedGroundSpeed = Double.NaN;
        if (ve != null) {
            // The sensor's along-normal speed is taken unsigned, so it replaces ground speed
            // whatever its direction.
            sensedSpeed = Math.abs(ve.alongNormal());
        }
        if (vel != null && isFinite(vel)) {
            // Ground speed uses only X and Z, while climb is the raw Y component; for example, vel
            // (3,1,4) gives a ground speed of 5 and a climb of 1.
            double spd = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
            derivedGroundSpeed = spd;
            derivedClimb = vel.y;
        }

        // --- Air and wind ----------------------------------------------------------------
        // Airspeed from the horizontal air velocity at the craft's position.
        double tas = Double.NaN;
        double wspd = Double.NaN;
        double wdir = Double.NaN;
        if (world != null) {
            Vec3 airVel = SableBridge.airVelocityWorldAt(level, world);
            // Airspeed is the horizontal magnitude of the air velocity at the craft; a null answer
            // leaves it NaN, so its channel becomes NONE.
            if (airVel != null) tas = Math.sqrt(airVel.x * airVel.x + airVel.z * airVel.z);
            Vec3 wind = SableBridge.windWorldAt(level, world);
            if (wind != null) {
                wspd = Math.sqrt(wind.x * wind.x + wind.z * wind.z); // horizontal wind speed
                // Below this horizontal speed the direction is undefined, so wdir stays NaN while
                // wspd is still reported.
                if (wspd > 0.0001) {
                    // This gives the bearing the wind blows from: wind moving toward +Z gives
                    // atan2(0, 1) = 0, from the north.
                    wdir = wrap360(Math.toDegrees(Math.atan2(-wind.x, wind.z)));
                }
            }
        }

        // --- Altitude --------------------------------------------------------------------
        // World altitude from the altimeter, otherwise the computer's own world Y.
        double altWorld = al != null ? al.worldHeight() : Double.NaN;
        double blockY = computer.getBlockPos().getY();
        // The world-space centre Y from worldPositionOf replaces the raw block Y as the derived
        // altitude.
        if (world != null) blockY = world.y;
        AvionicsChannel altitudeCh = AvionicsChannel.resolve(altWorld, blockY);
        // Height above ground and air pressure only come from the altimeter.
        double clearance = al != null ? al.normalHeight() : Double.NaN;
        // Height above ground and air pressure come only from the altimeter; without one they are
        // NONE rather than derived.
        AvionicsChannel terrain = al != null
                ? AvionicsChannel.sensor(clearance)
                : AvionicsChannel.NONE;
        double press = al != null ? al.airPressure() : Double.NaN;
        AvionicsChannel airPressure = al != null ? AvionicsChannel.sensor(press) : AvionicsChannel.NONE;

        // --- Assemble, reporting sensor-vs-derived per channel ---------------------------
        return new AvionicsState(
                altitudeCh,
                terrain,
                airPressure,
                AvionicsChannel.resolve(gaugePitch, derivedPitchK),
                AvionicsChannel.resolve(gaugeRoll, derivedRollK),
                AvionicsChannel.derived(derivedHeading),
                AvionicsChannel.resolve(sensedSpeed, derivedGroundSpeed),
                AvionicsChannel.derived(tas),
                AvionicsChannel.derived(derivedClimb),
                AvionicsChannel.derived(wspd),
                AvionicsChannel.derived(wdir),
                op != null ? AvionicsChannel.sensor(op.distance()) : AvionicsChannel.NONE);
    }

    // --- Helpers ----------------------------------------------------------------------------

    @Nullable
    private static BlockEntity beAt(Level level, @Nullable BlockPos pos) {
        // A null or unloaded position yields null, so an unloaded sensor is treated the same as
        // having none.
        if (pos == null) return null;
        if (!level.isLoaded(pos)) return null;
        return SableBridge.getBlockEntityOnContraption(level, pos);
    }

    /** The centre of the host's block in world space, through the sub-level transform when there is one. */
    @Nullable
    private static Vec3 worldPositionOf(BlockEntity host, @Nullable Object sa) {
        BlockPos bp = host.getBlockPos();
        if (sa != null) {
            // The local point is the block centre, +0.5 on each axis, so the transformed result
            // matches what Vec3.atCenterOf gives in the fallback.
            Vector3d local = new Vector3d(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
            Vector3d w = SableBridge.localToWorld(sa, local);
            // A null or non-finite transform result falls through to the untransformed block
            // centre.
            if (w != null && isFinite(w)) return new Vec3(w.x, w.y, w.z);
        }
        // Otherwise the block coordinates serve as world coordinates.
        return Vec3.atCenterOf(bp);
    }

    /** Unit vector to the right of {@code forward}, from forward crossed with up. */
    private static Vector3d rightOf(Vector3d forward) {
        // cross writes its result into the fresh copy of forward, so the caller's vector is left
        // unchanged; a north nose (0,0,-1) gives (1,0,0), east.
        Vector3d r = new Vector3d(forward).cross(new Vector3d(0, 1, 0));
        // If forward is vertical the cross product vanishes; fall back to X.
        if (r.lengthSquared() < 1e-9) return new Vector3d(1, 0, 0);
        return r.normalize();
    }

    private static Vector3d normalisedOr(@Nullable Vector3d v, Vector3d fallback) {
        if (v == null || !isFinite(v) || v.lengthSquared() < 1e-9) return new Vector3d(fallback);
        return new Vector3d(v).normalize();
    }

    private static boolean isFinite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static double clamp(double v, double lo, double hi) {
        // Values below lo return lo and all others are capped at hi; a NaN input passes through as
        // NaN.
        return v < lo ? lo : Math.min(v, hi);
    }

    private static double wrap360(double d) {
        // Java's % keeps the sign of the dividend, so -90 stays -90 and is shifted to 270, while
        // 450 becomes 90.
        double r = d % 360.0;
        return r < 0 ? r + 360.0 : r;
    }
}
