/*
 * Drives and reads members of other mods' block entities by reflection, and resolves each class
 * lazily from its name through cls. cls caches both hits and misses in CLASSES, and each member
 * handle is stored in a volatile field on its first successful lookup, so later calls skip the
 * lookup. A failed lookup leaves the field null, so the next call tries again. Every failure gives
 * a neutral result (false, null or no action) and is logged at most once per key through warnOnce.
 * setSwivelAngle is the only writer that also wakes the affected sub-levels afterwards.
 */
package com.alsator.vcu;

import com.alsator.CreateStats;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.bridge.SableWake;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Each actuator the VCU drives, reached by reflection through {@link Class#forName(String)}, so a missing mod
 * leaves the actuator absent instead of failing to load.
 */
final class VcuActuators {
    /**
     * These fully qualified names are passed to cls and is, and are looked up by string so this
     * class compiles and loads without those classes present.
     */
    static final String SWIVEL =
            "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity";
    static final String WHEEL_MOUNT = "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity";
    static final String BURNER =
            "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity";
    static final String VENT = "dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity";

    private static final String PIPELINE = "dev.ryanhcode.sable.api.physics.PhysicsPipeline";
    private static final String SERVER_SUB_LEVEL = "dev.ryanhcode.sable.sublevel.ServerSubLevel";

    /**
     * Optional is cached because computeIfAbsent stores nothing for a null result, which would
     * repeat Class.forName on every call for an absent class.
     */
    private static final Map<String, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();
    /**
     * Keys that warnOnce has already logged.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Reflective handles stay null until first resolved; they are volatile so a handle stored by
     * one thread is seen by others.
     */
    private static volatile Field swivelTarget;
    private static volatile Method swivelSubLevelId;
    private static volatile Field wheelLifted;
    private static volatile Method burnerSet;
    private static volatile Method ventSet;
    private static volatile Method neighbours;
    private static volatile Field governorLastInput;

    private VcuActuators() {}

    /** A class by name, null when the mod is absent or the class no longer loads -- either way never thrown. */
    @Nullable
    static Class<?> cls(String name) {
        // LinkageError is caught too, so a class that exists but fails to link is treated like a
        // missing one.
        return CLASSES.computeIfAbsent(name, n -> {
            try {
                return Optional.of(Class.forName(n));
            } catch (ClassNotFoundException | LinkageError e) {
                return Optional.<Class<?>>empty();
            }
        }).orElse(null);
    }

    static boolean is(String name, @Nullable BlockEntity be) {
        Class<?> c = cls(name);
        // Gives false for a null block entity or an absent class, so callers can test any block
        // entity without checking for the mod first.
        return be != null && c != null && c.isInstance(be);
    }

    /**
     * Steers a swivel bearing. Returns false without writing when the angle already matches, and false when the
     * bearing cannot be written.
     */
    static boolean setSwivelAngle(ServerLevel level, BlockEntity be, double degrees) {
        // The cached field is copied into a local so the rest of the call uses one handle.
        Field targetField = swivelTarget;
        if (targetField == null) {
            Class<?> c = cls(SWIVEL);
            if (c == null) {
                return false;
            }
            try {
                Field f = c.getDeclaredField("targetAngleDegrees");
                f.setAccessible(true);
                targetField = swivelTarget = f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("swivelTarget", e);
                return false;
            }
        }
        try {
            // The tolerance is 1.0e-4 degrees: a current target of 45.00005 against a request of
            // 45 counts as unchanged, so the method returns false and wakes nothing.
            if (Math.abs(targetField.getDouble(be) - degrees) < 1.0e-4) {
                return false;
            }
            targetField.setDouble(be, degrees);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("swivelWrite", e);
            return false;
        }
        // After a real retarget, wake both the bearing's own sub-level and the one it points at.
        wake(level, SableBridge.serverSubLevelOf(be));
        // The pointed-at id is read only after the write, and a null id skips the second wake.
        UUID rotorId = swivelSubLevelId(be);
        if (rotorId != null) {
            wake(level, SableBridge.findSubLevelById(level, rotorId));
        }
        return true;
    }

    /** The sub-level the bearing points at, or null when unreadable. Read-only. */
    @Nullable
    static UUID swivelSubLevelId(BlockEntity be) {
        Method m = swivelSubLevelId;
        if (m == null) {
            Class<?> c = cls(SWIVEL);
            if (c == null) {
                return null;
            }
            try {
                // getMethod finds public methods only, whereas the swivel and wheel fields use
                // getDeclaredField plus setAccessible.
                m = swivelSubLevelId = c.getMethod("getSubLevelID");
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("swivelSubLevelId", e);
                return null;
            }
        }
        try {
            Object id = m.invoke(be);
            return id instanceof UUID u ? u : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Invocation failures here return null without logging, unlike the signal setters.
            return null;
        }
    }

    /**
     * Passes the strength unchanged to the public setSignalStrength(int); a missing class is a
     * silent no-op, while a lookup or call failure logs once.
     */
    static void setBurnerSignal(BlockEntity be, int strength) {
        Method m = burnerSet;
        if (m == null) {
            Class<?> c = cls(BURNER);
            if (c == null) {
                return;
            }
            try {
                m = burnerSet = c.getMethod("setSignalStrength", int.class);
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("burnerSet", e);
                return;
            }
        }
        try {
            m.invoke(be, strength);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("burnerInvoke", e);
        }
    }

    /**
     * Follows the same pattern as setBurnerSignal, through updateSignal(int) and under its own
     * warn keys.
     */
    static void setVentSignal(BlockEntity be, int strength) {
        Method m = ventSet;
        if (m == null) {
            Class<?> c = cls(VENT);
            if (c == null) {
                return;
            }
            try {
                m = ventSet = c.getMethod("updateSignal", int.class);
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("ventSet", e);
                return;
            }
        }
        try {
            m.invoke(be, strength);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("ventInvoke", e);
        }
    }

    /** Whether the wheel mount is lifted, read from its field; false when unreadable. */
    static boolean wheelLifted(BlockEntity be) {
        Field f = wheelLifted;
        if (f == null) {
            Class<?> c = cls(WHEEL_MOUNT);
            if (c == null) {
                return false;
            }
            try {
                f = c.getDeclaredField("liftedUp");
                f.setAccessible(true);
                wheelLifted = f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("wheelLifted", e);
                return false;
            }
        }
        try {
            return f.getBoolean(be);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    // ---- wake protocol ----------------------------------------------------------------------------

    /** Forwards to {@link com.alsator.flight.bridge.SableWake#wake}. */
    static void wake(ServerLevel level, @Nullable Object subLevel) {
        SableWake.wake(level, subLevel);
    }

    // ---- rotation network ---------------------------------------------------------------------------

    /**
     * The positions Create's rotation propagation considers neighbours of {@code be}, read from
     * {@link RotationPropagator} by reflection; falls back to the six faces when that is unavailable.
     */
    static List<BlockPos> potentialNeighbours(KineticBlockEntity be) {
        Method m = neighbours;
        if (m == null) {
            try {
                m = RotationPropagator.class.getDeclaredMethod("getPotentialNeighbourLocations",
                        KineticBlockEntity.class);
                m.setAccessible(true);
                neighbours = m;
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("neighbours", e);
                return fallbackNeighbours(be);
            }
        }
        try {
            // The reflected method is static, hence the null receiver; a result that is not a List
            // falls back to the six faces.
            Object out = m.invoke(null, be);
            return out instanceof List<?> list ? (List<BlockPos>) list : fallbackNeighbours(be);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("neighboursInvoke", e);
            return fallbackNeighbours(be);
        }
    }

    /**
     * Gives the six face-adjacent positions in north, south, east, west, up, down order.
     */
    private static List<BlockPos> fallbackNeighbours(KineticBlockEntity be) {
        BlockPos p = be.getBlockPos();
        return List.of(p.north(), p.south(), p.east(), p.west(), p.above(), p.below());
    }

    /**
     * Reads the governor's private lastKnownInputFacing field; gives null when it is unset, is not
     * a Direction, or cannot be read.
     */
    @Nullable
    static Direction governorLastInput(RpmGovernorBE be) {
        Field f = governorLastInput;
        if (f == null) {
            try {
                f = RpmGovernorBE.class.getDeclaredField("lastKnownInputFacing");
                f.setAccessible(true);
                governorLastInput = f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce("governorLastInput", e);
                return null;
            }
        }
        try {
            Object v = f.get(be);
            return v instanceof Direction d ? d : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void warnOnce(String key, Throwable e) {
        // Set.add returns true only for a new key, so each key logs its first failure and later
        // failures under it stay silent.
        if (WARNED.add(key)) {
            CreateStats.LOGGER.warn("[VCU] {} unavailable: {}", key, e.toString());
        }
    }
}
