/*
 * Reads and drives addon block entities, balloons, propellers and physics sub-levels by
 * reflection, and turns every result into plain numbers, vectors, arrays or Levitation.Cluster
 * records. Most readers go through the private call helper, which invokes a no-argument method by
 * name. They then pass the result to number, which replaces anything that is not a finite Number
 * with a caller-chosen fallback of 0.0, 1.0 or NaN. The air-pressure and Physics Staff lookups
 * resolve their members once and keep them in volatile statics, with a separate flag so a missing
 * member is never searched for again. Every failure goes through warnOnce, whose key set is shared
 * by all methods, so one key silences all later warnings filed under it.
 */
package com.alsator.vccmk4.air;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.ReflectionAccessors;
import com.alsator.flight.bridge.SableWake;
import com.alsator.vccmk4.air.core.Levitation;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reflective access into Create: Aeronautics, Sable and Simulated for the Mk IV aerial system.
 * Only this class knows which addon classes, methods and fields exist by name. Classes are looked
 * up by name at call time; an absent member logs one warning (via {@link #warnOnce}) and reads as
 * zero, {@code NaN} or {@code null} rather than throwing.
 */
final class AerialReflect {

    /**
     * These are binary class names resolved with ReflectionAccessors.findClass, so is, isBurner,
     * isVent and setSignal depend on them matching the runtime class names exactly.
     */
    static final String BURNER = "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity";
    static final String VENT = "dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity";
    static final String PROPELLER = "dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller";
    static final String PHYSICS_DATA = "dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData";

    /** One line per distinct missing read, then silence — a rig reading nothing is never invisible. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private AerialReflect() {
    }

    /** True if {@code candidate} is an instance of the block entity named {@code binaryName}. */
    static boolean is(String binaryName, @Nullable Object candidate) {
        // Returning false for null lets callers pass a possibly absent block entity without their
        // own check.
        if (candidate == null) {
            return false;
        }
        // A class that cannot be found reads as "not that kind", so isBurner and isVent both
        // answer false when the addon is absent.
        Class<?> type = ReflectionAccessors.findClass(binaryName);
        return type != null && type.isInstance(candidate);
    }

    static boolean isBurner(@Nullable BlockEntity be) {
        return is(BURNER, be);
    }

    static boolean isVent(@Nullable BlockEntity be) {
        return is(VENT, be);
    }

    /** The block entity's balloon from {@code getBalloon()}, or {@code null}. */
    @Nullable
    static Object balloonOf(BlockEntity burner) {
        // Goes through call, so a missing getBalloon() is logged once under the key "getBalloon"
        // and yields null.
        return call(burner, "getBalloon");
    }

    // ---- dial & live output --------------------------------------------------

    /**
     * The operator's dial: the burner's hot-air amount, or the vent's steam amount scaled by its
     * {@code efficiency} field clamped to [0, 1].
     */
    static double fullOutput(BlockEntity be) {
        // The vent test picks both the behaviour field and whether efficiency scaling applies;
        // anything that is not a vent, even a non-burner, takes the burner path.
        boolean vent = isVent(be);
        Object dial = ReflectionAccessors.read(
                ReflectionAccessors.field(be.getClass(), vent ? "steamAmountBehaviour" : "hotAirAmountBehaviour"), be);
        // A missing field or a value of another type makes the dial read 0.0, so the rig treats it
        // as off.
        if (!(dial instanceof ScrollValueBehaviour scroll)) {
            warnOnce("dial", "no amount behaviour on " + be.getClass().getName());
            return 0.0;
        }
        double maximum = scroll.getValue();
        if (!vent) {
            return maximum;
        }
        Object efficiency = ReflectionAccessors.read(ReflectionAccessors.field(be.getClass(), "efficiency"), be);
        // Example: a steam dial of 8 with efficiency 0.75 gives 6.0, efficiency 1.4 clamps to 1
        // and gives 8.0, and a negative efficiency gives 0.0. A missing or non-numeric efficiency
        // also gives 0.0, not the unscaled dial.
        return efficiency instanceof Number n ? maximum * Math.max(0.0, Math.min(1.0, n.doubleValue())) : 0.0;
    }

    /** The live gas output — Aeronautics {@code getGasOutput()}. */
    static double gasOutput(BlockEntity burner) {
        // The 0.0 fallback also covers NaN or infinite results, so a non-finite gas output reads
        // as no output.
        return number(call(burner, "getGasOutput"), 0.0);
    }

    /** Redstone command — burner {@code getSignalStrength()}, vent {@code signalStrength} field. */
    static int signal(BlockEntity be) {
        if (isVent(be)) {
            Object field = ReflectionAccessors.read(ReflectionAccessors.field(be.getClass(), "signalStrength"), be);
            return field instanceof Number n ? n.intValue() : 0;
        }
        // The cast truncates toward zero, so 7.9 becomes 7; a missing method or non-finite result
        // becomes 0.
        return (int) number(call(be, "getSignalStrength"), 0.0);
    }

    static void setSignal(BlockEntity be, int value) {
        boolean vent = isVent(be);
        // The setter is looked up on the named addon class rather than be.getClass(), so when that
        // class is absent the call only warns. Each branch uses its own warning key, so a missing
        // vent setter does not hide a missing burner setter.
        Class<?> type = ReflectionAccessors.findClass(vent ? VENT : BURNER);
        Method setter = type == null ? null
                : ReflectionAccessors.method(type, vent ? "updateSignal" : "setSignalStrength", int.class);
        if (setter == null) {
            warnOnce(vent ? "ventSignal" : "burnerSignal", "no signal setter on " + be.getClass().getName());
            return;
        }
        // On a vent this is updateSignal(int); the burner's no-argument updateSignal() is a
        // different method, used only by handBack.
        ReflectionAccessors.invoke(setter, be, value);
    }

    /** Hands redstone control back: the vent is restored from {@code rawSignalStrength}, the burner recomputes via {@code updateSignal()}. */
    static void handBack(BlockEntity be) {
        if (isVent(be)) {
            // The backup value is written through setSignal, so a vent restore also needs
            // updateSignal(int); a missing or non-numeric backup writes 0.
            Object backup = ReflectionAccessors.read(ReflectionAccessors.field(be.getClass(), "rawSignalStrength"), be);
            setSignal(be, backup instanceof Number n ? n.intValue() : 0);
            return;
        }
        // Unlike setSignal, this looks on the block entity's runtime class and takes no argument.
        Method recompute = ReflectionAccessors.method(be.getClass(), "updateSignal");
        if (recompute == null) {
            warnOnce("burnerHandBack", "no updateSignal() on " + be.getClass().getName());
            return;
        }
        ReflectionAccessors.invoke(recompute, be);
    }

    // ---- balloon aggregates --------------------------------------------------

    static int capacity(Object controller) { return (int) number(call(controller, "getCapacity"), 0.0); }
    static double filled(Object controller) { return number(call(controller, "getTotalFilledVolume"), 0.0); }
    static double target(Object controller) { return number(call(controller, "getTotalTargetVolume"), 0.0); }

    /**
     * lift and volumeChange fall back to NaN instead of 0.0, so callers can tell an unreadable
     * value from a real zero.
     */
    static double lift(Object controller) { return number(call(controller, "getTotalLift"), Double.NaN); }

    static double volumeChange(Object controller) {
        return number(call(controller, "getTotalVolumeChange"), Double.NaN);
    }

    /**
     * The balloon's world centre: {@code averagePosition} plus {@code physicsOrigin}. Both are
     * required; {@code null} if either is unreadable.
     */
    @Nullable
    static Vector3d centre(Object controller) {
        Object relative = ReflectionAccessors.read(ReflectionAccessors.field(controller.getClass(), "averagePosition"), controller);
        Object origin = ReflectionAccessors.read(ReflectionAccessors.field(controller.getClass(), "physicsOrigin"), controller);
        if (relative instanceof Vector3dc r && origin instanceof Vector3dc o) {
            // The copy keeps averagePosition unchanged; e.g. averagePosition (1, 2, 3) plus
            // physicsOrigin (100, 64, -20) gives (101, 66, -17).
            return new Vector3d(r).add(o);
        }
        // One key covers both fields, so whichever goes missing first is the only one reported.
        warnOnce("balloonCentre", "averagePosition or physicsOrigin unreadable on " + controller.getClass().getName());
        return null;
    }

    // ---- propeller -----------------------------------------------------------

    static boolean isPropeller(@Nullable BlockEntity be) {
        return is(PROPELLER, be);
    }

    /** {@code BlockEntityPropeller.getThrust()}. */
    static double staticThrust(BlockEntity propeller) {
        // Thrust and airflow fall back to NaN, like lift, rather than to zero.
        return number(call(propeller, "getThrust"), Double.NaN);
    }

    /** {@code BlockEntityPropeller.getAirflow()}. */
    static double airflow(BlockEntity propeller) {
        return number(call(propeller, "getAirflow"), Double.NaN);
    }

    // ---- sub-level / physics -------------------------------------------------

    private static volatile Method airPressure;
    /**
     * Set on the first failed lookup and never cleared, so after one miss every call returns NaN
     * without searching again.
     */
    private static volatile boolean airPressureMissing;

    /**
     * The air pressure at a world point, from {@code DimensionPhysicsData.getAirPressure(...)}.
     * The method is resolved once and cached.
     */
    static double airPressure(Level level, Vector3d worldPos) {
        // Reading the volatile once into a local means the rest of the call uses one method even
        // if another thread stores one meanwhile.
        Method method = airPressure;
        if (method == null) {
            if (airPressureMissing) {
                return Double.NaN;
            }
            Class<?> data = ReflectionAccessors.findClass(PHYSICS_DATA);
            // The method is found by name and by accepting a Level and a Vector3d, matching the
            // arguments passed below.
            method = data == null ? null : ReflectionAccessors.findMethodAccepting(data, "getAirPressure", Level.class, Vector3d.class);
            if (method == null) {
                airPressureMissing = true;
                warnOnce("airPressure", "DimensionPhysicsData.getAirPressure(Level, Vector3dc) not found");
                return Double.NaN;
            }
            airPressure = method;
        }
        // A null receiver invokes it as a static method; a non-numeric or non-finite result
        // becomes NaN.
        return number(ReflectionAccessors.invoke(method, null, level, worldPos), Double.NaN);
    }

    static void wake(Level level, @Nullable Object subLevel) {
        SableWake.wake(level, subLevel);
    }

    /**
     * The nested session class is reached by appending "$DragSession", the binary-name form for a
     * nested class.
     */
    static final String STAFF_HANDLER = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler";

    /**
     * The cached array holds, in order, get, the optional isLocked, draggingSessions and
     * DragSession.subLevel. The code below casts by position, so this order must stay fixed.
     */
    private static volatile Object[] staffPath;
    private static volatile boolean staffMissing;

    /**
     * Lock takes priority: a sub-level that is both locked and dragged reports STAFF_LOCKED,
     * because the lock check runs first.
     */
    static final int STAFF_NONE = 0, STAFF_DRAGGED = 1, STAFF_LOCKED = 2;

    /** Whether the Physics Staff holds the sub-level: {@link #STAFF_LOCKED}, {@link #STAFF_DRAGGED} or {@link #STAFF_NONE}. */
    static int staff(ServerLevel level, @Nullable Object subLevel) {
        // A null sub-level or an earlier failed resolution answers without any reflection.
        if (subLevel == null || staffMissing) {
            return STAFF_NONE;
        }
        Object[] path = staffPath;
        if (path == null) {
            Class<?> type = ReflectionAccessors.findClass(STAFF_HANDLER);
            Class<?> session = ReflectionAccessors.findClass(STAFF_HANDLER + "$DragSession");
            Method get = type == null ? null : ReflectionAccessors.findMethodAccepting(type, "get", ServerLevel.class);
            // Matched by name and parameter count rather than an exact signature.
            Method isLocked = null;
            try {
                if (type != null) {
                    for (Method m : type.getMethods()) {
                        // getMethods includes inherited public methods in no guaranteed order; the
                        // first one named isLocked with one parameter is used.
                        if (m.getName().equals("isLocked") && m.getParameterCount() == 1) {
                            isLocked = m;
                            break;
                        }
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
                // A failure here leaves isLocked null, which only disables lock detection;
                // dragging is still checked.
                warnOnce("staff", ignored.toString());
            }
            Field sessions = null;
            Field subField = null;
            try {
                sessions = type == null ? null : ReflectionAccessors.field(type, "draggingSessions");
                subField = session == null ? null : ReflectionAccessors.field(session, "subLevel");
            } catch (RuntimeException ignored) {
                // A failed field lookup leaves the field null, which the check below treats as a
                // missing required member.
                warnOnce("staff", ignored.toString());
            }
            // isLocked is optional; the rest is required.
            if (get == null || sessions == null || subField == null) {
                // With this flag set, staff returns STAFF_NONE for the rest of the run.
                staffMissing = true;
                warnOnce("staff", "PhysicsStaffServerHandler.get, draggingSessions or DragSession.subLevel not found");
                return STAFF_NONE;
            }
            // The chained assignment fills the cache and the local in one step.
            path = staffPath = new Object[]{ get, isLocked, sessions, subField };
        }
        try {
            // get is invoked statically for this level; a null handler means no staff state exists
            // there.
            Object handler = ((Method) path[0]).invoke(null, level);
            if (handler == null) {
                return STAFF_NONE;
            }
            Method isLocked = (Method) path[1];
            // The isInstance check skips the lock query for an incompatible sub-level type instead
            // of letting invoke throw, and only Boolean.TRUE counts as locked.
            if (isLocked != null && isLocked.getParameterTypes()[0].isInstance(subLevel)
                    && Boolean.TRUE.equals(isLocked.invoke(handler, subLevel))) {
                return STAFF_LOCKED;
            }
            // Sessions are matched by identity (==) against the given sub-level object, not by
            // equals.
            Object sessions = ((Field) path[2]).get(handler);
            if (sessions instanceof Map<?, ?> map) {
                Field subLevelField = (Field) path[3];
                for (Object session : map.values()) {
                    if (session != null && subLevelField.get(session) == subLevel) {
                        return STAFF_DRAGGED;
                    }
                }
            }
            return STAFF_NONE;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure during the call reports STAFF_NONE; since all staff problems share the
            // key "staff", only the first ever appears in the log.
            warnOnce("staff", e.toString());
            return STAFF_NONE;
        }
    }

    /** The live world AABB, or {@code null} when the runtime hands back nothing we understand. */
    @Nullable
    static double[] worldBounds(@Nullable Object subLevel) {
        // A null sub-level makes call return null, so the result is null; the array order is minX,
        // minY, minZ, maxX, maxY, maxZ.
        Object value = call(subLevel, "boundingBox");
        if (value instanceof BoundingBox3dc b) {
            return new double[] { b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() };
        }
        return null;
    }

    @Nullable
    static int[] plotBounds(@Nullable Object subLevel) {
        // A missing plot passes null into the next call, which returns null without a second
        // warning.
        Object plot = call(subLevel, "getPlot");
        Object plotBox = call(plot, "getBoundingBox");
        // Same six-value order as worldBounds, but in integer block coordinates.
        if (plotBox instanceof BoundingBox3ic p) {
            return new int[] { p.minX(), p.minY(), p.minZ(), p.maxX(), p.maxY(), p.maxZ() };
        }
        return null;
    }

    // ---- floating-block controller (per-material data) -----------------------

    /**
     * The sub-level's floating clusters, read from the {@code FloatingBlockController}'s
     * {@code containers} list (falling back to its {@code sublevelContainer} field) and each
     * container's {@code clusters} list.
     */
    static List<Levitation.Cluster> floating(@Nullable Object controller) {
        if (controller == null) {
            // Every early exit returns an immutable empty list, so callers must not add to the
            // result.
            return List.of();
        }
        Object sub = call(controller, "getFloatingBlockController");
        if (sub == null) {
            return List.of();
        }
        try {
            List<Object> containers = new ArrayList<>();
            // Entries are copied into a fresh list so the legacy fallback can be added without
            // touching the controller's own list.
            Object collection = ReflectionAccessors.read(ReflectionAccessors.field(sub.getClass(), "containers"), sub);
            if (collection instanceof List<?> list) {
                containers.addAll(list);
            }
            // sublevelContainer is used only when containers is absent, not a List, or empty.
            if (containers.isEmpty()) {
                Object legacy = ReflectionAccessors.read(ReflectionAccessors.field(sub.getClass(), "sublevelContainer"), sub);
                if (legacy != null) {
                    containers.add(legacy);
                }
            }
            List<Levitation.Cluster> clusters = new ArrayList<>();
            for (Object container : containers) {
                if (container == null) {
                    continue;
                }
                Object clusterList = ReflectionAccessors.read(ReflectionAccessors.field(container.getClass(), "clusters"), container);
                if (!(clusterList instanceof List<?> entries)) {
                    continue;
                }
                // Iterating a copy gives a snapshot of the clusters list; entries lacking material
                // or block data are skipped.
                for (Object entry : new ArrayList<>(entries)) {
                    Object material = call(entry, "getMaterial");
                    Object blockData = call(entry, "getBlockData");
                    if (material == null || blockData == null) {
                        continue;
                    }
                    // totalScale defaults to 0.0, while the pressure scale below defaults to 1.0
                    // rather than 0.0.
                    double totalScale = number(ReflectionAccessors.read(ReflectionAccessors.field(blockData.getClass(), "totalScale"), blockData), 0.0);
                    clusters.add(new Levitation.Cluster(
                            number(call(material, "liftStrength"), 0.0),
                            totalScale,
                            number(call(blockData, "getPressureScale"), 1.0),
                            Boolean.TRUE.equals(call(material, "preventSelfLift")),
                            Boolean.TRUE.equals(call(material, "scaleWithPressure")),
                            Boolean.TRUE.equals(call(material, "scaleWithGravity")),
                            number(call(material, "slowVerticalFriction"), 0.0),
                            number(call(material, "fastVerticalFriction"), 0.0),
                            number(call(material, "transitionSpeed"), 0.0)));
                }
            }
            return clusters;
        } catch (RuntimeException | LinkageError e) {
            // A failure part-way through drops clusters already gathered and returns an empty
            // list.
            warnOnce("floating", e.toString());
            return List.of();
        }
    }

    // ---- shared plumbing -----------------------------------------------------

    @Nullable
    private static Object call(@Nullable Object target, String name) {
        // Returning null for a null target lets callers chain lookups, as plotBounds does.
        if (target == null) {
            return null;
        }
        Method method = ReflectionAccessors.method(target.getClass(), name);
        if (method == null) {
            // The warning key is the method name alone, so a missing getCapacity, for example, is
            // reported once no matter which class lacked it.
            warnOnce(name, "no " + name + "() on " + target.getClass().getName());
            return null;
        }
        return ReflectionAccessors.invoke(method, target);
    }

    private static double number(@Nullable Object value, double fallback) {
        // Example: an Integer 5 gives 5.0, while Double.NaN, an infinity, a Boolean or null all
        // give the fallback.
        return value instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : fallback;
    }

    static void warnOnce(String key, String detail) {
        // The concurrent set's add returns true only for the first insertion of a key, so even
        // racing threads log each key once.
        if (WARNED.add(key)) {
            CreateStats.LOGGER.warn("[VCC Mk IV Aerial] {} unavailable: {}", key, detail);
        }
    }
}
