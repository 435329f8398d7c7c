/*
 * Keeps per-driver state in a static map keyed by player UUID, fed by tick on every control tick
 * while a helmet-wearing player pilots a contraption. Each call derives acceleration from the
 * change in world velocity, smooths it, turns it into g-forces in the contraption frame, and feeds
 * the drive log. The same call adds up trip and odometer distance and writes the odometer to the
 * visor component now and then. Every SEND_EVERY ticks with the visor closed, measure builds a
 * packet from the same State and Frame. A Frame is computed once per tick and shared by both
 * passes.
 */
package com.alsator.driverhelmet;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.registry.ModDataComponents;
import com.alsator.vccmk4.Vcc4BrakeOverrides;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Server-side telemetry per contraption driver: velocity deltas become smoothed
 * G-forces, a drive log tracks impacts and air time, and a packet is sent to
 * the driver every {@link #SEND_EVERY} ticks while their visor is closed.
 */
public final class DriverTelemetry {
    /**
     * Seconds per tick at 20 ticks per second, used to turn gaps in ticks into seconds.
     */
    private static final double TICK = 1.0 / 20.0;

    /** Low-pass factor on the velocity-delta acceleration. */
    private static final double ACCEL_SMOOTHING = 0.3;

    /** Velocity samples older than this mean a new drive, not a speed change. */
    private static final long NEW_DRIVE_GAP = 40;

    /** Minimum ticks between odometer writes to the visor component. */
    private static final long FLUSH_TICKS = 100;

    /**
     * A packet is sent only when pressesSinceOrigin is a multiple of this value.
     */
    private static final int SEND_EVERY = 5;

    /**
     * An entry is dropped only when tick finds no helmet worn. A new drive replaces the existing
     * entry.
     */
    private static final Map<UUID, State> DRIVERS = new HashMap<>();

    private static final class State {
        /**
         * The position of the controls block; a different position starts a new drive.
         */
        BlockPos console;
        /**
         * Long.MIN_VALUE makes the first gap land outside 1..5 for any tick value (it overflows
         * negative or becomes huge), so a fresh state's first call only sets the velocity
         * baseline.
         */
        long lastTick = Long.MIN_VALUE;
        /** When this drive began - the trip timer's zero. */
        long startTick;
        /**
         * The last world velocity, the baseline for the next velocity delta.
         */
        final Vector3d velocity = new Vector3d();
        /** Smoothed velocity-delta acceleration, world frame. */
        final double[] accel = new double[3];
        /** Metres this drive. */
        double trip;
        /**
         * The highest absolute nose-axis speed seen this drive.
         */
        double top;
        /**
         * Metres travelled but not yet added to the visor's odometer.
         */
        double pendingOdometer;
        /**
         * The tick of the last odometer write, checked against FLUSH_TICKS.
         */
        long lastFlush;
        final DriveLog log = new DriveLog();
    }

    private DriverTelemetry() { }

    /** The contraption's current pose and gravity. */
    private record Frame(@Nullable Object access, Vector3d noseLocal, double[] forward,
                         double[] up, double[] gravity, double g) {
    }

    /**
     * Called while the player pilots the contraption. The visor state is
     * re-read every call.
     *
     * @param noseLocal   controls-defined forward, contraption-local
     * @param wheelOffset a wheel counts as mapped when this returns non-null for it
     * @param localSpeed  nose-axis speed this tick
     */
    public static void tick(ServerPlayer player, BlockEntity controlsBE, long pressesSinceOrigin,
                            Supplier<List<BlockPos>> wheels,
                            Function<BlockPos, BlockPos> wheelOffset,
                            Vector3d noseLocal, double localSpeed) {
        ItemStack helmet = DriverHelmets.worn(player);
        if (helmet.isEmpty()) {
            // Dropping the state means that putting the helmet back on later starts a new drive.
            DRIVERS.remove(player.getUUID());
            return;
        }

        State state = DRIVERS.get(player.getUUID());
        // A new drive starts when there is no state, the console has changed, or the gap is over
        // 40 ticks. Example: a last tick of 1000 and a current tick of 1041 give a gap of 41,
        // which starts a new drive.
        if (state == null || !controlsBE.getBlockPos().equals(state.console)
            || pressesSinceOrigin - state.lastTick > NEW_DRIVE_GAP) {
            if (state != null && state.pendingOdometer > 0) {
                HelmetVisor previous = DriverHelmetItem.visor(helmet);
                helmet.set(ModDataComponents.HELMET_VISOR.get(),
                    previous.withOdometer(previous.odometer() + state.pendingOdometer));
            }
            state = new State();
            state.console = controlsBE.getBlockPos();
            state.startTick = pressesSinceOrigin;
            // lastFlush starts at the drive start, so the first odometer write comes at least
            // FLUSH_TICKS into the drive.
            state.lastFlush = pressesSinceOrigin;
            DRIVERS.put(player.getUUID(), state);
        }

        Frame frame = frame(controlsBE, noseLocal);
        Vector3d velocityW = orZero(SableBridge.linearVelocityWorld(controlsBE));
        // Here "tick" is the gap since the previous call, not an absolute tick.
        long tick = pressesSinceOrigin - state.lastTick;
        double planarTop = 0;

        // Only integrate over short gaps; longer ones just re-baseline the velocity.
        if (tick >= 1 && tick <= 5) {
            // Example: a gap of 2 gives dt = 0.1 s. A 1 m/s change along x then gives 10 m/s².
            double dt = tick * TICK;
            double[] instant = {
                (velocityW.x - state.velocity.x) / dt,
                (velocityW.y - state.velocity.y) / dt,
                (velocityW.z - state.velocity.z) / dt
            };
            // This is the magnitude of the unsmoothed acceleration in units of this frame's g.
            // Example: 10 m/s² / 9.81 ≈ 1.02.
            planarTop = Math.sqrt(TelemetryMath.dot(instant, instant)) / frame.g();
            for (int i = 0; i < 3; i++) {
                // An exponential moving average. From 0 with a steady input of 10, accel goes 3,
                // then 5.1, then 6.57.
                state.accel[i] += (instant[i] - state.accel[i]) * ACCEL_SMOOTHING;
            }
            // Distance uses the current speed times the gap, so it is the distance covered in that
            // step.
            double distance = velocityW.length() * dt;
            state.trip += distance;
            state.pendingOdometer += distance;
        }
        // These updates run even for long gaps, so the next short gap measures from fresh values.
        state.velocity.set(velocityW);
        state.lastTick = pressesSinceOrigin;
        state.top = Math.max(state.top, Math.abs(localSpeed));

        List<BlockPos> wheelList = wheels.get();
        Level level = controlsBE.getLevel();
        // The smoothed acceleration is put into the contraption's forward/up frame. topInstant
        // combines its first two components.
        double[] gLocal = TelemetryMath.gForce(state.accel, frame.forward(), frame.up(), frame.g());
        double topInstant = Math.hypot(gLocal[0], gLocal[1]);
        double topPlanar = planarTop;
        state.log.tick(pressesSinceOrigin, topInstant, topPlanar, allAirborne(level, wheelList));

        // The visor is read fresh every call, so a key press or flush from earlier in the tick is
        // seen here.
        HelmetVisor visor = DriverHelmetItem.visor(helmet);

        // Flush pending distance to the visor component at most every FLUSH_TICKS.
        if (pressesSinceOrigin - state.lastFlush >= FLUSH_TICKS && state.pendingOdometer > 0) {
            // The odometer is stored in metres. Example: 250.4 pending metres on a 1000 m odometer
            // writes 1250.4 and resets pending to 0.
            visor = visor.withOdometer(visor.odometer() + state.pendingOdometer);
            helmet.set(ModDataComponents.HELMET_VISOR.get(), visor);
            state.pendingOdometer = 0;
            state.lastFlush = pressesSinceOrigin;
        }

        // The odometer still flushes with the visor open. Only the measurement pass and packet are
        // skipped.
        if (pressesSinceOrigin % SEND_EVERY != 0 || visor.open()) return;

        PacketDistributor.sendToPlayer(player, measure(controlsBE, state, visor, wheelList,
            wheelOffset, frame, gLocal,
            localSpeed, pressesSinceOrigin));
    }

    /** Pose and gravity of the contraption this tick. */
    private static Frame frame(BlockEntity controlsBE, Vector3d noseLocal) {
        // access may be null. With no orientation, the local nose is used as the world forward and
        // +Y as up.
        Object access = SableBridge.subLevelAccessOf(controlsBE);
        Quaterniond pose = SableBridge.bodyOrientation(access);
        // Forward and up in world space, through the body orientation when there is one.
        Vector3d nose = new Vector3d(noseLocal).normalize();
        Vector3d forward = pose == null ? new Vector3d(nose) : pose.transform(new Vector3d(nose));
        Vector3d up = pose == null ? new Vector3d(0, 1, 0) : pose.transform(new Vector3d(0, 1, 0));
        // World gravity, defaulting to 9.81 straight down.
        Vector3d gravityW = SableBridge.gravityWorld(controlsBE);
        double[] gravity = gravityW == null ? new double[] {0, -9.81, 0}
            : new double[] {gravityW.x, gravityW.y, gravityW.z};
        // If gravity is missing or near zero, 9.81 is used so that dividing by g never divides by
        // zero.
        double magnitude = Math.sqrt(TelemetryMath.dot(gravity, gravity));
        return new Frame(access, nose, new double[] {forward.x, forward.y, forward.z},
            new double[] {up.x, up.y, up.z}, gravity, magnitude > 1e-6 ? magnitude : 9.81);
    }

    /**
     * Wheels with a NaN radius are not counted. The result is true only if at least one counted
     * wheel exists and all counted wheels are airborne, so an empty list gives false.
     */
    private static boolean allAirborne(@Nullable Level level, List<BlockPos> wheels) {
        int mapped = 0;
        for (BlockPos pos : wheels) {
            BlockEntity wheel = SableBridge.getBlockEntityOnContraption(level, pos);
            if (Double.isNaN(OffroadWheels.radius(wheel))) continue;
            mapped++;
            if (!TelemetryMath.airborne(OffroadWheels.extension(wheel))) return false;
        }
        return mapped > 0;
    }

    /** The measurement pass, only run for drivers with a closed visor. */
    private static DriverTelemetryPacket measure(BlockEntity controlsBE, State state,
                                                 HelmetVisor visor, List<BlockPos> wheels,
                                                 Function<BlockPos, BlockPos> wheelOffset,
                                                 Frame frame, double[] gLocal,
                                                 double localSpeed, long tick) {
        Vector3d up = new Vector3d(frame.up()[0], frame.up()[1], frame.up()[2]);
        // With nose (0,0,-1), the cross product gives right = (1,0,0).
        Vector3d right = new Vector3d(frame.noseLocal()).cross(0, 1, 0); // canonical ride "right"
        double verticalG = TelemetryMath.verticalG(state.accel, frame.up(), frame.gravity());

        Level level = controlsBE.getLevel();
        List<DriverTelemetryPacket.Wheel> rows = new ArrayList<>();
        for (BlockPos pos : wheels) {
            // At most 24 wheel rows are sent; further wheels are left out.
            if (rows.size() >= 24) break;
            BlockEntity wheelBE = SableBridge.getBlockEntityOnContraption(level, pos);
            // This is the offset from the console in contraption block coordinates.
            Vector3d offset = new Vector3d(pos.getX() - controlsBE.getBlockPos().getX(),
                pos.getY() - controlsBE.getBlockPos().getY(),
                pos.getZ() - controlsBE.getBlockPos().getZ());
            // Example: with nose (0,0,-1) and offset (2,0,-3), side = 2 and front = 3.
            float side = (float) offset.dot(right);
            float front = (float) offset.dot(frame.noseLocal());
            boolean mapped = wheelOffset.apply(pos) != null;
            float wheelRpm = 0.0f;
            if (wheelBE instanceof KineticBlockEntity kinetic) {
                // Wheels that are not kinetic block entities report 0 rpm.
                wheelRpm = kinetic.getSpeed();
            }
            double radius = OffroadWheels.radius(wheelBE);
            double extension = OffroadWheels.extension(wheelBE);
            boolean airborne = TelemetryMath.airborne(extension);
            double wheelFriction = OffroadWheels.friction(wheelBE);
            double grip = TelemetryMath.grip(wheelFriction, airborne);
            double compression = TelemetryMath.load(extension, radius);

            double trackSpeed = groundSpeed(level, frame.access(), pos, up, state.velocity);
            // These stay NaN for wheels whose radius is NaN, so the packet can tell unmeasured
            // rows apart.
            float actualRpm = Float.NaN;
            float slip = Float.NaN;
            if (!Double.isNaN(radius)) {
                int brake = brakeSignal(level, pos, tick);
                double commanded = TelemetryMath.freeRpm(wheelRpm, brake);
                double rolling = TelemetryMath.rollingRpm(trackSpeed, radius);
                // Blend of the commanded spin and the rolling speed, weighted by grip.
                double actual = TelemetryMath.actualRpm(commanded, rolling, grip, airborne);
                actualRpm = (float) actual;
                // Slip is undefined while the wheel is off the ground, so it stays NaN.
                slip = airborne
                    ? Float.NaN
                    : (float) TelemetryMath.slip(actual, trackSpeed, radius);
            }

            rows.add(new DriverTelemetryPacket.Wheel(side, front, wheelRpm, actualRpm, slip,
                (float) grip, (float) compression, !airborne, mapped));
        }

        DriveLog log = state.log;
        // The odometer includes pending metres, so the display is current between flushes. Trip
        // time is in ticks since the drive began, and List.copyOf makes the rows an unmodifiable
        // snapshot.
        return new DriverTelemetryPacket((float) localSpeed, (float) gLocal[0], (float) gLocal[1],
            (float) verticalG, (float) log.peak(), (float) log.lastImpact(),
            log.impactAge(tick), (float) log.tripImpact(),
            (float) log.airNow(tick), (float) log.lastAir(),
            (float) TelemetryMath.pitch(frame.forward()),
            (float) TelemetryMath.roll(frame.forward(), frame.up()),
            visor.odometer() + state.pendingOdometer, (float) state.trip,
            (int) (tick - state.startTick), (float) state.top, List.copyOf(rows));
    }

    /**
     * The brake signal for a wheel this tick: the VCC override when there is
     * one, else the redstone signal from the block above.
     */
    private static int brakeSignal(@Nullable Level level, BlockPos pos, long tick) {
        // A negative value means there is no override for this wheel and tick.
        int gated = Vcc4BrakeOverrides.forTick(pos, tick);
        if (gated >= 0) return gated;
        // With no level the result is 0 (no brake). Otherwise it is the redstone signal read at
        // the block above.
        return level == null ? 0 : level.getSignal(pos.above(), Direction.UP);
    }

    /** Speed at the wheel with the component along the contraption's up axis removed. */
    private static double groundSpeed(@Nullable Level level, @Nullable Object access, BlockPos pos,
                                      Vector3d up, Vector3d fallbackVelocity) {
        // The sample point is the wheel block's horizontal centre at its base height, mapped to
        // the world through access.
        Vector3d patch = SableBridge.localToWorld(access,
            new Vector3d(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
        Vec3 point = patch == null ? null
            : SableBridge.velocityAt(level, access, new Vec3(patch.x, patch.y, patch.z));
        // Falls back to the body's own velocity.
        Vector3d velocity = point == null
            ? new Vector3d(fallbackVelocity) : new Vector3d(point.x, point.y, point.z);
        // Example: velocity (3,4,0) with up (0,1,0) gives along = 4, which leaves (3,0,0) and a
        // speed of 3.
        double along = velocity.dot(up);
        velocity.sub(new Vector3d(up).mul(along));
        return velocity.length();
    }

    private static Vector3d orZero(@Nullable Vector3d vector) {
        // A null input becomes a new zero vector; a non-null vector is returned as it is.
        return vector == null ? new Vector3d() : vector;
    }

}
