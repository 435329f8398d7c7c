/*
 * Reads flight-related state from Sable sub-levels and from propeller, sensor, nav-table and
 * swivel-bearing block entities, exposing it through static methods that take and return only game
 * and JOML types while every foreign class, field and method is resolved by reflection. Each group
 * of foreign members is looked up by its own bootstrap method and stored in a volatile holder, so
 * later calls only invoke stored handles. Pose transforms, velocities and rigid-body handles all
 * start from the companion helper's getContaining result or from the sub-level it leads to.
 * Velocities and rigid-body handles are memoised in a shared map that beginTick empties when the
 * tick number changes, so beginTick should run once per tick before queries. When foreign code is
 * absent or a call fails, lookups return null, NaN, false, an empty value or the unchanged input.
 */
package com.alsator.flight.bridge;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reflective bridge to Sable, Aeronautics, and Simulated APIs.
 *
 * <p>Every method here is a static wrapper that resolves the foreign types reflectively, so callers
 * outside this class never see {@code dev.ryanhcode.sable.*}.
 *
 * <p>We capture the {@code getContaining(BlockEntity)} method on {@code Sable.HELPER} and the
 * returned object's {@code logicalPose()} / {@code orientation()} types, and use those at call time.
 */
public final class SableBridge {

    /**
     * One-shot guards: each bootstrap logs its failure warning only for the caller whose
     * compareAndSet flips the flag, so a missing dependency does not fill the log on every tick.
     */
    private static final AtomicBoolean COMPANION_WARNED = new AtomicBoolean(false);
    private static final AtomicBoolean SUBLEVEL_PHYS_WARNED = new AtomicBoolean(false);
    private static final AtomicBoolean AERO_PROPS_WARNED = new AtomicBoolean(false);
    private static final AtomicBoolean NAV_TABLE_WARNED = new AtomicBoolean(false);

    /**
     * Tick number the memo currently belongs to. It starts at Long.MIN_VALUE, so the first
     * beginTick with any other value takes the clearing branch. It is written only while holding
     * the TICK_CACHE lock.
     */
    private static volatile long currentTick = Long.MIN_VALUE;
    /** Per-tick memo of reflective lookups; cleared when the tick changes. */
    private static final Map<String, Object> TICK_CACHE = new HashMap<>();
    /** Cached marker for a lookup that produced null. */
    private static final Object NULL_SENTINEL = new Object();

    private SableBridge() {}

    /** Clears the per-tick cache when a new tick starts. */
    public static void beginTick(long currentTick) {
        // Clearing the map and storing the new tick happen under the same lock that the memo
        // readers use, so the two change together. Calling again with the same tick keeps the
        // entries, and nothing else in this class removes them.
        synchronized (TICK_CACHE) {
            if (currentTick != SableBridge.currentTick) {
                TICK_CACHE.clear();
                SableBridge.currentTick = currentTick;
            }
        }
    }

    /**
     * Attempts the companion bootstrap on every call until one succeeds, so the answer can change
     * from false to true once HELPER is set. After that it is a single volatile read.
     */
    public static boolean isAvailable() {
        return companion() != null;
    }

    /**
     * Cached handle to Sable's companion API.
     */
    private static final class CompanionCaps {
        /** Sable.HELPER. */
        final Object instance;
        /** {@code getContaining(BlockEntity) -> SubLevelAccess}. */
        final Method getContaining;
        /** {@code getVelocity(Level, SubLevelAccess, Vec3) -> Vec3}. */
        final Method getVelocity;
        /** {@code SubLevelAccess.logicalPose()}. */
        final Method logicalPose;
        /** Pose accessors used by the flight solver. */
        final Method poseOrientation;
        /**
         * getContaining, logicalPose and poseOrientation are required by the bootstrap.
         * getVelocity and these four pose accessors may be null when they are not found, and each
         * consumer checks the one it uses before calling it.
         */
        final Method posePosition;
        final Method poseRotationPoint;
        final Method poseTransformPosition;
        final Method poseTransformPositionInverse;

        CompanionCaps(Object instance, Method getContaining, Method getVelocity,
                      Method logicalPose, Method poseOrientation, Method posePosition,
                      Method poseRotationPoint, Method poseTransformPosition,
                      Method poseTransformPositionInverse) {
            this.instance = instance;
            this.getContaining = getContaining;
            this.getVelocity = getVelocity;
            this.logicalPose = logicalPose;
            this.poseOrientation = poseOrientation;
            this.posePosition = posePosition;
            this.poseRotationPoint = poseRotationPoint;
            this.poseTransformPosition = poseTransformPosition;
            this.poseTransformPositionInverse = poseTransformPositionInverse;
        }
    }

    /**
     * Assigned only after a complete bootstrap and never reset, so once non-null it stays for the
     * rest of the run. A failed bootstrap leaves it null, and the next call probes again.
     */
    @Nullable private static volatile CompanionCaps COMPANION;

    @Nullable
    private static CompanionCaps companion() {
        // Fast path: a single volatile read once the bootstrap has succeeded.
        CompanionCaps c = COMPANION;
        if (c != null) return c;
        try {
            // Static field read with a null receiver. A missing class or field surfaces as a
            // ReflectiveOperationException, which the catch below turns into null.
            Object helper = Class.forName("dev.ryanhcode.sable.Sable").getField("HELPER").get(null);
            if (helper == null) {
                // Not cached, so the next call probes again.
                if (COMPANION_WARNED.compareAndSet(false, true)) {
                    CreateStats.LOGGER.warn("[FCC/Bridge] Sable.HELPER is null, Sable not initialized yet. Flight features disabled until next tick.");
                }
                return null;
            }
            DebugLogging.fccDebug("[FCC/Bridge] companion bootstrap using HELPER class={}", helper.getClass().getName());
            // Find getContaining(BlockEntity) and derive the runtime SubLevelAccess class from its return type.
            Method getContaining = ReflectionAccessors.findMethodAccepting(helper.getClass(),
                    "getContaining", BlockEntity.class);
            if (getContaining == null) {
                // Every failure branch shares COMPANION_WARNED, so only the first failure reason
                // of the run reaches the log and later ones stay silent.
                if (COMPANION_WARNED.compareAndSet(false, true)) {
                    CreateStats.LOGGER.warn("[FCC/Bridge] getContaining(BlockEntity) not found on {}", helper.getClass().getName());
                }
                return null;
            }
            // The sub-level access type is taken from getContaining's declared return type rather
            // than named, so logicalPose is looked up on whatever class that method declares.
            Class<?> slaClass = getContaining.getReturnType();
            DebugLogging.fccDebug("[FCC/Bridge] slaClass={}", slaClass.getName());
            Method logicalPose = ReflectionAccessors.findMethodAccepting(slaClass, "logicalPose");
            if (logicalPose == null) {
                if (COMPANION_WARNED.compareAndSet(false, true)) {
                    CreateStats.LOGGER.warn("[FCC/Bridge] logicalPose() not found on {}", slaClass.getName());
                }
                return null;
            }
            // The pose type likewise comes from logicalPose's declared return type, and all pose
            // accessors below are resolved against it.
            Class<?> poseClass = logicalPose.getReturnType();
            Method getVelocity = findVelocityMethod(helper.getClass(), slaClass);
            Method poseOrientation = ReflectionAccessors.findMethodAccepting(poseClass, "orientation");
            Method posePosition = ReflectionAccessors.findMethodAccepting(poseClass, "position");
            Method poseRotationPoint = ReflectionAccessors.findMethodAccepting(poseClass, "rotationPoint");
            // Both transform lookups match a (Vector3dc, Vector3d) signature of source point and
            // destination. Callers accept either a returned vector or a void method that fills the
            // destination.
            Method poseTransformPosition = ReflectionAccessors.findMethodAccepting(poseClass,
                    "transformPosition", Vector3dc.class, Vector3d.class);
            Method poseTransformPositionInverse = ReflectionAccessors.findMethodAccepting(poseClass,
                    "transformPositionInverse", Vector3dc.class, Vector3d.class);
            // orientation() is the only pose accessor treated as mandatory. A missing position,
            // rotation point or transform leaves the matching fallbacks in effect instead of
            // failing the bootstrap.
            if (poseOrientation == null) {
                if (COMPANION_WARNED.compareAndSet(false, true)) {
                    CreateStats.LOGGER.warn("[FCC/Bridge] orientation() not found on {}", poseClass.getName());
                }
                return null;
            }
            CompanionCaps fresh = new CompanionCaps(
                    helper, getContaining, getVelocity, logicalPose, poseOrientation, posePosition,
                    poseRotationPoint, poseTransformPosition, poseTransformPositionInverse);
            // The volatile write makes the fully built holder visible to other threads. Concurrent
            // first calls may each build one, and the last write wins.
            COMPANION = fresh;
            DebugLogging.fccInfo("[FCC/Bridge] companion ready: slaClass={} poseClass={} poseTransforms={}/{}",
                    slaClass.getName(), poseClass.getName(),
                    poseTransformPosition != null, poseTransformPositionInverse != null);
            return fresh;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            if (COMPANION_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] companion bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    /**
     * Scans public methods, including inherited ones, for a three-argument getVelocity. Its first
     * parameter must accept a Level, its second must be exactly the sub-level access type, and its
     * third must accept a Vec3. The exact match on the second parameter keeps an overload taking a
     * broader type such as Object from being chosen. Returns the first match in getMethods order,
     * or null.
     */
    @Nullable
    private static Method findVelocityMethod(Class<?> helperClass, Class<?> slaClass) {
        for (Method m : helperClass.getMethods()) {
            if (!m.getName().equals("getVelocity") || m.getParameterCount() != 3) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p[0].isAssignableFrom(Level.class) && p[1] == slaClass
                    && p[2].isAssignableFrom(Vec3.class)) {
                // A public method declared on a non-public class still fails reflective invocation
                // unless it is made accessible.
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the sub-level containing this block entity, or null if it is not on a sub-level or Sable is absent.
     */
    @Nullable
    public static Object subLevelAccessOf(@Nullable BlockEntity be) {
        // A null block entity returns before any bootstrap attempt.
        if (be == null) return null;
        CompanionCaps c = companion();
        if (c == null) return null;
        return ReflectionAccessors.invoke(c.getContaining, c.instance, be);
    }

    /**
     * Returns every Sable sub-level currently held by the given level's container.
     */
    public static List<Object> listSubLevels(@Nullable Level level) {
        return SableContainers.subLevels(level);
    }

    /**
     * Reads getUniqueId through invokeNoArg. A reflective or runtime failure, a missing method or
     * a non-UUID result all give null.
     */
    @Nullable
    public static UUID subLevelId(@Nullable Object subLevel) {
        try {
            Object id = invokeNoArg(subLevel, "getUniqueId");
            return id instanceof UUID u ? u : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A blank or non-String name falls through to an id-based label. With id
     * 123e4567-e89b-12d3-a456-426614174000 the result is "Ship 123e4567", the first eight
     * characters of the UUID string. With no readable id it is just "Ship".
     */
    public static String subLevelName(@Nullable Object subLevel) {
        try {
            Object name = invokeNoArg(subLevel, "getName");
            if (name instanceof String s && !s.isBlank()) return s;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        UUID id = subLevelId(subLevel);
        return id == null ? "Ship" : "Ship " + id.toString().substring(0, 8);
    }

    /**
     * Prefers the pose origin. If that is missing or not finite, the local rotation point is
     * converted through localToWorld instead. Returns null when neither yields a finite vector.
     */
    @Nullable
    public static Vector3d subLevelWorldCenter(@Nullable Object subLevel) {
        Vector3d pose = originWorld(subLevel);
        if (pose != null && isFinite(pose)) return pose;
        Vector3d com = localToWorld(subLevel, centerOfMassLocal(subLevel));
        return com != null && isFinite(com) ? com : null;
    }

    /**
     * Returns the sub-level whose Sable UUID equals {@code id}, or null if no such sub-level is currently loaded.
     */
    @Nullable
    public static Object findSubLevelById(@Nullable Level level, @Nullable UUID id) {
        // Linear scan over the loaded sub-levels using id.equals, so sub-levels without a readable
        // id never match. The first match wins.
        if (id == null) return null;
        for (Object sl : listSubLevels(level)) {
            UUID u = subLevelId(sl);
            if (id.equals(u)) return sl;
        }
        return null;
    }

    /** Reflectively invokes a no-arg accessor by name on {@code obj}, walking the class hierarchy. */
    private static Object invokeNoArg(@Nullable Object obj, String methodName)
            throws ReflectiveOperationException {
        // Searches declared methods, including private ones, from the runtime class upward through
        // the superclasses, and invokes the first no-argument method with the name. Returns null
        // for a null object or when nothing matches. Exceptions from invoke propagate to the
        // caller, which catches them.
        if (obj == null) return null;
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == 0) {
                    // Needed so private or package-private accessors can be invoked.
                    m.setAccessible(true);
                    return m.invoke(obj);
                }
            }
        }
        return null;
    }

    /**
     * World-frame orientation of the sub-level, or null if Sable absent.
     */
    @Nullable
    public static Quaterniond bodyOrientation(@Nullable Object subLevel) {
        if (subLevel == null) return null;
        CompanionCaps c = companion();
        if (c == null) return null;
        Object pose = ReflectionAccessors.invoke(c.logicalPose, subLevel);
        if (pose == null) return null;
        Object orient = ReflectionAccessors.invoke(c.poseOrientation, pose);
        // The quaternion is copied into a new instance, so callers can modify it without touching
        // the pose's own object. A result of any other type gives null.
        if (orient instanceof Quaterniondc q) return new Quaterniond(q);
        return null;
    }

    /**
     * World position of the sub-level's pose origin, i.e. the pose's {@code position()}; the pose's
     * rotation point is read separately by {@link #centerOfMassLocal}.
     */
    @Nullable
    public static Vector3d originWorld(@Nullable Object subLevel) {
        if (subLevel == null) return null;
        CompanionCaps c = companion();
        // position() is optional in the companion bootstrap. Without it this returns null, which
        // lets subLevelWorldCenter fall back, and the result is copied into a new vector.
        if (c == null || c.posePosition == null) return null;
        Object pose = ReflectionAccessors.invoke(c.logicalPose, subLevel);
        if (pose == null) return null;
        Object pos = ReflectionAccessors.invoke(c.posePosition, pose);
        if (pos instanceof Vector3dc v) return new Vector3d(v);
        return null;
    }

    /**
     * Transforms a solver local point (Sable body-local) into world coordinates.
     *
     * <p>Prefers Sable's {@code transformPosition(Vector3dc, Vector3d)}. Falls back to
     * {@code world = poseOrigin + R * (local - com)}.
     */
    @Nullable
    public static Vector3d localToWorld(@Nullable Object subLevel, @Nullable Vector3d local) {
        if (subLevel == null || local == null) return null;
        CompanionCaps c = companion();
        if (c == null) return null;
        Object pose = ReflectionAccessors.invoke(c.logicalPose, subLevel);
        if (pose == null) return null;
        // Preferred path. The point is copied before the call so the foreign method cannot change
        // the caller's vector. out receives the result for implementations that write into the
        // destination.
        if (c.poseTransformPosition != null) {
            Vector3d out = new Vector3d();
            Object ret = ReflectionAccessors.invoke(c.poseTransformPosition, pose, new Vector3d(local), out);
            // A returned vector wins. A void method counts as successful only when out came back
            // finite.
            if (ret instanceof Vector3dc v) return new Vector3d(v);
            if (c.poseTransformPosition.getReturnType() == void.class && isFinite(out)) return out;
        }

        // Manual fallback, also reached when the transform returned something else: world = origin
        // + R * (local - com). With origin (10, 64, 0), com (0.5, 0.5, 0.5), identity rotation and
        // local (1.5, 0.5, 0.5), rel is (1, 0, 0) and world is (11, 64, 0). With a 90-degree turn
        // about +Y, rel becomes (0, 0, -1) and world is (10, 64, -1).
        Vector3d origin = originWorld(subLevel);
        Vector3d com = centerOfMassLocal(subLevel);
        Quaterniond rot = bodyOrientation(subLevel);
        // Each of the three reads invokes logicalPose again. Any null ends the conversion with
        // null.
        if (origin == null || com == null || rot == null) return null;
        Vector3d rel = new Vector3d(local).sub(com);
        return rot.transform(rel).add(origin);
    }

    /**
     * Is {@code player} within the entity's effective interaction range, accounting for the
     * sub-level it lives on? Block entities on a sub-level are compared by their world position.
     *
     * <p>Falls back to the vanilla 8-block check for block entities not on a sub-level, and
     * returns false when the block entity has been removed.
     */
    public static boolean isPlayerInInteractionRangeFor(@Nullable BlockEntity be, @Nullable Player player) {
        if (be == null || player == null) return false;
        // A removed block entity is always out of range, before any sub-level lookup.
        if (be.isRemoved()) return false;
        Object subLevel = subLevelAccessOf(be);
        if (subLevel == null) {
            // Non-Sable BE: replicate the default vanilla 8-block check.
            BlockPos p = be.getBlockPos();
            // 64.0 is 8 squared. The player's position is compared with the centre of the block
            // without taking a square root.
            return player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0;
        }
        BlockPos p = be.getBlockPos();
        // For a block entity on a sub-level, the block centre is given in sub-level coordinates
        // and is mapped to world space before measuring.
        Vector3d world = localToWorld(subLevel,
                new Vector3d(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5));
        if (world == null || !isFinite(world)) return false; // can't compute -> treat as out of range
        // 32-block tolerance for sub-level block entities, wider than vanilla's 8 blocks.
        double dx = world.x - player.getX();
        double dy = world.y - player.getY();
        double dz = world.z - player.getZ();
        // Squared comparison against 32 squared, which is 1024. A block centre 20 blocks from the
        // player gives 400 and is in range, while one at 40 gives 1600 and is not. The distance is
        // measured to the player's position, not to the eyes.
        return dx * dx + dy * dy + dz * dz <= 32.0 * 32.0;
    }

    /**
     * Transforms a BE-local point to world coordinates. Returns the input if the BE
     * isn't on a sub-level. Returns null when Sable is present but the conversion fails.
     */
    @Nullable
    public static net.minecraft.world.phys.Vec3 worldPointOf(@Nullable BlockEntity be,
                                                              net.minecraft.world.phys.Vec3 localPoint) {
        // The contract differs by case. The input point comes back unchanged when there is no
        // block entity, the mod is not loaded, or the block entity is not on a sub-level. The
        // result is null when a sub-level exists but the conversion fails or is not finite, so
        // callers must tell the two apart.
        if (be == null || !SablePresence.LOADED) return localPoint;
        Object subLevel = subLevelAccessOf(be);
        if (subLevel == null) return localPoint;
        Vector3d world = localToWorld(subLevel, new Vector3d(localPoint.x, localPoint.y, localPoint.z));
        if (world == null || !isFinite(world)) return null;
        return new net.minecraft.world.phys.Vec3(world.x, world.y, world.z);
    }

    /**
     * Cached {@code ModList.get().isLoaded("sable")} check, used by {@link #worldPointOf}.
     */
    private static final class SablePresence {
        /**
         * The JVM initialises this holder class once, on first access of LOADED. The mod-list
         * query therefore runs at most once, and only when worldPointOf first gets a non-null
         * block entity.
         */
        static final boolean LOADED = ModList.get().isLoaded("sable");
    }

    /**
     * Transforms a world point to Sable body-local coordinates. This is the inverse of
     * {@link #localToWorld(Object, Vector3d)}.
     */
    @Nullable
    public static Vector3d worldToLocal(@Nullable Object subLevel, @Nullable Vector3d world) {
        if (subLevel == null || world == null) return null;
        CompanionCaps c = companion();
        if (c == null) return null;
        Object pose = ReflectionAccessors.invoke(c.logicalPose, subLevel);
        if (pose == null) return null;
        // Same two-step scheme as localToWorld. The inverse transform is preferred, the input
        // point is copied, and a void method counts only when out is finite.
        if (c.poseTransformPositionInverse != null) {
            Vector3d out = new Vector3d();
            Object ret = ReflectionAccessors.invoke(c.poseTransformPositionInverse, pose, new Vector3d(world), out);
            if (ret instanceof Vector3dc v) return new Vector3d(v);
            if (c.poseTransformPositionInverse.getReturnType() == void.class && isFinite(out)) return out;
        }

        Vector3d origin = originWorld(subLevel);
        Vector3d com = centerOfMassLocal(subLevel);
        Quaterniond rot = bodyOrientation(subLevel);
        if (origin == null || com == null || rot == null) return null;
        // Fallback inverting the manual formula: local = R^-1 * (world - origin) + com. Continuing
        // the localToWorld example, world (11, 64, 0) minus origin gives (1, 0, 0), the identity
        // inverse leaves it unchanged, and adding com returns (1.5, 0.5, 0.5).
        return new Quaterniond(rot).invert().transform(new Vector3d(world).sub(origin)).add(com);
    }

    /**
     * Interpolated render pose for a sub-level, falling back to the logical pose.
     */
    @Nullable
    private static Object renderPose(Object subLevel, CompanionCaps c, float partialTicks) {
        // Single-entry cache keyed on the runtime class: renderPose(float) is looked up again only
        // when a sub-level of a different class arrives. A null lookup result is stored the same
        // way, so a class without the method is not probed again until the class changes.
        Method m = RENDER_POSE;
        Class<?> cls = subLevel.getClass();
        if (cls != RENDER_POSE_CLASS) {
            m = ReflectionAccessors.findMethodAccepting(cls, "renderPose", Float.TYPE);
            RENDER_POSE = m;
            RENDER_POSE_CLASS = cls;
        }
        Object pose = (m == null) ? null
                : ReflectionAccessors.invoke(m, subLevel, partialTicks);
        // Falls back to the logical, non-interpolated pose when renderPose is missing or returns
        // null.
        return pose != null ? pose : ReflectionAccessors.invoke(c.logicalPose, subLevel);
    }

    /**
     * Shared by renderPose. RENDER_POSE belongs to RENDER_POSE_CLASS and is replaced together with
     * it.
     */
    @Nullable private static volatile Class<?> RENDER_POSE_CLASS;
    @Nullable private static volatile Method RENDER_POSE;
    /**
     * Filled by the single probe in probeWorldVelocityMethods. Either stays null when no matching
     * method exists.
     */
    @Nullable private static volatile Method GROUND_VELOCITY_WORLD, AIR_VELOCITY_WORLD;

    /**
     * Transforms a solver local point to world coordinates using the <i>interpolated</i> render
     * pose ({@code renderPose(partialTick)}). Use this for anything that must move continuously
     * per-frame.
     */
    @Nullable
    public static Vector3d renderLocalToWorld(@Nullable Object subLevel, @Nullable Vector3d local,
                                              float partialTicks) {
        if (subLevel == null || local == null) return null;
        CompanionCaps c = companion();
        // Unlike localToWorld there is no manual fallback. Without the transform method, or if it
        // yields nothing usable, this returns null.
        if (c == null || c.poseTransformPosition == null) return null;
        Object pose = renderPose(subLevel, c, partialTicks);
        if (pose == null) return null;
        Vector3d out = new Vector3d();
        Object ret = ReflectionAccessors.invoke(c.poseTransformPosition, pose, new Vector3d(local), out);
        if (ret instanceof Vector3dc v) return new Vector3d(v);
        if (c.poseTransformPosition.getReturnType() == void.class && isFinite(out)) return out;
        return null;
    }

    /**
     * Interpolated render orientation for a sub-level (companion of {@link #renderLocalToWorld}).
     */
    @Nullable
    public static Quaterniond renderOrientation(@Nullable Object subLevel, float partialTicks) {
        if (subLevel == null) return null;
        CompanionCaps c = companion();
        if (c == null) return null;
        Object pose = renderPose(subLevel, c, partialTicks);
        if (pose == null) return null;
        // Orientation comes from the interpolated pose, so for the same partialTicks it matches
        // the frame that renderLocalToWorld uses.
        Object orient = ReflectionAccessors.invoke(c.poseOrientation, pose);
        if (orient instanceof Quaterniondc q) return new Quaterniond(q);
        return null;
    }

    /**
     * Sub-level centre of mass in the rigid-body local frame, read from the pose's rotation point.
     */
    @Nullable
    public static Vector3d centerOfMassLocal(@Nullable Object subLevel) {
        if (subLevel == null) return null;
        CompanionCaps c = companion();
        // Returns null when rotationPoint() was not found during the bootstrap. localToWorld's
        // fallback and subLevelWorldCenter's second choice both depend on this value, and the
        // result is a copy.
        if (c == null || c.poseRotationPoint == null) return null;
        Object pose = ReflectionAccessors.invoke(c.logicalPose, subLevel);
        if (pose == null) return null;
        Object rp = ReflectionAccessors.invoke(c.poseRotationPoint, pose);
        return (rp instanceof Vector3dc v) ? new Vector3d(v) : null;
    }

    /**
     * Linear velocity (world frame) of a sub-level at a world point, or null if Sable absent.
     */
    @Nullable
    public static Vec3 velocityAt(@Nullable Level level, @Nullable Object subLevel, @Nullable Vec3 worldPos) {
        if (level == null || subLevel == null || worldPos == null) return null;
        CompanionCaps c = companion();
        if (c == null || c.getVelocity == null) return null;
        // The three-argument getVelocity takes a body-local point, so the world position is
        // converted first. This conversion runs even when the result is then served from the memo.
        Vector3d local = worldToLocal(subLevel, new Vector3d(worldPos.x, worldPos.y, worldPos.z));
        if (local == null) return null;
        // The key combines the sub-level's identity hash with the exact bit patterns of the world
        // coordinates. Only a query for the same object at a bit-identical point within the same
        // tick hits, so 0.0 and -0.0, for example, give different keys.
        String vk = "vel:" + System.identityHashCode(subLevel) + ":"
                + Double.doubleToLongBits(worldPos.x) + ":"
                + Double.doubleToLongBits(worldPos.y) + ":"
                + Double.doubleToLongBits(worldPos.z);
        Object v;
        synchronized (TICK_CACHE) {
            v = TICK_CACHE.get(vk);
        }
        // A stored NULL_SENTINEL means the call already produced nothing this tick, so it is not
        // retried until beginTick moves to another tick.
        if (v == NULL_SENTINEL) return null;
        if (v instanceof Vec3 hit) return hit;
        Vec3 body = new Vec3(local.x, local.y, local.z);
        // Invoked on the HELPER instance with level, sub-level and the body-local point.
        v = ReflectionAccessors.invoke(c.getVelocity, c.instance, level, subLevel, body);
        Vec3 result = (v instanceof Vec3 vec) ? vec : null;
        // Lookup and store take the lock separately, so two threads that miss at the same time
        // both call into Sable and the later put replaces the earlier one.
        synchronized (TICK_CACHE) {
            TICK_CACHE.put(vk, result == null ? NULL_SENTINEL : result);
        }
        return result;
    }

    // Sable world-frame ground and air velocity lookups, probed once.
    private static final java.util.concurrent.atomic.AtomicBoolean AIR_VELOCITY_PROBED
            = new java.util.concurrent.atomic.AtomicBoolean(false);
    private static final java.util.concurrent.atomic.AtomicBoolean AIR_VELOCITY_WARNED
            = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Only the first caller scans, on whatever helper class it passes. The probed flag is set
     * before scanning, so a scan that finds nothing is never repeated and both slots stay null for
     * the run. A candidate needs exactly two parameters, a first parameter accepting a Level, and
     * a second parameter and return type of exactly Vec3. The method name then picks the ground or
     * air slot.
     */
    private static void probeWorldVelocityMethods(Class<?> helperClass) {
        if (!AIR_VELOCITY_PROBED.compareAndSet(false, true)) return;
        for (Method m : helperClass.getMethods()) {
            if (m.getParameterCount() != 2) continue;
            Class<?>[] p = m.getParameterTypes();
            if (!p[0].isAssignableFrom(Level.class) || p[1] != Vec3.class) continue;
            if (m.getReturnType() != Vec3.class) continue;
            // This two-argument getVelocity is separate from the three-argument body-local one
            // held in CompanionCaps. The parameter count check keeps them apart.
            if (m.getName().equals("getVelocity")) {
                m.setAccessible(true);
                GROUND_VELOCITY_WORLD = m;
            } else if (m.getName().equals("getVelocityRelativeToAir")) {
                m.setAccessible(true);
                AIR_VELOCITY_WORLD = m;
            }
        }
        if (AIR_VELOCITY_WORLD == null && AIR_VELOCITY_WARNED.compareAndSet(false, true)) {
            CreateStats.LOGGER.warn("[FCC/Bridge] getVelocityRelativeToAir(Level, Vec3) not found on {}; airspeed unavailable", helperClass.getName());
        }
        DebugLogging.fccDebug("[FCC/Bridge] world velocity ground={} air={}",
                GROUND_VELOCITY_WORLD != null, AIR_VELOCITY_WORLD != null);
    }

    /**
     * Shared worker for the two world-frame velocity queries. {@code airVariant} selects which
     * cached {@link Method} to invoke; the methods are probed once on first call by
     * {@link #probeWorldVelocityMethods} and then reused.
     */
    @SuppressWarnings("java:S3776") // inherent: Sable velocity/wind dispatch.
    @Nullable
    private static Vec3 invokeWorldVelocity(boolean airVariant, @Nullable Level level,
                                            @Nullable Vec3 worldPos) {
        if (level == null || worldPos == null) return null;
        CompanionCaps c = companion();
        if (c == null) return null;
        // After the first call this costs only an atomic check, because AIR_VELOCITY_PROBED makes
        // later probes return at once.
        probeWorldVelocityMethods(c.instance.getClass());
        Method m = airVariant ? AIR_VELOCITY_WORLD : GROUND_VELOCITY_WORLD;
        if (m == null) return null;
        // Called on the HELPER instance with the world position as given. Unlike velocityAt, these
        // results are not memoised per tick.
        Object v = ReflectionAccessors.invoke(m, c.instance, level, worldPos);
        return (v instanceof Vec3 vec) ? vec : null;
    }

    /** Sable's ground-relative velocity at {@code worldPos}, or null if unavailable. */
    @Nullable
    public static Vec3 groundVelocityWorldAt(@Nullable Level level, @Nullable Vec3 worldPos) {
        return invokeWorldVelocity(false, level, worldPos);
    }

    /** Sable's air-relative velocity at {@code worldPos}, or null if unavailable. */
    @Nullable
    public static Vec3 airVelocityWorldAt(@Nullable Level level, @Nullable Vec3 worldPos) {
        return invokeWorldVelocity(true, level, worldPos);
    }

    /**
     * Environmental wind at {@code worldPos}: {@code ground - air}, or null if either is unavailable.
     */
    @Nullable
    public static Vec3 windWorldAt(@Nullable Level level, @Nullable Vec3 worldPos) {
        // Computes ground minus air: a ground velocity of (5, 0, 0) and an air-relative velocity
        // of (3, 0, 0) give (2, 0, 0). Both methods are invoked on every call, and if either is
        // unavailable the whole result is null.
        Vec3 ground = groundVelocityWorldAt(level, worldPos);
        Vec3 air = airVelocityWorldAt(level, worldPos);
        if (ground == null || air == null) return null;
        return ground.subtract(air);
    }

    /**
     * False if any component is NaN or either infinity. Used to reject transform outputs before
     * they leave this class.
     */
    private static boolean isFinite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    // ------------------------------------------------------------------
    //  Sub-level physics helpers.
    // ------------------------------------------------------------------

    private static final class SubLevelPhysCaps {
        /**
         * Every handle is optional. The tracker getters are resolved only when getMassTracker
         * exists, and the handle members only when a RigidBodyHandle class was found, so each
         * consumer checks the specific fields it needs.
         */
        @Nullable final Method getMassTracker;
        @Nullable final Method massTrackerGetMass;
        @Nullable final Method massTrackerInertia;
        @Nullable final Method massTrackerCoM;
        @Nullable final Method getGravityVector;
        @Nullable final Method handleOf;
        @Nullable final Method handleIsValid;
        @Nullable final Method handleAngularVel;
        @Nullable final Method handleLinearVel;

        SubLevelPhysCaps(Method gm, Method mt, Method it, Method ct, Method gv,
                         Method rh, Method rhv, Method av, Method lv) {
            this.getMassTracker = gm;
            this.massTrackerGetMass = mt;
            this.massTrackerInertia = it;
            this.massTrackerCoM = ct;
            this.getGravityVector = gv;
            this.handleOf = rh;
            this.handleIsValid = rhv;
            this.handleAngularVel = av;
            this.handleLinearVel = lv;
        }
    }

    /**
     * Holds the handles built for the class in PHYS_SERVER_SUBLEVEL_CLASS. A sub-level of another
     * class triggers a rebuild that replaces both fields.
     */
    @Nullable private static volatile SubLevelPhysCaps PHYS;
    /** Class the {@link #PHYS} cache was built for; rebuilt if the next sub-level has a different class. */
    @Nullable private static volatile Class<?> PHYS_SERVER_SUBLEVEL_CLASS;

    @Nullable
    private static SubLevelPhysCaps phys(Object subLevel) {
        // The stored holder is reused only when the incoming sub-level has exactly the class it
        // was built for. Otherwise everything is resolved again against the new class.
        if (subLevel == null) return null;
        Class<?> cls = subLevel.getClass();
        SubLevelPhysCaps c = PHYS;
        if (c != null && PHYS_SERVER_SUBLEVEL_CLASS == cls) return c;
        try {
            Method getMassTracker = ReflectionAccessors.method(cls, "getMassTracker");
            // The tracker's getters are resolved on getMassTracker's declared return type, not on
            // the runtime tracker object.
            Class<?> trackerCls = getMassTracker != null ? getMassTracker.getReturnType() : null;
            Method getMass = trackerCls != null ? ReflectionAccessors.method(trackerCls, "getMass") : null;
            Method inertia = trackerCls != null ? ReflectionAccessors.method(trackerCls, "getInertiaTensor") : null;
            Method com = trackerCls != null ? ReflectionAccessors.method(trackerCls, "getCenterOfMass") : null;
            Method gravity = ReflectionAccessors.method(cls, "getGravityVector");
            // RigidBodyHandle's package differs between builds; try each known location.
            Class<?> handleCls = findClassAny(cls.getClassLoader(),
                    "dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle",
                    "dev.ryanhcode.sable.api.physics.RigidBodyHandle",
                    "dev.ryanhcode.sable.physics.handle.RigidBodyHandle",
                    "dev.ryanhcode.sable.physics.RigidBodyHandle");
            // of is looked up as a method accepting the sub-level's class. It is later invoked
            // with a null receiver, as a static factory.
            Method handleOf = handleCls != null
                    ? ReflectionAccessors.findMethodAccepting(handleCls, "of", cls) : null;
            Method handleIsValid = handleCls != null ? ReflectionAccessors.method(handleCls, "isValid") : null;
            Method handleAngularVel = handleCls != null
                    ? ReflectionAccessors.method(handleCls, "getAngularVelocity", Vector3d.class) : null;
            Method handleLinearVel = handleCls != null
                    ? ReflectionAccessors.method(handleCls, "getLinearVelocity", Vector3d.class) : null;
            SubLevelPhysCaps fresh = new SubLevelPhysCaps(
                    getMassTracker, getMass, inertia, com, gravity,
                    handleOf, handleIsValid, handleAngularVel, handleLinearVel);
            // Stored even when many handles are null, so a partly available API is not probed
            // again for the same class.
            PHYS = fresh;
            PHYS_SERVER_SUBLEVEL_CLASS = cls;
            DebugLogging.fccInfo("[FCC/Bridge] physics ready: serverSubLevel={} rbh={} gravityMethod={}",
                    cls.getName(), handleCls == null ? "missing" : handleCls.getName(), gravity != null);
            return fresh;
        } catch (LinkageError | RuntimeException e) {
            if (SUBLEVEL_PHYS_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] sub-level physics bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    /** Returns the first loadable class from {@code names}, or null if all are absent. */
    @Nullable
    private static Class<?> findClassAny(@Nullable ClassLoader cl, String... names) {
        // Uses this class's own loader when the given one is null, as getClassLoader returns for
        // bootstrap-loaded classes. initialize=false means probing never runs static initialisers.
        // The first name that loads wins, in the listed order.
        if (cl == null) cl = SableBridge.class.getClassLoader();
        for (String name : names) {
            try { return Class.forName(name, false, cl); }
            catch (ClassNotFoundException | LinkageError ignored) { /* try next */ }
        }
        return null;
    }

    /** Sub-level mass. Returns NaN when unavailable. */
    public static double mass(@Nullable BlockEntity be) {
        // The result is NaN rather than null because it is a primitive. Callers must test with
        // Double.isNaN, since NaN compares unequal to everything, itself included.
        Object sl = serverSubLevelOf(be);
        if (sl == null) return Double.NaN;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.getMassTracker == null || c.massTrackerGetMass == null) return Double.NaN;
        Object tracker = ReflectionAccessors.invoke(c.getMassTracker, sl);
        if (tracker == null) return Double.NaN;
        Object kg = ReflectionAccessors.invoke(c.massTrackerGetMass, tracker);
        // Any Number the tracker returns is widened to double. A non-numeric result also becomes
        // NaN.
        return (kg instanceof Number n) ? n.doubleValue() : Double.NaN;
    }

    /** Sub-level inertia tensor as a 9-element array, or null. */
    @Nullable
    public static double[] inertiaTensor(@Nullable BlockEntity be) {
        Object sl = serverSubLevelOf(be);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.getMassTracker == null || c.massTrackerInertia == null) return null;
        Object tracker = ReflectionAccessors.invoke(c.getMassTracker, sl);
        if (tracker == null) return null;
        Object m = ReflectionAccessors.invoke(c.massTrackerInertia, tracker);
        if (m == null) return null;
        if (m instanceof Matrix3dc m3) {
            double[] arr = new double[9];
            // JOML's get(double[]) writes the nine entries in column-major order, so arr[1] holds
            // row 1 of column 0.
            m3.get(arr);
            return arr;
        }
        return null;
    }

    /**
     * World-frame gravity vector affecting the sub-level, or null if unavailable. Falls back to
     * Sable's {@code DimensionPhysicsData}, resolved with {@code getGravity(Level)} so
     * per-dimension gravity is honoured.
     */
    @Nullable
    public static Vector3d gravityWorld(@Nullable BlockEntity be) {
        // The sub-level's own gravity vector wins when it is available. The dimension fallback is
        // reached both when no server sub-level exists and when getGravityVector is missing or
        // returns a non-vector.
        Object sl = serverSubLevelOf(be);
        if (sl != null) {
            SubLevelPhysCaps c = phys(sl);
            if (c != null && c.getGravityVector != null) {
                Object v = ReflectionAccessors.invoke(c.getGravityVector, sl);
                if (v instanceof Vector3dc v3) return new Vector3d(v3);
            }
        }
        // With the fallback switched off, the result is null whenever the sub-level vector was not
        // obtained.
        if (!USE_DIMENSION_PHYSICS_GRAVITY_FALLBACK) return null;
        if (be == null || be.getLevel() == null) return null;
        // Use the sub-level's actual level when available so per-dimension overrides apply.
        Level lvl = be.getLevel();
        if (sl != null) {
            // getLevel is looked up on each call rather than held in SubLevelPhysCaps.
            Method getLevel = ReflectionAccessors.method(sl.getClass(), "getLevel");
            Object slLvl = getLevel != null ? ReflectionAccessors.invoke(getLevel, sl) : null;
            if (slLvl instanceof Level lv) lvl = lv;
        }
        // The chosen level class's loader is passed so the data class is searched through that
        // loader. findClassAny uses this class's loader if that one is null.
        return gravityFromDimensionPhysics(lvl, lvl.getClass().getClassLoader());
    }

    /** Whether {@link #gravityWorld} falls back to dimension physics data. Default true. */
    public static volatile boolean USE_DIMENSION_PHYSICS_GRAVITY_FALLBACK = true;

    /** Interval (in ticks) between NAV-table distance samples. */
    public static final int NAV_SAMPLE_INTERVAL_TICKS = 11;

    /**
     * Resolves {@code DimensionPhysicsData} by trying each known package, then calling
     * {@code getGravity(Level)}, either statically or on the static {@code getInstance()}.
     */
    @SuppressWarnings("java:S3011") // inherent: resolves a static getGravity via reflection.
    @Nullable
    private static Vector3d gravityFromDimensionPhysics(Level level, @Nullable ClassLoader cl) {
        try {
            Class<?> dimensionPhysicsData = findClassAny(cl,
                    "dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData",
                    "dev.ryanhcode.sable.api.physics.DimensionPhysicsData",
                    "dev.ryanhcode.sable.physics.DimensionPhysicsData",
                    "dev.ryanhcode.sable.api.dimension.DimensionPhysicsData",
                    "dev.ryanhcode.sable.dimension.DimensionPhysicsData");
            if (dimensionPhysicsData == null) return null;
            // getGravity(Level) is required in both forms. Its static modifier decides whether the
            // class itself or its getInstance() singleton is the receiver.
            Method getGravity = ReflectionAccessors.method(dimensionPhysicsData, "getGravity", Level.class);
            if (getGravity == null) return null;
            Object out;
            if (java.lang.reflect.Modifier.isStatic(getGravity.getModifiers())) {
                out = ReflectionAccessors.invoke(getGravity, null, level);
            } else {
                // Instance method: call it on the static getInstance() singleton.
                Method getInstance = ReflectionAccessors.method(dimensionPhysicsData, "getInstance");
                // A getInstance that is missing or not static ends the lookup with null; no
                // instance is constructed.
                if (getInstance == null || !java.lang.reflect.Modifier.isStatic(getInstance.getModifiers())) return null;
                Object instance = ReflectionAccessors.invoke(getInstance, null);
                if (instance == null) return null;
                out = ReflectionAccessors.invoke(getGravity, instance, level);
            }
            if (!(out instanceof Vector3dc g)) return null;
            return new Vector3d(g);
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** Sub-level angular velocity in world frame, or null if Sable absent. */
    @Nullable
    public static Vector3d angularVelocityWorld(@Nullable BlockEntity be) {
        // Resolving the handle already runs serverSubLevelOf and phys. The second round below
        // reuses phys's holder for the same class.
        Object rbh = rigidBodyHandle(be);
        if (rbh == null) return null;
        Object sl = serverSubLevelOf(be);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.handleAngularVel == null) return null;
        Vector3d out = new Vector3d();
        // A fresh out vector is passed. A returned vector is preferred; otherwise out's contents
        // are copied, which covers implementations that fill the argument and return void.
        Object v = ReflectionAccessors.invoke(c.handleAngularVel, rbh, out);
        if (v instanceof Vector3dc vc) return new Vector3d(vc);
        return new Vector3d(out);
    }

    /** Sub-level linear velocity in world frame, or null. */
    @Nullable
    public static Vector3d linearVelocityWorld(@Nullable BlockEntity be) {
        // Same steps as angularVelocityWorld but reading getLinearVelocity. Within a tick it
        // reuses the same memoised handle.
        Object rbh = rigidBodyHandle(be);
        if (rbh == null) return null;
        Object sl = serverSubLevelOf(be);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.handleLinearVel == null) return null;
        Vector3d out = new Vector3d();
        Object v = ReflectionAccessors.invoke(c.handleLinearVel, rbh, out);
        if (v instanceof Vector3dc vc) return new Vector3d(vc);
        return new Vector3d(out);
    }

    /**
     * Returns the {@code ServerSubLevel}-shaped object (one exposing {@code getMassTracker()}) for
     * {@code target}: the target itself, or the result of one of its common sub-level accessors.
     * Returns null if neither applies.
     */
    @Nullable
    private static Object resolveServerSubLevelForPhysics(@Nullable Object target) {
        if (target == null) return null;
        // Fast-path: caller already handed us a ServerSubLevel-shaped object.
        if (ReflectionAccessors.method(target.getClass(), "getMassTracker") != null) {
            return target;
        }
        // Try a single-level Sable lookup via common accessors.
        for (String name : new String[]{"getServerSubLevel", "serverSubLevel", "getSubLevel", "subLevel", "getServerLevel"}) {
            Method m = ReflectionAccessors.method(target.getClass(), name);
            if (m == null) continue;
            Object out;
            try {
                out = ReflectionAccessors.invoke(m, target);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (out != null && ReflectionAccessors.method(out.getClass(), "getMassTracker") != null) {
                return out;
            }
        }
        return null;
    }

    /** Sub-level linear velocity in world frame, accepting a ServerSubLevel object. */
    @Nullable
    public static Vector3d linearVelocityWorldOf(@Nullable Object target) {
        // The Of variants accept a server sub-level or an object that leads to one. They share the
        // per-tick handle memo through rigidBodyHandleOf, which resolves the target again.
        Object sl = resolveServerSubLevelForPhysics(target);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.handleLinearVel == null) return null;
        Object rbh = rigidBodyHandleOf(sl);
        if (rbh == null) return null;
        Vector3d out = new Vector3d();
        Object v = ReflectionAccessors.invoke(c.handleLinearVel, rbh, out);
        if (v instanceof Vector3dc vc) return new Vector3d(vc);
        return new Vector3d(out);
    }

    /** Sub-level angular velocity in world frame, accepting a ServerSubLevel object. */
    @Nullable
    public static Vector3d angularVelocityWorldOf(@Nullable Object target) {
        // Same path as linearVelocityWorldOf, reading getAngularVelocity instead.
        Object sl = resolveServerSubLevelForPhysics(target);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.handleAngularVel == null) return null;
        Object rbh = rigidBodyHandleOf(sl);
        if (rbh == null) return null;
        Vector3d out = new Vector3d();
        Object v = ReflectionAccessors.invoke(c.handleAngularVel, rbh, out);
        if (v instanceof Vector3dc vc) return new Vector3d(vc);
        return new Vector3d(out);
    }

    /** Sub-level world-frame gravity, accepting a ServerSubLevel object. */
    @Nullable
    public static Vector3d gravityWorldOf(@Nullable Object target) {
        // Unlike gravityWorld there is no dimension fallback: a missing getGravityVector gives
        // null.
        Object sl = resolveServerSubLevelForPhysics(target);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.getGravityVector == null) return null;
        Object v = ReflectionAccessors.invoke(c.getGravityVector, sl);
        if (v instanceof Vector3dc vc) return new Vector3d(vc);
        return null;
    }

    /** Sub-level mass, accepting a ServerSubLevel object. */
    public static double massOf(@Nullable Object target) {
        // Same NaN convention as mass, but resolved from an arbitrary target instead of a block
        // entity.
        Object sl = resolveServerSubLevelForPhysics(target);
        if (sl == null) return Double.NaN;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.getMassTracker == null || c.massTrackerGetMass == null) return Double.NaN;
        Object tracker = ReflectionAccessors.invoke(c.getMassTracker, sl);
        if (tracker == null) return Double.NaN;
        Object kg = ReflectionAccessors.invoke(c.massTrackerGetMass, tracker);
        return (kg instanceof Number n) ? n.doubleValue() : Double.NaN;
    }

    // Caches a per-sub-level RigidBodyHandle for the current tick, hits and misses alike.

    @Nullable
    private static Object rigidBodyHandleOf(@Nullable Object target) {
        // Keyed on the identity hash of the resolved server sub-level with the same "rbh:" prefix
        // as rigidBodyHandle, so both methods share one memo entry per sub-level per tick.
        Object sl = resolveServerSubLevelForPhysics(target);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.handleOf == null) return null;
        String key = "rbh:" + System.identityHashCode(sl);
        Object cached;
        synchronized (TICK_CACHE) {
            cached = TICK_CACHE.get(key);
        }
        if (cached == NULL_SENTINEL) return null;
        if (cached != null) return cached;
        // Static factory call, made with a null receiver, that wraps the sub-level in a handle.
        Object rbh = ReflectionAccessors.invoke(c.handleOf, null, sl);
        if (rbh == null) {
            synchronized (TICK_CACHE) {
                TICK_CACHE.put(key, NULL_SENTINEL);
            }
            return null;
        }
        // Only an explicit Boolean.FALSE from isValid rejects the handle. A null or non-Boolean
        // result, or a missing isValid, keeps it. A rejected handle is stored as a miss for the
        // rest of the tick.
        if (c.handleIsValid != null) {
            Object valid = ReflectionAccessors.invoke(c.handleIsValid, rbh);
            if (Boolean.FALSE.equals(valid)) {
                synchronized (TICK_CACHE) {
                    TICK_CACHE.put(key, NULL_SENTINEL);
                }
                return null;
            }
        }
        synchronized (TICK_CACHE) {
            TICK_CACHE.put(key, rbh);
        }
        return rbh;
    }

    @Nullable
    private static Object rigidBodyHandle(@Nullable BlockEntity be) {
        // Same memo key and validity rules as rigidBodyHandleOf. Here the sub-level comes from
        // serverSubLevelOf for the block entity, rather than from resolveServerSubLevelForPhysics.
        Object sl = serverSubLevelOf(be);
        if (sl == null) return null;
        SubLevelPhysCaps c = phys(sl);
        if (c == null || c.handleOf == null) return null;

        String key = "rbh:" + System.identityHashCode(sl);
        // Caches both hits and misses for the current tick.
        Object cached;
        synchronized (TICK_CACHE) {
            cached = TICK_CACHE.get(key);
        }
        if (cached == NULL_SENTINEL) return null;
        if (cached != null) return cached;
        Object rbh = ReflectionAccessors.invoke(c.handleOf, null, sl);
        if (rbh == null) {
            synchronized (TICK_CACHE) {
                TICK_CACHE.put(key, NULL_SENTINEL);
            }
            return null;
        }
        if (c.handleIsValid != null) {
            Object valid = ReflectionAccessors.invoke(c.handleIsValid, rbh);
            if (Boolean.FALSE.equals(valid)) {
                synchronized (TICK_CACHE) {
                    TICK_CACHE.put(key, NULL_SENTINEL);
                }
                return null;
            }
        }
        synchronized (TICK_CACHE) {
            TICK_CACHE.put(key, rbh);
        }
        return rbh;
    }

    /**
     * The underlying {@code ServerSubLevel} for the BE. We walk the actual level instance's
     * classes and accept it if one is a ServerSubLevel; otherwise we take the
     * {@code getContaining} result if it exposes {@code getMassTracker()} or {@code getLevel()}.
     */
    @Nullable
    public static Object serverSubLevelOf(@Nullable BlockEntity be) {
        if (be == null) return null;
        Level l = be.getLevel();
        if (l == null) return null;
        // Compares class names up the level's hierarchy instead of loading the class, so the check
        // needs no reference to the foreign type; four package spellings are accepted. If the
        // block entity's own level is a server sub-level, that level is the answer.
        for (Class<?> c = l.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if ("dev.ryanhcode.sable.sublevel.ServerSubLevel".equals(name)
                    || "dev.ryanhcode.sable.subLevel.ServerSubLevel".equals(name)
                    || "dev.ryanhcode.sable.api.subLevel.ServerSubLevel".equals(name)
                    || "dev.ryanhcode.sable.api.sublevel.ServerSubLevel".equals(name)) {
                return l;
            }
        }
        // Only accept server-shaped values from getContaining.
        Object slac = subLevelAccessOf(be);
        if (slac == null) return null;
        // Otherwise getContaining's result is accepted if its class exposes getMassTracker or
        // getLevel. A value with neither gives null.
        Method getMassTracker = ReflectionAccessors.method(slac.getClass(), "getMassTracker");
        Method getLevel = ReflectionAccessors.method(slac.getClass(), "getLevel");
        return (getMassTracker != null || getLevel != null) ? slac : null;
    }

    /**
     * Outer {@link ServerLevel} that owns {@code be}: the sub-level's level when it has one,
     * otherwise the BE's own level.
     */
    @Nullable
    public static ServerLevel outerServerLevelOf(@Nullable BlockEntity be) {
        if (be == null) return null;
        Level lvl = be.getLevel();
        Object slac = serverSubLevelOf(be);
        if (slac != null) {
            // The sub-level's getLevel result wins when it is a ServerLevel. Otherwise the block
            // entity's own level is used, and any level that is not a ServerLevel gives null.
            Method getLevel = ReflectionAccessors.method(slac.getClass(), "getLevel");
            Object level = getLevel != null ? ReflectionAccessors.invoke(getLevel, slac) : null;
            if (level instanceof ServerLevel sl) return sl;
        }
        return (lvl instanceof ServerLevel sl) ? sl : null;
    }

    // ------------------------------------------------------------------
    //  Aeronautics propeller BE helpers.
    // ------------------------------------------------------------------

    /**
     * Single bag of per-tick prop fields, returned in one call.
     */
    public record PropData(double thrustSigned, double rpm, float sailPower,
                           Vector3d thrustDirLocal, @Nullable Quaternionf tiltQuat,
                           boolean isGyro) {}

    /**
     * Propeller members come from the plain propeller bearing class and tilt fields from the
     * gyroscopic one. Any of them may be null when not found.
     */
    private static final class AeroPropCaps {
        @Nullable final Class<?> propClass;
        @Nullable final Class<?> gyroClass;
        @Nullable final Field thrustDirection;
        @Nullable final Field totalSailPower;
        @Nullable final Method getThrust;
        @Nullable final Method getRotationSpeed;
        @Nullable final Field tiltQuat;
        @Nullable final Field tiltVector;

        AeroPropCaps(Class<?> pc, Class<?> gc, Field td, Field tsp, Method gt, Method grs,
                     Field tq, Field tv) {
            this.propClass = pc;
            this.gyroClass = gc;
            this.thrustDirection = td;
            this.totalSailPower = tsp;
            this.getThrust = gt;
            this.getRotationSpeed = grs;
            this.tiltQuat = tq;
            this.tiltVector = tv;
        }
    }

    /**
     * Once built it is kept for the run, even when both classes were missing, so their absence is
     * not probed again.
     */
    @Nullable private static volatile AeroPropCaps PROPS;

    @Nullable
    private static AeroPropCaps props() {
        AeroPropCaps c = PROPS;
        if (c != null) return c;
        try {
            Class<?> pc = ReflectionAccessors.findClassAny(
                    "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity"
            );
            Class<?> gc = ReflectionAccessors.findClassAny(
                    "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.gyroscopic_propeller_bearing.GyroscopicPropellerBearingBlockEntity"
            );
            Field td = pc != null ? ReflectionAccessors.field(pc, "thrustDirection") : null;
            Field tsp = pc != null ? ReflectionAccessors.field(pc, "totalSailPower") : null;
            Method gt = pc != null ? ReflectionAccessors.method(pc, "getThrust") : null;
            Method grs = pc != null ? ReflectionAccessors.method(pc, "getRotationSpeed") : null;
            Field tq = gc != null ? ReflectionAccessors.field(gc, "tiltQuat") : null;
            Field tv = gc != null ? ReflectionAccessors.field(gc, "tiltVector") : null;
            // Stored regardless of how many members resolved. Only an exception leaves PROPS null
            // for another attempt.
            AeroPropCaps fresh = new AeroPropCaps(pc, gc, td, tsp, gt, grs, tq, tv);
            PROPS = fresh;
            return fresh;
        } catch (LinkageError | RuntimeException e) {
            if (AERO_PROPS_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] aeronautics propeller bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    /**
     * Bulk read of every propeller field the input layer needs in one shot.
     * Negates {@code getThrust()}.
     */
    @Nullable
    public static PropData readProp(@Nullable BlockEntity be) {
        if (be == null) return null;
        AeroPropCaps c = props();
        if (c == null || c.propClass == null) return null;
        // Only propeller-bearing instances are read. A gyroscopic bearing passes this test only if
        // it is also an instance of that class, and only then is isGyro checked.
        if (!c.propClass.isInstance(be)) return null;

        Vector3d dir;
        Object d = ReflectionAccessors.read(c.thrustDirection, be);
        // Copied so the caller's direction is a snapshot rather than the block entity's live
        // vector. A missing or non-Vector3d value gives the zero vector.
        if (d instanceof Vector3d v) dir = new Vector3d(v);
        else dir = new Vector3d();

        float sail = 0f;
        Object s = ReflectionAccessors.read(c.totalSailPower, be);
        if (s instanceof Number n) sail = n.floatValue();

        double thrust = 0.0;
        Object t = ReflectionAccessors.invoke(c.getThrust, be);
        if (t instanceof Number n) thrust = n.doubleValue();
        // The sign is flipped, so a getThrust of 250 becomes thrustSigned -250. A missing thrust
        // stays 0.
        thrust = -thrust;

        double rpm = 0.0;
        Object r = ReflectionAccessors.invoke(c.getRotationSpeed, be);
        if (r instanceof Number n) rpm = n.doubleValue();

        // isGyro is a class test on the gyroscopic type. The tilt quaternion is copied only for
        // such bearings; otherwise tiltQuat is null.
        boolean isGyro = c.gyroClass != null && c.gyroClass.isInstance(be);
        Quaternionf tq = null;
        if (isGyro && c.tiltQuat != null) {
            Object o = ReflectionAccessors.read(c.tiltQuat, be);
            if (o instanceof Quaternionf qq) tq = new Quaternionf(qq);
        }
        return new PropData(thrust, rpm, sail, dir, tq, isGyro);
    }

    /** Mutates the gyro's {@code tiltVector} in-place. */
    public static boolean writeGyroTiltVector(@Nullable BlockEntity be, double x, double y, double z) {
        if (be == null) return false;
        AeroPropCaps c = props();
        if (c == null || c.gyroClass == null || c.tiltVector == null) return false;
        if (!c.gyroClass.isInstance(be)) return false;
        Object o = ReflectionAccessors.read(c.tiltVector, be);
        // Writes into the Vector3d the field already holds instead of replacing it, so any code
        // holding that same object sees the change. Returns false when the field is missing or
        // holds null or a non-Vector3d.
        if (o instanceof Vector3d v) {
            v.set(x, y, z);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Simulated NAV-table helpers.
    // ------------------------------------------------------------------

    private static final class NavTableCaps {
        @Nullable final Class<?> navClass;
        @Nullable final Field currentTarget;
        @Nullable final Method distanceToTarget;
        @Nullable final Method lastDistance;
        @Nullable final Method relativeAngle;
        @Nullable final Method projectedSelfPos;

        NavTableCaps(Class<?> nc, Field ct, Method dtt, Method ld, Method ra, Method psp) {
            this.navClass = nc;
            this.currentTarget = ct;
            this.distanceToTarget = dtt;
            this.lastDistance = ld;
            this.relativeAngle = ra;
            this.projectedSelfPos = psp;
        }
    }

    /**
     * Built once by nav and kept for the run, including when the class was not found.
     */
    @Nullable private static volatile NavTableCaps NAV;

    /**
     * Derived NAV-table reading: target position plus the closing rate computed from the
     * Simulated mod's own distance sampling ({@code (last - current) / intervalTicks}).
     *
     * <p>{@code closingRate} is positive when the distance shrinks, negative when it grows.
     * {@code relativeAngleDeg} is Simulated's own relative angle.
     */
    public record NavReading(Vec3 target, double distance, double closingRate,
                             double relativeAngleDeg, @Nullable Vec3 projectedSelf) {}

    @Nullable
    private static NavTableCaps nav() {
        NavTableCaps c = NAV;
        if (c != null) return c;
        try {
            Class<?> navClass = ReflectionAccessors.findClass(
                    "dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity"
            );
            Field ct = navClass != null ? ReflectionAccessors.field(navClass, "currentTarget") : null;
            Method dtt = navClass != null ? ReflectionAccessors.method(navClass, "distanceToTarget") : null;
            Method ld = navClass != null ? ReflectionAccessors.method(navClass, "lastDistanceToTarget") : null;
            Method ra = navClass != null ? ReflectionAccessors.method(navClass, "getRelativeAngle") : null;
            Method psp = navClass != null ? ReflectionAccessors.method(navClass, "getProjectedSelfPos") : null;
            // Stored even when navClass is null, so a missing class is never looked up again. Only
            // an exception leaves NAV null.
            NavTableCaps fresh = new NavTableCaps(navClass, ct, dtt, ld, ra, psp);
            NAV = fresh;
            return fresh;
        } catch (LinkageError | RuntimeException e) {
            if (NAV_TABLE_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] nav table bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    @Nullable
    public static NavReading readNav(@Nullable BlockEntity be) {
        // A readable target is mandatory. Distance, angle and projected self position are optional
        // and become NaN or null individually.
        NavTableCaps c = nav();
        if (be == null || c == null || c.navClass == null) return null;
        if (!c.navClass.isInstance(be)) return null;
        Vec3 target = navTableTarget(be);
        if (target == null) return null;
        Double dist = asDouble(ReflectionAccessors.invoke(c.distanceToTarget, be));
        Double last = asDouble(ReflectionAccessors.invoke(c.lastDistance, be));
        Double rel = asDouble(ReflectionAccessors.invoke(c.relativeAngle, be));
        Object psp = ReflectionAccessors.invoke(c.projectedSelfPos, be);
        double d = dist == null ? Double.NaN : dist;
        // The closing rate divides the change between the last and current sampled distances by
        // the sampling interval. Last 100 and current 89 give (100 - 89) / 11 = 1.0 per tick,
        // positive because the distance shrank. Either value missing makes it NaN.
        double closing = (dist == null || last == null) ? Double.NaN : (last - dist) / NAV_SAMPLE_INTERVAL_TICKS;
        return new NavReading(target, d, closing, rel == null ? Double.NaN : rel, psp instanceof Vec3 v ? v : null);
    }

    @Nullable
    public static Vec3 navTableTarget(@Nullable BlockEntity be) {
        if (be == null) return null;
        NavTableCaps c = nav();
        if (c == null || c.navClass == null || c.currentTarget == null) return null;
        if (!c.navClass.isInstance(be)) return null;
        // Reads the field directly rather than through a getter. Any non-Vec3 value, including
        // null, gives null.
        Object o = ReflectionAccessors.read(c.currentTarget, be);
        return o instanceof Vec3 v ? v : null;
    }

    /** The NAV's {@code getTargetPosition(true)} aim point, or null when unavailable. */
    @Nullable
    public static Vec3 navTableProjectedTarget(@Nullable BlockEntity be) {
        NavTableCaps c = nav();
        if (be == null || c == null || c.navClass == null) return null;
        if (!c.navClass.isInstance(be)) return null;
        // getTargetPosition(boolean) is looked up on every call rather than held in NavTableCaps.
        Method m = ReflectionAccessors.method(c.navClass, "getTargetPosition", boolean.class);
        Object o = ReflectionAccessors.invoke(m, be, true);
        return o instanceof Vec3 v ? v : null;
    }

    /** Returns the {@code ItemStack} currently held by the NAV table, or {@link ItemStack#EMPTY}. */
    public static ItemStack navTableItem(@Nullable BlockEntity be) {
        NavTableCaps c = nav();
        if (be == null || c == null || c.navClass == null) return ItemStack.EMPTY;
        if (!c.navClass.isInstance(be)) return ItemStack.EMPTY;
        // Looked up on every call. Any non-ItemStack result becomes ItemStack.EMPTY, so the result
        // is never null.
        Method m = ReflectionAccessors.method(c.navClass, "getHeldItem");
        Object o = ReflectionAccessors.invoke(m, be);
        return o instanceof ItemStack s ? s : ItemStack.EMPTY;
    }

    // ------------------------------------------------------------------
    //  Companion pose-transform helpers (Sable's API).
    // ------------------------------------------------------------------

    /**
     * Sable's {@code projectOutOfSubLevel(Level, Vec3)}. Returns the input unchanged if the helper
     * is absent or the result is not finite.
     */
    public static net.minecraft.world.phys.Vec3 projectOutOfSubLevel(net.minecraft.world.level.Level level,
                                                                     net.minecraft.world.phys.Vec3 pos) {
        // The input comes back unchanged for a null level or position, an absent helper, a missing
        // method, or a result that is not a usable Vec3.
        CompanionCaps c = companion();
        if (c == null || level == null || pos == null) return pos;
        Method m = projectOut;
        // Found once and kept in projectOut. A failed lookup is not kept, so it is retried on the
        // next call.
        if (m == null) {
            m = ReflectionAccessors.findMethodAccepting(c.instance.getClass(),
                    "projectOutOfSubLevel", net.minecraft.world.level.Level.class, net.minecraft.world.phys.Vec3.class);
            if (m == null) return pos;
            projectOut = m;
        }
        Object out = ReflectionAccessors.invoke(m, c.instance, level, pos);
        if (out instanceof net.minecraft.world.phys.Vec3 v
                && Double.isFinite(v.x) && Double.isFinite(v.z)) {
            return v;
        }
        return pos;
    }

    /**
     * Kept by projectOutOfSubLevel and stays null until a lookup succeeds.
     */
    @Nullable private static volatile Method projectOut;

    // ------------------------------------------------------------------
    //  Simulated sensor block helpers.
    // ------------------------------------------------------------------

    private static final AtomicBoolean SENSORS_WARNED = new AtomicBoolean(false);

    /**
     * Each sensor class is resolved independently, so one missing sensor leaves only its own class
     * and getters null.
     */
    private static final class SensorCaps {
        @Nullable final Class<?> gimbalClass;
        @Nullable final Class<?> altitudeClass;
        @Nullable final Class<?> velocityClass;
        @Nullable final Class<?> opticalClass;
        /** gimbalSensor.getXAngle() / getZAngle(). */
        @Nullable final Method gimbalXAngle;
        @Nullable final Method gimbalZAngle;
        /** altitudeSensor.getWorldHeight() / getNormalHeight() / getAirPressure() / getSignal(). */
        @Nullable final Method altWorldHeight;
        @Nullable final Method altNormalHeight;
        @Nullable final Method altAirPressure;
        @Nullable final Method altSignal;
        /** velocitySensor.getAdjustedVelocity() / getCurrentNormal() / getRedstoneStrength(). */
        @Nullable final Method velAdjusted;
        @Nullable final Method velNormal;
        @Nullable final Method velRedstone;
        /** opticalSensor.getRayDistance() / getHitBlockDistance() / getHitBlock() / getLaserRange(). */
        @Nullable final Method optRayDistance;
        @Nullable final Method optHitDistance;
        @Nullable final Method optHitBlock;
        @Nullable final Method optRange;

        SensorCaps(Class<?> g, Class<?> al, Class<?> vs, Class<?> op,
                   Method gx, Method gz, Method awh, Method anh, Method aap, Method asig,
                   Method va, Method vn, Method vr,
                   Method ord, Method ohd, Method ohb, Method orng) {
            this.gimbalClass = g;
            this.altitudeClass = al;
            this.velocityClass = vs;
            this.opticalClass = op;
            this.gimbalXAngle = gx;
            this.gimbalZAngle = gz;
            this.altWorldHeight = awh;
            this.altNormalHeight = anh;
            this.altAirPressure = aap;
            this.altSignal = asig;
            this.velAdjusted = va;
            this.velNormal = vn;
            this.velRedstone = vr;
            this.optRayDistance = ord;
            this.optHitDistance = ohd;
            this.optHitBlock = ohb;
            this.optRange = orng;
        }
    }

    /**
     * Kept for the run once built, partial results included.
     */
    @Nullable private static volatile SensorCaps SENSORS;

    @Nullable
    private static SensorCaps sensors() {
        SensorCaps c = SENSORS;
        if (c != null) return c;
        try {
            String gim = "dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity";
            String alt = "dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity";
            String vel = "dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity";
            String opt = "dev.simulated_team.simulated.content.blocks.lasers.optical_sensor.OpticalSensorBlockEntity";
            Class<?> g = ReflectionAccessors.findClass(gim);
            Class<?> al = ReflectionAccessors.findClass(alt);
            Class<?> vs = ReflectionAccessors.findClass(vel);
            Class<?> op = ReflectionAccessors.findClass(opt);
            // Getters are looked up only for classes that resolved. The holder is stored even when
            // every class is null.
            SensorCaps fresh = new SensorCaps(
                    g, al, vs, op,
                    g != null ? ReflectionAccessors.method(g, "getXAngle") : null,
                    g != null ? ReflectionAccessors.method(g, "getZAngle") : null,
                    al != null ? ReflectionAccessors.method(al, "getWorldHeight") : null,
                    al != null ? ReflectionAccessors.method(al, "getNormalHeight") : null,
                    al != null ? ReflectionAccessors.method(al, "getAirPressure") : null,
                    al != null ? ReflectionAccessors.method(al, "getSignal") : null,
                    vs != null ? ReflectionAccessors.method(vs, "getAdjustedVelocity") : null,
                    vs != null ? ReflectionAccessors.method(vs, "getCurrentNormal") : null,
                    vs != null ? ReflectionAccessors.method(vs, "getRedstoneStrength") : null,
                    op != null ? ReflectionAccessors.method(op, "getRayDistance") : null,
                    op != null ? ReflectionAccessors.method(op, "getHitBlockDistance") : null,
                    op != null ? ReflectionAccessors.method(op, "getHitBlock") : null,
                    op != null ? ReflectionAccessors.method(op, "getLaserRange") : null);
            SENSORS = fresh;
            DebugLogging.fccDebug("[FCC/Bridge] sensors gimbal={} altitude={} velocity={} optical={}",
                    g != null, al != null, vs != null, op != null);
            return fresh;
        } catch (LinkageError | RuntimeException e) {
            if (SENSORS_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] sensor bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    /**
     * These accessors trigger the sensor bootstrap on first use. They return null when it failed
     * or the class is absent.
     */
    @Nullable public static Class<?> gimbalSensorClass() {
        SensorCaps c = sensors();
        return c == null ? null : c.gimbalClass;
    }
    @Nullable public static Class<?> altitudeSensorClass() {
        SensorCaps c = sensors();
        return c == null ? null : c.altitudeClass;
    }
    @Nullable public static Class<?> velocitySensorClass() {
        SensorCaps c = sensors();
        return c == null ? null : c.velocityClass;
    }
    @Nullable public static Class<?> opticalSensorClass() {
        SensorCaps c = sensors();
        return c == null ? null : c.opticalClass;
    }

    /**
     * Same pattern for the nav table, through its own bootstrap.
     */
    @Nullable public static Class<?> navTableClass() {
        NavTableCaps c = nav();
        return c == null ? null : c.navClass;
    }

    /**
     * True if the BE is Simulated's gimbal sensor. Falls back to the registry id when the class is missing.
     */
    public static boolean matchesGimbalSensor(BlockEntity be) {
        // Uses a class test when the class is known. Otherwise it compares the block entity type's
        // registry id with namespace simulated and path gimbal_sensor, which also covers a
        // bootstrap that threw.
        Class<?> cls = gimbalSensorClass();
        if (cls != null) return cls.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("simulated") && key.getPath().equals("gimbal_sensor");
    }

    /**
     * True if the BE is Simulated's altitude sensor. Falls back to the registry id when the class is missing.
     */
    public static boolean matchesAltitudeSensor(BlockEntity be) {
        // Same two-stage test, with path altitude_sensor in the fallback.
        Class<?> cls = altitudeSensorClass();
        if (cls != null) return cls.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("simulated") && key.getPath().equals("altitude_sensor");
    }

    /**
     * True if the BE is Simulated's velocity sensor. Falls back to the registry id when the class is missing.
     */
    public static boolean matchesVelocitySensor(BlockEntity be) {
        // Same two-stage test, with path velocity_sensor in the fallback.
        Class<?> cls = velocitySensorClass();
        if (cls != null) return cls.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("simulated") && key.getPath().equals("velocity_sensor");
    }

    /**
     * True if the BE is Simulated's {@code nav_table}. Uses {@link #navTableClass()} and falls back
     * to the registry id when the class is missing.
     */
    public static boolean matchesNavTable(BlockEntity be) {
        // Same two-stage test, with path nav_table in the fallback.
        Class<?> cls = navTableClass();
        if (cls != null) return cls.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("simulated") && key.getPath().equals("nav_table");
    }

    // ---- Derived sensor reads (null when no sensor matched / Sable absent / method gone). ----

    public record GimbalReading(double xAngleDeg, double zAngleDeg) {}

    /**
     * Missing heights or pressure are NaN, and signal is an integer after rounding.
     */
    public record AltitudeReading(double worldHeight, double normalHeight, double airPressure, int signal) {}

    /**
     * normal is the zero vector when the sensor reports none.
     */
    public record VelocityReading(double alongNormal, Vector3d normal, int signal) {}

    /**
     * hit is true exactly when the hit block's registry name was resolved.
     */
    public record OpticalReading(double distance, double range, boolean hit, @Nullable String hitBlockName) {}

    @Nullable
    public static GimbalReading readGimbal(@Nullable BlockEntity be) {
        SensorCaps c = sensors();
        if (be == null || c == null || c.gimbalClass == null) return null;
        if (!c.gimbalClass.isInstance(be)) return null;
        Double x = asDouble(ReflectionAccessors.invoke(c.gimbalXAngle, be));
        Double z = asDouble(ReflectionAccessors.invoke(c.gimbalZAngle, be));
        // Null only when both angles are missing. A single missing angle is reported as 0.
        if (x == null && z == null) return null;
        return new GimbalReading(x == null ? 0 : x, z == null ? 0 : z);
    }

    @Nullable
    public static AltitudeReading readAltitude(@Nullable BlockEntity be) {
        SensorCaps c = sensors();
        if (be == null || c == null || c.altitudeClass == null) return null;
        if (!c.altitudeClass.isInstance(be)) return null;
        Double wh = asDouble(ReflectionAccessors.invoke(c.altWorldHeight, be));
        Double nh = asDouble(ReflectionAccessors.invoke(c.altNormalHeight, be));
        Double ap = asDouble(ReflectionAccessors.invoke(c.altAirPressure, be));
        Double sig = asDouble(ReflectionAccessors.invoke(c.altSignal, be));
        // Null only when all three measurements are missing; the signal alone never makes a
        // reading.
        if (wh == null && nh == null && ap == null) return null;
        // The signal is rounded with Math.round, so 7.5 becomes 8 and 7.4 becomes 7. A missing
        // signal becomes 0.
        return new AltitudeReading(
                wh == null ? Double.NaN : wh,
                nh == null ? Double.NaN : nh,
                ap == null ? Double.NaN : ap,
                sig == null ? 0 : (int) Math.round(sig));
    }

    @Nullable
    public static VelocityReading readVelocity(@Nullable BlockEntity be) {
        SensorCaps c = sensors();
        if (be == null || c == null || c.velocityClass == null) return null;
        if (!c.velocityClass.isInstance(be)) return null;
        Double adjusted = asDouble(ReflectionAccessors.invoke(c.velAdjusted, be));
        // The adjusted velocity is mandatory; without it the whole reading is null.
        if (adjusted == null) return null;
        Vector3d normal = new Vector3d();
        Object n = ReflectionAccessors.invoke(c.velNormal, be);
        // The components are copied into a fresh vector, so the reading does not share the
        // sensor's instance.
        if (n instanceof Vector3dc vc) normal.set(vc.x(), vc.y(), vc.z());
        Double sig = asDouble(ReflectionAccessors.invoke(c.velRedstone, be));
        return new VelocityReading(adjusted, normal, sig == null ? 0 : (int) Math.round(sig));
    }

    @Nullable
    public static OpticalReading readOptical(@Nullable BlockEntity be) {
        SensorCaps c = sensors();
        if (be == null || c == null || c.opticalClass == null) return null;
        if (!c.opticalClass.isInstance(be)) return null;
        Double ray = asDouble(ReflectionAccessors.invoke(c.optRayDistance, be));
        Double hit = asDouble(ReflectionAccessors.invoke(c.optHitDistance, be));
        Double range = asDouble(ReflectionAccessors.invoke(c.optRange, be));
        // Null only when neither the ray distance nor the hit distance is readable.
        if (ray == null && hit == null) return null;
        Object hb = ReflectionAccessors.invoke(c.optHitBlock, be);
        String hbName = null;
        // The hit block is reported by its registry name. An unregistered block or a non-Block
        // value leaves the name null and hit false.
        if (hb instanceof net.minecraft.world.level.block.Block b) {
            var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b);
            if (key != null) hbName = key.toString();
        }
        // The hit distance wins when it is positive; otherwise the ray distance is used. Hit 0 and
        // ray 12.5 give 12.5, while hit 3.2 gives 3.2 whatever the ray.
        double distance = hit != null && hit > 0 ? hit : (ray == null ? Double.NaN : ray);
        return new OpticalReading(
                distance,
                range == null ? Double.NaN : range,
                hbName != null,
                hbName);
    }

    // ------------------------------------------------------------------
    //  Simulated swivel bearing helpers.
    // ------------------------------------------------------------------

    private static final AtomicBoolean SWIVEL_WARNED = new AtomicBoolean(false);

    private static final class SwivelCaps {
        @Nullable final Class<?> swivelClass;
        /** {@code targetAngleDegrees} field, written directly. */
        @Nullable final Field targetAngle;
        /** Getter used for reads. */
        @Nullable final Method getTargetAngle;
        /** {@code updateServoCoefficients()}, called after a direct field write. */
        @Nullable final Method updateServo;
        /** {@code isAssembled()}. */
        @Nullable final Method isAssembled;

        SwivelCaps(Class<?> sc, Field ta, Method ga, Method us, Method ia) {
            this.swivelClass = sc;
            this.targetAngle = ta;
            this.getTargetAngle = ga;
            this.updateServo = us;
            this.isAssembled = ia;
        }
    }

    /**
     * Kept once built, including when the class was not found.
     */
    @Nullable private static volatile SwivelCaps SWIVEL;

    @Nullable
    private static SwivelCaps swivel() {
        SwivelCaps c = SWIVEL;
        if (c != null) return c;
        try {
            String swivelCls = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity";
            Class<?> sc = ReflectionAccessors.findClass(swivelCls);
            Field ta = sc != null ? ReflectionAccessors.field(sc, "targetAngleDegrees") : null;
            Method ga = sc != null ? ReflectionAccessors.method(sc, "getTargetAngleDegrees") : null;
            Method us = sc != null ? ReflectionAccessors.method(sc, "updateServoCoefficients") : null;
            Method ia = sc != null ? ReflectionAccessors.method(sc, "isAssembled") : null;
            // Stored regardless of which members resolved. writeSwivelTargetAngle checks
            // targetAngle itself.
            SwivelCaps fresh = new SwivelCaps(sc, ta, ga, us, ia);
            SWIVEL = fresh;
            DebugLogging.fccDebug("[FCC/Bridge] swivel bearing class={} writable={}", sc != null, fresh.targetAngle != null);
            return fresh;
        } catch (LinkageError | RuntimeException e) {
            if (SWIVEL_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] swivel bearing bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    /**
     * Accepts a null block entity, returning false. Like the sensor matchers, it falls back to the
     * registry id swivel_bearing when the class is not known.
     */
    public static boolean matchesSwivelBearing(@Nullable BlockEntity be) {
        if (be == null) return false;
        SwivelCaps c = swivel();
        if (c != null && c.swivelClass != null) return c.swivelClass.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("simulated") && key.getPath().equals("swivel_bearing");
    }

    /**
     * Reads the swivel bearing's current {@code targetAngleDegrees} via the public getter. Returns
     * null if reflection wasn't bootstrapped or the BE isn't a SwivelBearing.
     */
    @Nullable
    public static Double readSwivelTargetAngle(@Nullable BlockEntity be) {
        SwivelCaps c = swivel();
        if (be == null || c == null || c.swivelClass == null) return null;
        if (!c.swivelClass.isInstance(be)) return null;
        // Reads go through the getter, while writes go to the field directly. A non-numeric result
        // gives null.
        Object v = ReflectionAccessors.invoke(c.getTargetAngle, be);
        return asDouble(v);
    }

    /**
     * Returns true if the swivel-bearing BE reports itself as assembled.
     */
    public static boolean isSwivelAssembled(@Nullable BlockEntity be) {
        SwivelCaps c = swivel();
        if (be == null || c == null || c.swivelClass == null) return false;
        if (!c.swivelClass.isInstance(be)) return false;
        Object v = ReflectionAccessors.invoke(c.isAssembled, be);
        // Only a Boolean true counts as assembled; null or any other type is false.
        return v instanceof Boolean b && b;
    }

    /**
     * Current kinetic speed of the bearing, i.e. the BE's {@code getSpeed()}. Null when it isn't a
     * swivel bearing or the speed can't be read.
     */
    @Nullable
    public static Double swivelKineticSpeed(@Nullable BlockEntity be) {
        if (be == null) return null;
        SwivelCaps c = swivel();
        if (c == null || c.swivelClass == null || !c.swivelClass.isInstance(be)) return null;
        // getSpeed is looked up on the runtime class on every call rather than held in SwivelCaps.
        Method getSpeed = ReflectionAccessors.method(be.getClass(), "getSpeed");
        Object v = ReflectionAccessors.invoke(getSpeed, be);
        return asDouble(v);
    }

    /**
     * Writes the swivel bearing's {@code targetAngleDegrees} field directly, then calls
     * {@code updateServoCoefficients}. Returns true on success.
     */
    public static boolean writeSwivelTargetAngle(@Nullable BlockEntity be, double degrees) {
        SwivelCaps c = swivel();
        if (be == null || c == null || c.swivelClass == null || c.targetAngle == null) return false;
        if (!c.swivelClass.isInstance(be)) return false;
        // Non-finite angles are refused before the field is touched.
        if (!Double.isFinite(degrees)) return false;
        try {
            // setDouble succeeds only on a field that can take a double without narrowing, such as
            // a primitive double. A float or int field throws IllegalArgumentException, which is
            // reported as false.
            c.targetAngle.setDouble(be, degrees);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            return false;
        }
        // Runs after the field write so the bearing recomputes from the new target.
        ReflectionAccessors.invoke(c.updateServo, be);
        return true;
    }

    // ------------------------------------------------------------------
    //  Generic propeller BE wrap (Sable's BlockEntityPropeller).
    // ------------------------------------------------------------------

    private static final AtomicBoolean ANY_PROP_WARNED = new AtomicBoolean(false);

    /**
     * All handles belong to the interface type, so they can be invoked on any block entity that
     * implements it.
     */
    private static final class AnyPropCaps {
        @Nullable final Class<?> propellerInterface;
        @Nullable final Method getBlockDirection;
        @Nullable final Method getThrust;
        @Nullable final Method getAirflow;
        @Nullable final Method isActive;

        AnyPropCaps(Class<?> pi, Method gbd, Method gt, Method ga, Method ia) {
            this.propellerInterface = pi;
            this.getBlockDirection = gbd;
            this.getThrust = gt;
            this.getAirflow = ga;
            this.isActive = ia;
        }
    }

    /**
     * Kept once built, including when the interface is missing.
     */
    @Nullable private static volatile AnyPropCaps ANY_PROP;

    @Nullable
    private static AnyPropCaps anyProp() {
        AnyPropCaps c = ANY_PROP;
        if (c != null) return c;
        try {
            String pifName = "dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller";
            Class<?> pif = ReflectionAccessors.findClass(pifName);
            Method gbd = pif != null ? ReflectionAccessors.method(pif, "getBlockDirection") : null;
            Method gt = pif != null ? ReflectionAccessors.method(pif, "getThrust") : null;
            Method ga = pif != null ? ReflectionAccessors.method(pif, "getAirflow") : null;
            Method ia = pif != null ? ReflectionAccessors.method(pif, "isActive") : null;
            AnyPropCaps fresh = new AnyPropCaps(pif, gbd, gt, ga, ia);
            ANY_PROP = fresh;
            DebugLogging.fccDebug("[FCC/Bridge] generic propeller interface={} direction={}", pif != null, fresh.getBlockDirection != null);
            return fresh;
        } catch (LinkageError | RuntimeException e) {
            if (ANY_PROP_WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[FCC/Bridge] generic propeller bootstrap failed: {}", e.toString());
            }
            return null;
        }
    }

    /**
     * True if {@code be} implements Sable's {@code BlockEntityPropeller} interface.
     * Falls back to an Aeronautics path-based match if the interface itself is missing.
     */
    public static boolean matchesAnyPropeller(@Nullable BlockEntity be) {
        if (be == null) return false;
        AnyPropCaps c = anyProp();
        // Uses an interface test when the interface is known. Otherwise any block entity type in
        // namespace aeronautics whose path contains propeller matches, so both propeller_bearing
        // and gyroscopic_propeller_bearing would.
        if (c != null && c.propellerInterface != null) return c.propellerInterface.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("aeronautics")
                && key.getPath().contains("propeller");
    }

    /**
     * Returns the propeller's {@code getBlockDirection()}, or null if unavailable.
     */
    @Nullable
    public static Direction propellerBlockDirection(@Nullable BlockEntity be) {
        AnyPropCaps c = anyProp();
        if (be == null || c == null || c.propellerInterface == null) return null;
        if (!c.propellerInterface.isInstance(be)) return null;
        // A non-Direction result gives null.
        Object v = ReflectionAccessors.invoke(c.getBlockDirection, be);
        return v instanceof Direction d ? d : null;
    }

    /**
     * Thrust from a Sable propeller BE, or null if unavailable.
     */
    @Nullable
    public static Double propellerThrust(@Nullable BlockEntity be) {
        AnyPropCaps c = anyProp();
        if (be == null || c == null || c.propellerInterface == null) return null;
        if (!c.propellerInterface.isInstance(be)) return null;
        // Any Number is widened to double; other results give null.
        return asDouble(ReflectionAccessors.invoke(c.getThrust, be));
    }

    // ------------------------------------------------------------------
    //  Utility helpers shared by capability caches.
    // ------------------------------------------------------------------

    public static boolean matchesOpticalSensor(BlockEntity be) {
        // Same class-then-registry test as the other sensor matchers, with path optical_sensor in
        // the fallback.
        SensorCaps c = sensors();
        if (c != null && c.opticalClass != null) return c.opticalClass.isInstance(be);
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getNamespace().equals("simulated") && key.getPath().equals("optical_sensor");
    }

    /**
     * Widens any Number, such as an Integer, Float or Long, to double. Null or any other type
     * gives null, which callers turn into NaN, 0 or a missing reading.
     */
    @Nullable private static Double asDouble(@Nullable Object o) {
        return (o instanceof Number n) ? n.doubleValue() : null;
    }

    /**
     * Returns every {@link BlockPos} within {@code radius} chunks of {@code centre} whose
     * {@link BlockEntity} {@code isInstance(bec)}. Returns an empty list on failure.
     */
    public static List<BlockPos> findBlocksOfType(@Nullable Level level,
                                                  @Nullable BlockPos centre,
                                                  @Nullable Class<?> bec,
                                                  int radius) {
        // Missing arguments give an empty list without any scanning.
        if (level == null || centre == null || bec == null) return List.of();
        // A negative radius is clamped to 0, which scans only the centre's own chunk.
        if (radius < 0) radius = 0;
        List<BlockPos> out = new ArrayList<>();
        try {
            // Shifting right by 4 turns block coordinates into chunk coordinates with floor
            // semantics, so x = -5 lies in chunk -1 and x = 17 in chunk 1. The scan covers a
            // square of (2 * radius + 1)^2 chunks, so radius 1 visits 9.
            int minCx = (centre.getX() >> 4) - radius;
            int maxCx = (centre.getX() >> 4) + radius;
            int minCz = (centre.getZ() >> 4) - radius;
            int maxCz = (centre.getZ() >> 4) + radius;
            for (int cz = minCz; cz <= maxCz; cz++) for (int cx = minCx; cx <= maxCx; cx++) {
                // The false argument asks only for chunks that are already loaded, so unloaded
                // chunks are skipped rather than loaded or generated.
                LevelChunk ch = level.getChunkSource().getChunk(cx, cz, false);
                if (ch == null) continue;
                for (BlockPos pos : ch.getBlockEntitiesPos()) {
                    BlockEntity t = ch.getBlockEntity(pos);
                    if (t == null) continue;
                    // immutable() stores a fixed copy, so the result cannot change if the iterated
                    // position is mutable.
                    if (bec.isInstance(t)) out.add(pos.immutable());
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Any failure discards partial results and returns an empty list.
            DebugLogging.fccDebug("[FCC/Bridge] findBlocksOfType failed", e);
            return List.of();
        }
        return out;
    }

    /**
     * Returns the {@link BlockEntity} occupying {@code pos} in a loaded chunk of the given level, or null.
     */
    @Nullable
    public static BlockEntity getBlockEntityOnContraption(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null) return null;
        try {
            // Same chunk arithmetic as findBlocksOfType. Only an already loaded chunk is
            // consulted, and an unloaded one gives null.
            LevelChunk ch = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
            if (ch == null) return null;
            return ch.getBlockEntity(pos);
        } catch (RuntimeException | LinkageError e) {
            DebugLogging.fccDebug("[FCC/Bridge] getBlockEntityOnContraption({}) failed: {}", pos, e.toString());
            return null;
        }
    }
}
