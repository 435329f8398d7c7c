/*
 * Turns the physics system's queued force groups into world-space force entries for an
 * AerialSnapshot, one entry per force family. read finds each group's methods by name at runtime
 * and adds its force into a Sum accumulator keyed by family. It then rotates each total into the
 * world frame and divides it by the sub-step length taken from the physics config. Missing members
 * are logged once through AerialReflect.warnOnce and lead to empty results or to fallbacks.
 * keepTracking switches on individual queued-force tracking on the same system object.
 */
package com.alsator.vccmk4.air;

import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.V3;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.flight.bridge.ReflectionAccessors;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reads the queued forces of the physics system by reflection; every type and member is resolved by
 * name at runtime.
 */
final class AerialForces {

    private AerialForces() {
    }

    /** Enables individual queued-force tracking on the physics object, if it supports it. */
    static void keepTracking(@Nullable Object system) {
        // A null system does nothing, just as read returns an empty list for one.
        if (system == null) return;
        Method enable = ReflectionAccessors.method(system.getClass(),
                "enableIndividualQueuedForcesTracking", boolean.class);
        if (enable == null) {
            AerialReflect.warnOnce("forceTracking",
                    "no enableIndividualQueuedForcesTracking(boolean) on " + system.getClass().getName());
            return;
        }
        ReflectionAccessors.invoke(enable, system, true);
    }

    /**
     * The queued force groups, summed per family, divided by the sub-step length and rotated by
     * {@code worldFrame}; application points are taken relative to {@code centerLocal} and offset by
     * {@code anchorLocal}.
     */
    static List<AerialSnapshot.Force> read(Level level, @Nullable Object system, Quaterniond worldFrame,
                                           Vector3d centerLocal, Vector3d anchorLocal) {
        if (system == null) return List.of();
        Method forceGroups = ReflectionAccessors.method(system.getClass(), "getQueuedForceGroups");
        if (forceGroups == null) {
            AerialReflect.warnOnce("forceGroups", "no getQueuedForceGroups() on " + system.getClass().getName());
            return List.of();
        }
        // Anything other than a non-empty map, including null from a failed call, gives an empty
        // list.
        if (!(ReflectionAccessors.invoke(forceGroups, system) instanceof Map<?, ?> drained) || drained.isEmpty()) {
            return List.of();
        }
        // A tick lasts 0.05 s, so 2 sub-steps give dt = 0.025 and 4 give 0.0125; substeps never
        // returns less than 1, so this division is always finite.
        double dt = 0.05 / substeps(level);
        // LinkedHashMap keeps families in the order they are first met, which becomes the order of
        // the result list.
        Map<String, Sum> totals = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : drained.entrySet()) {
            String family = SimulatedCompatHelper.forceGroupKey(entry.getKey());
            if (entry.getValue() == null) continue;
            // Keys that map to an empty family string are pooled under "other"; null group values
            // were already skipped, so they create no Sum.
            Sum sum = totals.computeIfAbsent(family.isEmpty() ? "other" : family, ignored -> new Sum());
            // The group's lastLocalForce total is preferred as the force; the summed recorded
            // point forces are used only when that total is missing or nearly zero.
            Vector3d fallback = lastLocalForce(entry.getValue());
            Vector3d weightedForce = new Vector3d();
            boolean positioned = false;
            Object points = ReflectionAccessors.invoke(
                    ReflectionAccessors.method(entry.getValue().getClass(), "getRecordedPointForces"), entry.getValue());
            if (points instanceof Iterable<?> records) {
                for (Object record : records) {
                    if (record == null) continue;
                    Object forceValue = ReflectionAccessors.invoke(
                            ReflectionAccessors.method(record.getClass(), "force"), record);
                    Object pointValue = ReflectionAccessors.invoke(
                            ReflectionAccessors.method(record.getClass(), "point"), record);
                    if (forceValue instanceof Vector3dc force && pointValue instanceof Vector3dc point) {
                        weightedForce.add(force);
                        double magnitude = force.length();
                        sum.pointWeight += magnitude;
                        // Points are weighted by force magnitude even when the fallback total
                        // supplies the force. For example, magnitude 3 at x=0 and magnitude 1 at
                        // x=4 give pointSum x=4 over weight 4, an average at x=1.
                        sum.pointSum.add(point.x() * magnitude, point.y() * magnitude, point.z() * magnitude);
                        positioned = true;
                    }
                }
            }
            // 1e-18 on the squared length means a magnitude of 1e-9, which is treated as zero.
            Vector3d force = fallback != null && fallback.lengthSquared() > 1e-18
                    ? fallback : positioned ? weightedForce : null;
            if (force != null) sum.local.add(force);
        }
        List<AerialSnapshot.Force> result = new ArrayList<>();
        for (Map.Entry<String, Sum> entry : totals.entrySet()) {
            Sum sum = entry.getValue();
            // Families whose summed force is effectively zero are left out of the result.
            if (sum.local.lengthSquared() < 1e-18) continue;
            // The copy leaves sum.local unchanged; for example, a local sum of length 0.5 with dt
            // 0.025 becomes a world force of length 20.
            Vector3d force = worldFrame.transform(new Vector3d(sum.local)).div(dt);
            V3 point = V3.NAN;
            // With no positioned records the point stays V3.NAN; otherwise the weighted average is
            // made relative to centerLocal, rotated, then offset by anchorLocal.
            if (sum.pointWeight > 1e-12) {
                Vector3d world = worldFrame.transform(new Vector3d(sum.pointSum).div(sum.pointWeight)
                        .sub(centerLocal)).add(anchorLocal);
                point = new V3(world.x, world.y, world.z);
            }
            result.add(new AerialSnapshot.Force(entry.getKey(), new V3(force.x, force.y, force.z), point));
        }
        return result;
    }

    /** Per-family accumulator: summed local force and magnitude-weighted application point. */
    private static final class Sum {
        final Vector3d local = new Vector3d();
        final Vector3d pointSum = new Vector3d();
        double pointWeight;
    }

    private static @Nullable Vector3d lastLocalForce(Object group) {
        Method totalMethod = ReflectionAccessors.method(group.getClass(), "getForceTotal");
        Object total = ReflectionAccessors.invoke(totalMethod, group);
        // A null total, a missing field or a non-vector value all mean there is no fallback force.
        if (total == null) return null;
        Field last = ReflectionAccessors.field(total.getClass(), "lastLocalForce");
        if (last == null) {
            AerialReflect.warnOnce("lastLocalForce", "no lastLocalForce on " + total.getClass().getName());
            return null;
        }
        Object value = ReflectionAccessors.read(last, total);
        // Returns a fresh vector, so the caller owns what it gets back.
        return value instanceof Vector3dc vector ? new Vector3d(vector) : null;
    }

    /** Physics sub-steps per tick, or 2 when it cannot be read. */
    private static int substeps(Level level) {
        // Every link in the chain (class, static get accepting a Level, config, field) may be
        // missing, and each null falls through to the default.
        Class<?> physics = ReflectionAccessors.findClass(PHYSICS_SYSTEM);
        Method getter = physics == null ? null
                : ReflectionAccessors.findMethodAccepting(physics, "get", Level.class);
        Object resolved = getter == null ? null : ReflectionAccessors.invoke(getter, null, level);
        Object config = resolved == null ? null
                : ReflectionAccessors.invoke(ReflectionAccessors.method(resolved.getClass(), "getConfig"), resolved);
        Field field = config == null ? null : ReflectionAccessors.field(config.getClass(), "substepsPerTick");
        Object value = field == null ? null : ReflectionAccessors.read(field, config);
        // Values below 1 are replaced by 2 as well, which keeps dt in read finite.
        return value instanceof Number number && number.intValue() >= 1 ? number.intValue() : 2;
    }

    /**
     * Fully qualified name of the physics system class that substeps looks up.
     */
    private static final String PHYSICS_SYSTEM = "dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem";
}
