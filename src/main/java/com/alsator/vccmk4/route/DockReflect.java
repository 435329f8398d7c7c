/*
 * Reads a docking connector block entity from another mod through reflection, so this code builds
 * and runs without that mod present. type() resolves the class once and is() gates every read on
 * it. call() then resolves each no-argument getter by name, caches it and turns any failure into
 * null, which the public readers map to fixed defaults.
 */
package com.alsator.vccmk4.route;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective reads of Simulated's docking connector block entity. The class is looked up by name once,
 * and each no-argument getter is resolved by name and cached. When the class or a method is missing, a
 * warning is logged once and the read falls back to a default.
 */
final class DockReflect {

    static final String CLASS = "dev.simulated_team.simulated.content.blocks.docking_connector"
            + ".DockingConnectorBlockEntity";

    /**
     * Keyed by method name alone, which works because every lookup targets the single class
     * returned by type().
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static volatile @Nullable Class<?> type;
    private static volatile boolean looked;

    private DockReflect() {}

    private static @Nullable Class<?> type() {
        // looked is written after type and both are volatile, so a thread that sees looked as true
        // also sees the stored type; threads arriving together may each run the lookup once.
        if (!looked) {
            try {
                type = Class.forName(CLASS);
            } catch (ClassNotFoundException | LinkageError e) {
                // looked still becomes true after a failure, so the lookup is never retried and
                // is() answers false from then on.
                type = null;
                RouteReflect.warnOnce("dockingConnector", "no Simulated docking connector: " + e);
            }
            looked = true;
        }
        return type;
    }

    static boolean is(@Nullable BlockEntity be) {
        Class<?> t = type();
        // The class lookup runs even for a null entity, so the first call of any kind settles
        // whether the connector class exists.
        return be != null && t != null && t.isInstance(be);
    }

    /**
     * The connector's isLocked(); false when it cannot be read.
     */
    static boolean isLocked(BlockEntity be) {
        return bool(be, "isLocked");
    }

    /**
     * The connector's hasOtherConnector(); false when it cannot be read.
     */
    static boolean hasOther(BlockEntity be) {
        return bool(be, "hasOtherConnector");
    }

    /**
     * The connector's isExtended(); false when it cannot be read.
     */
    static boolean isExtended(BlockEntity be) {
        return bool(be, "isExtended");
    }

    /**
     * The connector's isRetracted(); true when it cannot be read.
     */
    static boolean isRetracted(BlockEntity be) {
        // A null or non-Boolean result fails the pattern and gives true; a real Boolean is
        // returned as read.
        return !(call(be, "isRetracted") instanceof Boolean b) || b;
    }

    /**
     * The connector's tip position. When it cannot be read, the point 1.5 blocks from the block's centre
     * along its facing is used instead.
     */
    static Vec3 tip(BlockEntity be) {
        if (call(be, "getTipPosition") instanceof Vec3 v) {
            return v;
        }
        // Example: a block at (10, 64, 10) facing EAST gives centre (10.5, 64.5, 10.5) plus (1, 0,
        // 0) × 1.5, which is (12, 64.5, 10.5).
        return Vec3.atCenterOf(be.getBlockPos())
                .add(Vec3.atLowerCornerOf(facing(be).getNormal()).scale(1.5));
    }

    /**
     * The block state's FACING, or NORTH when the state has none.
     */
    static Direction facing(BlockEntity be) {
        try {
            // getValue throws when the state has no FACING property, and that exception lands in
            // the catch below.
            return (Direction) be.getBlockState().getValue((Property) BlockStateProperties.FACING);
        } catch (RuntimeException e) {
            return Direction.NORTH;
        }
    }

    private static boolean bool(BlockEntity be, String method) {
        return call(be, method) instanceof Boolean b && b;
    }

    private static @Nullable Object call(BlockEntity be, String method) {
        // Passing is() guarantees type() is non-null for the getMethod call below.
        if (!is(be)) {
            return null;
        }
        try {
            Method m = METHODS.get(method);
            // Get and put are separate steps, so two threads may both resolve the same Method and
            // store equal results.
            if (m == null) {
                m = type().getMethod(method);
                METHODS.put(method, m);
            }
            return m.invoke(be);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            RouteReflect.warnOnce("docking." + method, e.toString());
            return null;
        }
    }
}
