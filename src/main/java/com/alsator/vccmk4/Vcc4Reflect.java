/*
 * Reaches into optional peer mods through reflection, so that VCC Mk IV can read and drive
 * swivels, ropes, springs, docking connectors, wheel mounts and thrusters without a compile-time
 * dependency on them. Each accessor resolves its class, field or method once and keeps it in a
 * static cache, then reads the member on every later call. Every failure is caught and turned into
 * a neutral result: null, NaN, false, or a documented default such as 1, 10 or 1000. Lookups that
 * fail log one warning per key through warnOnce. Callers can treat every method as non-throwing
 * for ordinary reflective failures and must check for the sentinel instead.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.bridge.SableWake;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Optional reflection into Simulated, Offroad, Sable and thruster peers for VCC Mk IV. Lookups are cached once; every
 * later call pays only for the member it needs.
 */
public final class Vcc4Reflect {

    // Peer class names read reflectively.
    static final String SWIVEL = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity";
    static final String SWIVEL_PLATE =
        "dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity";
    static final String WHEEL_MOUNT = "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity";
    static final String ROPE_HOLDER = "dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity";
    static final String SPRING = "dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity";
    static final String DOCKING_CONNECTOR =
        "dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity";
    private static final String PIPELINE = "dev.ryanhcode.sable.api.physics.PhysicsPipeline";
    private static final String SERVER_SUB_LEVEL = "dev.ryanhcode.sable.sublevel.ServerSubLevel";

    /** Name fragment of the method the brake mixin adds to the wheel mount. */
    private static final String BRAKE_HANDLER = "createStats$brakeSignal";
    /**
     * Class lookups keyed by binary name; an absent class is stored as Optional.empty, so a
     * missing mod costs one Class.forName attempt in total rather than one per call.
     */
    private static final Map<String, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();
    /**
     * Keys already logged by warnOnce, so each distinct failure is reported once for the life of
     * the JVM.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private Vcc4Reflect() {}

    @Nullable
    static Class<?> cls(String name) {
        // computeIfAbsent keeps one cached answer per name even under concurrent first calls;
        // LinkageError is caught as well, so a class that is present but fails to link counts as
        // absent.
        return CLASSES.computeIfAbsent(name, key -> {
            try { return Optional.of(Class.forName(key)); }
            catch (ClassNotFoundException | LinkageError err) { return Optional.empty(); }
        }).orElse(null);
    }

    /**
     * Null-safe type test: false for a null block entity or for a peer class that is not loaded,
     * so callers may pass any block entity straight from the level.
     */
    static boolean is(String name, @Nullable BlockEntity be) {
        Class<?> clazz = cls(name);
        return be != null && clazz != null && clazz.isInstance(be);
    }

    /**
     * Null means not checked yet; boxed so that the three states (unknown, true, false) fit in one
     * volatile read.
     */
    private static volatile Boolean brakeMixinApplied;

    /** False when the wheel-mount brake handler is absent, meaning the brake key cannot work. */
    static boolean brakeMixinApplied() {
        // Read once into a local so the check and the return see the same value; concurrent first
        // calls may both scan, but they compute the same answer.
        var applied = brakeMixinApplied;
        if (applied == null) {
            applied = false;
            var wheel = cls(WHEEL_MOUNT);
            // Searches by substring because the handler's final name may carry extra decoration,
            // so contains is used rather than equals; an absent wheel class leaves the answer
            // false.
            if (wheel != null) for (var m : wheel.getDeclaredMethods()) {
                if (m.getName().contains(BRAKE_HANDLER)) { applied = true; break; }
            }
            if (!applied) CreateStats.LOGGER.warn("[VCC Mk IV] brake mixin did not apply to {}; the brake key will not work", WHEEL_MOUNT);
            brakeMixinApplied = applied;
        }
        return applied;
    }

    private static volatile Field swivelTarget;
    private static volatile Method swivelSubLevelId;

    /**
     * Writes a swivel's target angle and wakes the bodies on both sides of it. False when the angle is unchanged or
     * the field can't be reached.
     */
    public static boolean setSwivelAngle(ServerLevel level, BlockEntity sky, double degrees) {
        // The cached field is published only after setAccessible succeeds, so any non-null value
        // read here is ready to use.
        var field = swivelTarget;
        if (field == null) {
            var clazz = cls(SWIVEL);
            if (clazz == null) return false;
            try {
                field = clazz.getDeclaredField("targetAngleDegrees");
                field.setAccessible(true);
                swivelTarget = field;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("swivelTarget", err);
                return false;
            }
        }
        try {
            // Writes below 1.0e-4 degrees of the current value are skipped, so a steady command
            // does not wake bodies every tick; for example, stored 30.00005 against requested 30.0
            // differs by 5e-5 and returns false.
            if (Math.abs(field.getDouble(sky) - degrees) < 1.0e-4) return false;
            field.setDouble(sky, degrees);
        } catch (ReflectiveOperationException | RuntimeException err) {
            warnOnce("swivelWrite", err);
            return false;
        }
        // Wakes the body the swivel block sits on first, then the body named by the swivel's
        // reported sub-level id, so both sides respond to the new target.
        wake(level, SableBridge.serverSubLevelOf(sky));
        var ropeId = swivelSubLevelId(sky);
        if (ropeId != null) wake(level, SableBridge.findSubLevelById(level, ropeId));
        return true;
    }

    /** The sub-level id a swivel reports, or null. */
    @Nullable
    static UUID swivelSubLevelId(BlockEntity plate) {
        var method = swivelSubLevelId;
        if (method == null) {
            var clazz = cls(SWIVEL);
            if (clazz == null) return null;
            try {
                method = clazz.getMethod("getSubLevelID");
                swivelSubLevelId = method;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("swivelSubLevelId", err);
                return null;
            }
        }
        // A lookup failure is logged, but a failing invoke or a non-UUID result quietly returns
        // null, because it may legitimately happen on every call.
        try { return method.invoke(plate) instanceof UUID id ? id : null; }
        catch (ReflectiveOperationException | RuntimeException err) { return null; }
    }

    private static volatile Method swivelPlatePos;

    /** The position of a swivel's plate, or null. */
    @Nullable
    static BlockPos swivelPlatePos(BlockEntity sky) {
        var method = swivelPlatePos;
        if (method == null) {
            var clazz = cls(SWIVEL);
            if (clazz == null) return null;
            try {
                method = clazz.getMethod("getPlatePos");
                swivelPlatePos = method;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("swivelPlatePos", err);
                return null;
            }
        }
        // The pattern match also filters out a null return, so callers only ever see a real
        // BlockPos or null.
        try { return method.invoke(sky) instanceof BlockPos pos ? pos : null; }
        catch (ReflectiveOperationException | RuntimeException err) { return null; }
    }

    private static volatile Field plateParent;
    private static volatile Field plateParentSubLevel;

    /** The parent swivel of a swivel plate, read from the plate's stored fields; null when either is unset. */
    @Nullable
    static Joint plateParent(BlockEntity plate) {
        var parentF = plateParent;
        var parentSubLevelF = plateParentSubLevel;
        // The two fields are resolved and cached as a pair; if either lookup fails neither is
        // stored, so later calls retry the whole pair.
        if (parentF == null || parentSubLevelF == null) {
            var clazz = cls(SWIVEL_PLATE);
            if (clazz == null) return null;
            try {
                parentF = clazz.getDeclaredField("parent");
                parentF.setAccessible(true);
                parentSubLevelF = clazz.getDeclaredField("parentSubLevelId");
                parentSubLevelF.setAccessible(true);
                plateParent = parentF;
                plateParentSubLevel = parentSubLevelF;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("plateParent", err);
                return null;
            }
        }
        try {
            var parent = parentF.get(plate);
            var sub = parentSubLevelF.get(plate);
            // Both stored values must be present with the expected types; a plate with only a
            // position or only an id yields null rather than a half-filled Joint.
            return parent instanceof BlockPos pos && sub instanceof UUID id ? new Joint(id, pos) : null;
        } catch (ReflectiveOperationException | RuntimeException err) {
            return null;
        }
    }

    /** Parent body id and anchor position of a swivel plate. */
    record Joint(UUID body, BlockPos anchor) {}

    /**
     * Passes the sub-level through unchanged; null sub-levels from the lookups above go straight
     * to SableWake.
     */
    static void wake(ServerLevel level, @Nullable Object subLevel) { SableWake.wake(level, subLevel); }

    private static volatile Method vehicleSubLevel;
    private static volatile Object sableHelper;
    /**
     * Once set, seatCraftId returns null immediately for the rest of the run, so a missing Sable
     * API is not probed on every rider tick.
     */
    private static volatile boolean vehicleSubLevelMissing;

    /**
     * The id of the sub-level a passenger's vehicle sits on, resolved through Sable's {@code getVehicleSubLevel};
     * null when not riding or when the lookup is unavailable.
     */
    @Nullable
    public static UUID seatCraftId(Entity rider) {
        // Riders without a vehicle return before any reflection, so the lookup cost is paid only
        // by seated entities.
        if (rider == null || rider.getVehicle() == null || vehicleSubLevelMissing) return null;
        var method = vehicleSubLevel;
        var helper = sableHelper;
        if (method == null || helper == null) {
            try {
                // HELPER is a static field, hence get(null); a null helper returns without setting
                // the missing flag, so a later call tries again.
                helper = Class.forName("dev.ryanhcode.sable.Sable").getField("HELPER").get(null);
                if (helper == null) return null;
                for (var candidate : helper.getClass().getMethods()) {
                    // Matches by name, one parameter and a parameter type that Entity is
                    // assignable to, so an overload declared on Entity or on any of its supertypes
                    // is accepted.
                    if (candidate.getName().equals("getVehicleSubLevel") && candidate.getParameterCount() == 1
                        && candidate.getParameterTypes()[0].isAssignableFrom(Entity.class)) {
                        method = candidate;
                        break;
                    }
                }
                if (method == null) {
                    vehicleSubLevelMissing = true;
                    warnOnce("seatCraft", new NoSuchMethodException("getVehicleSubLevel(Entity)"));
                    return null;
                }
                // Helper and method are stored only after both are known, so a later call never
                // sees one without the other.
                sableHelper = helper;
                vehicleSubLevel = method;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
                vehicleSubLevelMissing = true;
                warnOnce("seatCraft", err);
                return null;
            }
        }
        try {
            var floor = method.invoke(helper, rider);
            // The returned sub-level object is turned into its UUID by SableBridge; a null floor
            // means the vehicle is not on any sub-level.
            return floor == null ? null : SableBridge.subLevelId(floor);
        } catch (ReflectiveOperationException | RuntimeException err) {
            return null;
        }
    }

    private static volatile Method neighbours;

    /** Create's private neighbour list for a kinetic block, or the six adjacent positions when it can't be read. */
    static List<BlockPos> potentialNeighbours(KineticBlockEntity ours) {
        var method = neighbours;
        if (method == null) {
            try {
                // The neighbour method is private and static in RotationPropagator, hence
                // getDeclaredMethod, setAccessible and invoke with a null receiver.
                method = RotationPropagator.class.getDeclaredMethod("getPotentialNeighbourLocations", KineticBlockEntity.class);
                method.setAccessible(true);
                neighbours = method;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("neighbours", err);
                return fallbackNeighbours(ours);
            }
        }
        // The cast is unchecked; elements are assumed to be BlockPos. A non-List result falls back
        // to the six face neighbours without logging, while an exception is logged under its own
        // key.
        try { return method.invoke(null, ours) instanceof List<?> out ? (List<BlockPos>) out : fallbackNeighbours(ours); }
        catch (ReflectiveOperationException | RuntimeException err) { warnOnce("neighboursInvoke", err); return fallbackNeighbours(ours); }
    }

    private static List<BlockPos> fallbackNeighbours(KineticBlockEntity ours) {
        var p = ours.getBlockPos();
        // Only the six face-adjacent positions, so links that the private list would report beyond
        // them are not seen in this mode.
        return List.of(p.north(), p.south(), p.east(), p.west(), p.above(), p.below());
    }

    private static volatile Field governorLastInput;

    /** The governor's last known input facing, read from its private field; null when unavailable. */
    @Nullable
    static Direction governorLastInput(RpmGovernorBE governor) {
        var field = governorLastInput;
        if (field == null) {
            try {
                // The field is private to RpmGovernorBE, so it is read reflectively even though
                // the class is on the compile classpath.
                field = RpmGovernorBE.class.getDeclaredField("lastKnownInputFacing");
                field.setAccessible(true);
                governorLastInput = field;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("governorLastInput", err);
                return null;
            }
        }
        try { return field.get(governor) instanceof Direction facing ? facing : null; }
        catch (ReflectiveOperationException | RuntimeException err) { return null; }
    }

    /** One end of a rope: the body it sits on, if any, and its block. */
    record RopeEnd(@Nullable UUID body, BlockPos block) {}

    /**
     * nominal is the strand's extension plus one unit for every point beyond two, and current may
     * be NaN.
     */
    record Rope(Object strand, RopeEnd start, RopeEnd end, double nominal, double current) {
        /**
         * Returns the end not anchored at the given holder; if neither end is at that holder,
         * start is returned.
         */
        RopeEnd other(BlockPos holder) { return start.block().equals(holder) ? end : start; }
    }

    /**
     * A rope-strand holder's strand and both endpoints. Only {@code point}, {@code subLevelID} and
     * {@code blockAttachment} are read from each attachment, each by name. Null until the strand holds both ends.
     */
    @Nullable
    static Rope rope(@Nullable BlockEntity holder) {
        // Every step goes through call, so a missing method anywhere in the chain gives null and
        // the method returns null.
        if (!is(ROPE_HOLDER, holder)) return null;
        try {
            var behaviour = call(holder, "getBehavior");
            var strand = call(behaviour, "getAttachedStrand");
            if (strand == null) return null;
            RopeEnd start = null;
            RopeEnd end = null;
            if (call(strand, "getAttachments") instanceof Iterable<?> attachments) {
                // An attachment whose point prints as START becomes start; every other attachment,
                // including one with a null point, becomes end, and a later attachment overwrites
                // an earlier one on the same side.
                for (var attachment : attachments) {
                    var point = call(attachment, "point");
                    var body = call(attachment, "subLevelID");
                    // Attachments without a BlockPos are skipped entirely, so an attachment fixed
                    // in space but not to a block leaves its side empty and the rope is reported
                    // as null.
                    if (!(call(attachment, "blockAttachment") instanceof BlockPos block)) continue;
                    var end1 = new RopeEnd(body instanceof UUID id ? id : null, block);
                    if (point != null && "START".equals(point.toString())) { start = end1; } else { end = end1; }
                }
            }
            if (start == null || end == null) return null;
            // A missing extension defaults to 1.0 and a missing point list counts as 2 points; for
            // example, extension 5.0 with 4 points gives nominal 5.0 + 2 = 7.0.
            double nominal = call(strand, "getExtension") instanceof Number n ? n.doubleValue() : 1.0;
            int points = call(strand, "getPoints") instanceof List<?> pts ? pts.size() : 2;
            // NaN when the strand reports no current extension
            double current = call(strand, "getCurrentExtension") instanceof Number c ? c.doubleValue() : Double.NaN;
            return new Rope(strand, start, end, nominal + Math.max(0, points - 2), current);
        } catch (RuntimeException | LinkageError err) {
            warnOnce("rope", err);
            return null;
        }
    }

    /** Where a rope-strand holder's rope attaches, as Simulated's behaviour reports it; null when unavailable. */
    @Nullable
    static Vector3d ropeAttachPoint(@Nullable BlockEntity holder) {
        if (!is(ROPE_HOLDER, holder)) return null;
        try {
            var behaviour = call(holder, "getBehavior");
            // Converts Minecraft's immutable Vec3 into a new JOML Vector3d, so the caller owns a
            // mutable copy.
            return call(behaviour, "getAttachmentPoint") instanceof Vec3 p ? new Vector3d(p.x, p.y, p.z) : null;
        } catch (RuntimeException | LinkageError err) {
            warnOnce("ropeAttachPoint", err);
            return null;
        }
    }

    private static volatile Field springDesired;
    private static volatile Field springController;

    @Nullable
    static BlockEntity springPartner(@Nullable BlockEntity spring) {
        if (!is(SPRING, spring)) return null;
        try {
            // Returns the paired spring's block entity, or null when the spring is unpaired or the
            // result is not a BlockEntity.
            return call(spring, "getPairedSpring") instanceof BlockEntity paired ? paired : null;
        } catch (RuntimeException | LinkageError err) { warnOnce("springPartner", err); return null; }
    }

    @Nullable
    static Vector3d springCentre(@Nullable BlockEntity spring) {
        if (!is(SPRING, spring)) return null;
        try {
            // Copies into a new Vector3d, so callers may change the result without touching the
            // spring's own vector.
            return call(spring, "getCenter") instanceof Vector3dc c ? new Vector3d(c) : null;
        } catch (RuntimeException | LinkageError err) { warnOnce("springCentre", err); return null; }
    }

    static double springDesired(@Nullable BlockEntity spring) {
        // NaN marks not a spring or unreadable; callers must test with Double.isNaN or isFinite,
        // since NaN never compares equal.
        if (!is(SPRING, spring)) return Double.NaN;
        var f = springDesired;
        // The field is cached only when found; a missing field is looked up again on each call,
        // but warnOnce logs it only once.
        if (f == null) { f = field(SPRING, "desiredLength", "springDesired"); if (f == null) return Double.NaN; springDesired = f; }
        try { return f.getDouble(spring); } catch (ReflectiveOperationException | RuntimeException err) { return Double.NaN; }
    }

    /** Whether this spring end is the controller of its pair. */
    static boolean springController(@Nullable BlockEntity spring) {
        if (!is(SPRING, spring)) return false;
        var f = springController;
        // Same lazy caching as springDesired, with false as the fallback for a non-spring or
        // unreadable field.
        if (f == null) { f = field(SPRING, "isController", "springController"); if (f == null) return false; springController = f; }
        try { return f.getBoolean(spring); } catch (ReflectiveOperationException | RuntimeException err) { return false; }
    }

    /** The spring's size tier, 0.5 / 1 / 8, read off its {@code size} block property; 1 when there is none. */
    static double springSize(BlockState state) {
        for (var prop : state.getProperties()) {
            if ("size".equals(prop.getName())) {
                // Compares the property's value as lowercase text; large is tested first, so a
                // value containing both words maps to 8.0, and for example SMALL maps to 0.5.
                var name = String.valueOf(state.getValue(prop)).toLowerCase(Locale.ROOT);
                return name.contains("large") ? 8.0 : name.contains("small") ? 0.5 : 1.0;
            }
        }
        return 1.0;
    }

    private static volatile Field dockOther;
    private static volatile Field dockOtherSubLevel;

    /**
     * Either id field may be null when the connector has no partner; locked is false whenever it
     * cannot be read.
     */
    record Dock(@Nullable BlockPos other, @Nullable UUID otherBody, boolean locked) {}

    /** A docking connector's view of the other half: its position, its body and whether the pair is locked. */
    @Nullable
    static Dock dock(@Nullable BlockEntity dock) {
        if (!is(DOCKING_CONNECTOR, dock)) return null;
        var pos = dockOther;
        var sub = dockOtherSubLevel;
        // Both connector fields are resolved and cached together, so a half-resolved pair is never
        // stored.
        if (pos == null || sub == null) {
            pos = field(DOCKING_CONNECTOR, "otherConnectorPosition", "dockOther");
            sub = field(DOCKING_CONNECTOR, "otherConnectorSubLevelId", "dockOtherSubLevel");
            if (pos == null || sub == null) return null;
            dockOther = pos;
            dockOtherSubLevel = sub;
        }
        try {
            var other = pos.get(dock);
            var body = sub.get(dock);
            // A missing isLocked method or a non-Boolean result counts as unlocked.
            boolean locked = call(dock, "isLocked") instanceof Boolean b && b;
            return new Dock(other instanceof BlockPos p ? p : null, body instanceof UUID id ? id : null, locked);
        } catch (ReflectiveOperationException | RuntimeException err) { return null; }
    }

    /** The wheel's scroll-value strength setting, or 10 when unset or unavailable. */
    static double wheelStrength(@Nullable BlockEntity wheel) {
        // Not limited to wheel mounts: any SmartBlockEntity with a scroll-value behaviour reports
        // that setting, and values of 0 or below fall back to 10.
        if (wheel instanceof SmartBlockEntity smart) {
            try {
                var strength = BlockEntityBehaviour.get(smart, ScrollValueBehaviour.TYPE);
                if (strength == null || strength.getValue() <= 0) return 10.0;
                return strength.getValue();
            } catch (RuntimeException err) { warnOnce("wheelStrength", err); return 10.0; }
        }
        return 10.0;
    }

    private static volatile Field wheelFriction;

    /** The contact friction Offroad reports for a wheel mount, clamped to 0..1; 1 when unavailable. */
    static double wheelSurface(@Nullable BlockEntity wheel) {
        if (!is(WHEEL_MOUNT, wheel)) return 1.0;
        var field = wheelFriction;
        if (field == null) {
            field = field(WHEEL_MOUNT, "touchingFriction", "wheelSurface");
            if (field == null) return 1.0;
            wheelFriction = field;
        }
        try {
            double friction = field.getDouble(wheel);
            // Out-of-range values are clamped and non-finite ones become 1; for example, 1.3 reads
            // as 1.0, -0.2 as 0.0 and NaN as 1.0.
            return Double.isFinite(friction) ? Math.max(0.0, Math.min(1.0, friction)) : 1.0;
        } catch (ReflectiveOperationException | RuntimeException err) {
            return 1.0;
        }
    }

    static final String THRUSTER = "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity";
    static final String THRUSTER_SOLID = "dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity";
    static final String THRUSTER_VECTOR = "dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity";
    /**
     * Class.forName needs the dollar-separated binary name to load a nested enum.
     */
    private static final String THRUSTER_CONTROL_MODE = THRUSTER + "$ControlMode";

    /**
     * The cached enum constants and setters are filled together by thrusterModes, with
     * thrusterSetMode written last.
     */
    private static volatile Object thrusterPeripheral;
    private static volatile Object thrusterNormal;
    private static volatile Method thrusterSetMode;
    private static volatile Method thrusterSetDigital;
    private static volatile Method thrusterSetRedstone;
    private static volatile Method thrusterSetVector;

    /**
     * Each cache holds a no-argument method found by declared, searched up the thruster superclass
     * chain.
     */
    private static volatile Method thrusterClearShare;
    private static volatile Method thrusterIsWorking;
    private static volatile Method thrusterRawCap;
    private static volatile Method thrusterUnits;
    private static volatile Field thrusterWidth;

    /** Puts a thruster in PERIPHERAL mode and sets its digital throttle, clamped to 0..1. */
    static boolean thrusterCommand(@Nullable BlockEntity thruster, double throttle) {
        if (!is(THRUSTER, thruster)) return false;
        var setMode = thrusterSetMode;
        var setDigital = thrusterSetDigital;
        var peripheral = thrusterPeripheral;
        if (setMode == null || setDigital == null || peripheral == null) {
            // After a successful resolve, the cached statics are reread into locals, since
            // thrusterModes fills the statics and not these locals.
            if (!thrusterModes()) return false;
            setMode = thrusterSetMode; setDigital = thrusterSetDigital; peripheral = thrusterPeripheral;
        }
        try {
            // The mode is switched to PERIPHERAL before the throttle is written; a throttle of 1.7
            // is sent as 1.0f and -0.3 as 0.0f.
            setMode.invoke(thruster, peripheral);
            setDigital.invoke(thruster, (float) Math.max(0.0, Math.min(1.0, throttle)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException err) {
            warnOnce("thrusterCommand", err);
            return false;
        }
    }

    /** Hands a thruster back: digital input cleared, current redstone signal replayed, NORMAL mode. */
    static boolean thrusterHandBack(@Nullable BlockEntity thruster) {
        if (!is(THRUSTER, thruster)) return false;
        // Guards only on thrusterSetMode, which thrusterModes publishes after the other setters
        // and constants, so once it is non-null the members used below are set too.
        if (thrusterSetMode == null && !thrusterModes()) return false;
        try {
            // Clears the digital throttle, replays the strongest neighbour redstone signal, then
            // returns to NORMAL, so the thruster does not keep the last commanded throttle.
            thrusterSetDigital.invoke(thruster, 0.0f);
            if (thruster.getLevel() != null) thrusterSetRedstone.invoke(
                thruster, thruster.getLevel().getBestNeighborSignal(thruster.getBlockPos()));
            thrusterSetMode.invoke(thruster, thrusterNormal);
            return true;
        } catch (ReflectiveOperationException | RuntimeException err) {
            warnOnce("thrusterHandBack", err);
            return false;
        }
    }

    /**
     * Synchronized so only one thread resolves the members; the early return makes repeat calls
     * cheap once they are resolved.
     */
    private static synchronized boolean thrusterModes() {
        if (thrusterSetMode != null) return true;
        var thruster = cls(THRUSTER);
        var mode = cls(THRUSTER_CONTROL_MODE);
        if (thruster == null || mode == null) return false;
        try {
            // Raw Class casts let Enum.valueOf take a class known only at runtime; a missing
            // constant throws IllegalArgumentException, which is caught below.
            var peripheral = Enum.valueOf((Class) mode, "PERIPHERAL");
            var normal = Enum.valueOf((Class) mode, "NORMAL");
            var setMode = thruster.getMethod("setControlMode", mode);
            var setDigital = thruster.getMethod("setDigitalInput", float.class);
            var setRedstone = thruster.getMethod("setRedstoneInput", int.class);
            thrusterPeripheral = peripheral;
            thrusterNormal = normal;
            thrusterSetDigital = setDigital;
            thrusterSetRedstone = setRedstone;
            // Written last on purpose: readers treat a non-null thrusterSetMode as proof that
            // every other thruster mode member is already set.
            thrusterSetMode = setMode;
            return true;
        } catch (ReflectiveOperationException | RuntimeException err) {
            warnOnce("thrusterModes", err);
            return false;
        }
    }

    /** Current thrust as the thruster reports it; NaN when unavailable. */
    static double thrusterThrust(@Nullable BlockEntity thruster) {
        // Any thruster subtype that exposes the public getter works; a null or non-numeric result
        // gives NaN.
        return number(call(thruster, "getCurrentThrust"));
    }

    /** Thrust units per kN as the thruster reports them; 1000 when unavailable or not positive. */
    static double thrusterUnits(@Nullable BlockEntity thruster) {
        var field = thrusterUnits;
        if (field == null) {
            field = declared(THRUSTER, "getThrustUnitsPerKn", "thrusterUnits");
            if (field == null) return 1000.0;
            thrusterUnits = field;
        }
        // invoke returns null for a null or mismatched receiver, which becomes NaN and then the
        // default; a reported 0 or NaN also gives 1000.
        double truth = number(invoke(field, thruster));
        return Double.isFinite(truth) && truth > 0.0 ? truth : 1000.0;
    }

    @Nullable
    static Vector3d thrusterDirection(@Nullable BlockEntity thruster) {
        // Copied into a new Vector3d, so the thruster's own vector is never shared with the
        // caller.
        return call(thruster, "getThrustDirectionLocal") instanceof Vector3dc d ? new Vector3d(d) : null;
    }

    /** Effective throttle for ion thrusters, effective thrust percentage for the others. */
    static double thrusterLit(@Nullable BlockEntity thruster, boolean ion) {
        // Both getters go through the same NaN fallback, so callers cannot tell a missing getter
        // from a failed call.
        return number(call(thruster, ion ? "getEffectiveThrottle" : "getEffectiveThrustPercentage"));
    }

    /** The thruster's obstruction effect, clamped to 0..1; 1 when unavailable. */
    static double thrusterClear(@Nullable BlockEntity thruster) {
        var field = thrusterClearShare;
        if (field == null) {
            field = declared(THRUSTER, "calculateObstructionEffect", "thrusterClear");
            if (field == null) return 1.0;
            thrusterClearShare = field;
        }
        // Clamped like wheel friction: 1.4 becomes 1.0, a negative share becomes 0.0 and NaN
        // becomes 1.0.
        double share = number(invoke(field, thruster));
        return Double.isFinite(share) ? Math.max(0.0, Math.min(1.0, share)) : 1.0;
    }

    /**
     * Reports working unless the thruster says false, so an unreadable state never shuts a
     * thruster down.
     */
    static boolean thrusterWorking(@Nullable BlockEntity thruster) {
        var field = thrusterIsWorking;
        if (field == null) {
            field = declared(THRUSTER, "isWorking", "thrusterWorking");
            if (field == null) return true;
            thrusterIsWorking = field;
        }
        return !(invoke(field, thruster) instanceof Boolean working) || working;
    }

    /** The thruster's raw thrust cap; NaN when unavailable. */
    static double thrusterConfigForce(@Nullable BlockEntity thruster) {
        var field = thrusterRawCap;
        if (field == null) {
            field = declared(THRUSTER, "getRawThrustCap", "thrusterConfigForce");
            if (field == null) return Double.NaN;
            thrusterRawCap = field;
        }
        // Returns NaN for a missing method, a null thruster or a non-numeric result.
        return number(invoke(field, thruster));
    }

    /**
     * The width is raised to at least 1, so a stored 0 or negative value, or an unreadable field,
     * reads as 1.
     */
    static int thrusterWidth(@Nullable BlockEntity thruster) {
        var field = thrusterWidth;
        if (field == null) {
            field = field(THRUSTER, "width", "thrusterWidth");
            if (field == null) return 1;
            thrusterWidth = field;
        }
        try { return Math.max(1, field.getInt(thruster)); }
        catch (ReflectiveOperationException | RuntimeException err) { return 1; }
    }

    /**
     * These flags are true only when the call returns Boolean.TRUE; a missing method or a
     * non-thruster reads as false.
     */
    static boolean thrusterController(@Nullable BlockEntity thruster) { return call(thruster, "isController") instanceof Boolean b && b; }

    static boolean thrusterCreative(@Nullable BlockEntity thruster) { return call(thruster, "isCreative") instanceof Boolean b && b; }

    static boolean thrusterIon(@Nullable BlockEntity thruster) { return call(thruster, "isIon") instanceof Boolean b && b; }

    /**
     * Returns {stored, capacity} in mB, each 0 when unreadable; the cast to int truncates
     * fractional values toward zero.
     */
    static int[] thrusterFuel(@Nullable BlockEntity thruster) {
        int stored = (int) number(call(thruster, "getFuelAmountMb"), 0);
        int capacity = (int) number(call(thruster, "getFuelCapacityMb"), 0);
        return new int[] {stored, capacity};
    }

    /**
     * Returns {remaining, total} burn ticks, each 0 when unreadable.
     */
    static int[] thrusterBurn(@Nullable BlockEntity thruster) {
        int remaining = (int) number(call(thruster, "getDisplayBurnTimeRemaining"), 0);
        int total = (int) number(call(thruster, "getTotalBurnTicks"), 0);
        return new int[] {remaining, total};
    }

    static int thrusterEmptyBlocks(@Nullable BlockEntity thruster) {
        // Defaults to 10 when the value cannot be read.
        return (int) number(call(thruster, "getEmptyBlocks"), 10);
    }

    @Nullable
    static float[] thrusterNozzleTarget(@Nullable BlockEntity thruster) {
        // Returns {x, y}; null when the thruster is not a vector thruster or either value is
        // missing, since a missing value becomes NaN.
        if (!is(THRUSTER_VECTOR, thruster)) return null;
        double x = number(call(thruster, "getTargetVectorX"));
        double y = number(call(thruster, "getTargetVectorY"));
        if (!Double.isFinite(x) || !Double.isFinite(y)) return null;
        return new float[] {(float) x, (float) y};
    }

    @Nullable
    static float[] thrusterNozzleNow(@Nullable BlockEntity thruster) {
        // Same shape as thrusterNozzleTarget, but reads the current vector instead of the target.
        if (!is(THRUSTER_VECTOR, thruster)) return null;
        double x = number(call(thruster, "getCurrentVectorX"));
        double y = number(call(thruster, "getCurrentVectorY"));
        if (!Double.isFinite(x) || !Double.isFinite(y)) return null;
        return new float[] {(float) x, (float) y};
    }

    static boolean thrusterSetNozzle(@Nullable BlockEntity thruster, float pitch, float yaw) {
        if (!is(THRUSTER_VECTOR, thruster)) return false;
        var method = thrusterSetVector;
        if (method == null) {
            try {
                // pitch is passed as the first float and yaw as the second; is has already
                // confirmed the class is loaded, so cls returns non-null here.
                method = cls(THRUSTER_VECTOR).getMethod("setVectorCoordinates", float.class, float.class);
                method.trySetAccessible();
                thrusterSetVector = method;
            } catch (ReflectiveOperationException | RuntimeException err) {
                warnOnce("thrusterSetNozzle", err);
                return false;
            }
        }
        try {
            method.invoke(thruster, pitch, yaw);
            return true;
        } catch (ReflectiveOperationException | RuntimeException err) {
            warnOnce("thrusterSetNozzleInvoke", err);
            return false;
        }
    }

    @Nullable
    private static Method declared(String owner, String member, String key) {
        var clazz = cls(owner);
        if (clazz == null) return null;
        for (Class<?> candidate = clazz; candidate != null; candidate = candidate.getSuperclass()) {
            try {
                var method = candidate.getDeclaredMethod(member);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                continue;
            } catch (RuntimeException err) {
                warnOnce(key, err);
                return null;
            }
        }
        warnOnce(key, new NoSuchMethodException(owner + "." + member));
        return null;
    }

    @Nullable
    private static Object invoke(Method method, @Nullable Object on) {
        // A null receiver returns null without invoking; any failure inside invoke is also
        // returned as null.
        if (on == null) return null;
        try { return method.invoke(on); } catch (ReflectiveOperationException | RuntimeException err) { return null; }
    }

    /**
     * Non-numbers, including null, become NaN, so later isFinite checks catch every missing value.
     */
    private static double number(@Nullable Object boxed) {
        return boxed instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    private static double number(@Nullable Object boxed, double fallback) {
        return boxed instanceof Number n ? n.doubleValue() : fallback;
    }

    @Nullable
    private static Field field(String owner, String name, String key) {
        var clazz = cls(owner);
        if (clazz == null) return null;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                var field = c.getDeclaredField(name); field.setAccessible(true); return field;
            } catch (NoSuchFieldException ignored) {
                // try the superclass
            } catch (RuntimeException err) { warnOnce(key, err); return null; }
        }
        warnOnce(key, new NoSuchFieldException(owner + "." + name)); return null;
    }

    // Cache of public no-arg methods, keyed by runtime class name and method name.
    private static final java.util.Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    /** Cached no-arg public method call on a foreign object; null on any failure. */
    @Nullable
    private static Object call(@Nullable Object on, String methodName) {
        // A null receiver returns null, so callers can chain calls such as behaviour then strand
        // without null checks.
        if (on == null) return null;
        var concrete = on.getClass();
        var method = METHODS.computeIfAbsent(concrete.getName() + "#" + methodName, key -> {
            // getMethod finds only public methods, inherited ones included; trySetAccessible asks
            // for access checks to be skipped and ignores a refusal.
            try { var m = concrete.getMethod(methodName); m.trySetAccessible(); return Optional.of(m); }
            catch (ReflectiveOperationException | RuntimeException err) { return Optional.empty(); }
        }).orElse(null);
        if (method == null) return null;
        // Only reflective failures are caught here; a runtime failure from invoke, such as a
        // receiver of the wrong type, reaches the caller, which is why several callers also catch
        // RuntimeException.
        try { return method.invoke(on); } catch (ReflectiveOperationException err) { return null; }
    }

    private static void warnOnce(String key, Throwable err) {
        // Set.add returns true only the first time a key is seen, so each key is logged once;
        // lookup and invoke failures use different keys, so each is reported once.
        if (WARNED.add(key)) CreateStats.LOGGER.warn("[VCC Mk IV] {} unavailable: {}", key, err.toString());
    }
}
