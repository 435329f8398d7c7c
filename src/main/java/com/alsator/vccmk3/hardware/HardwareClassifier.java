/*
 * Decides which DeviceCategory, if any, the block at a card's linked position belongs to, and
 * answers the governor and naming questions the scan also asks. classify tries the strongest
 * evidence first: prop data read through the bridge, then the bridge's own propeller and swivel
 * checks on the block entity, then the registry id, then lower-cased class-name substrings. Block
 * entities are looked up in the world first and on contraptions second, and failures of the
 * contraption lookup become null.
 */
package com.alsator.vccmk3.hardware;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Classifies the block a card row is linked to. Block entity probes route through
 * {@link SableBridge}; the remaining checks match by block id or class name.
 */
public final class HardwareClassifier {

    private HardwareClassifier() {}

    /** Full probe: propeller, gyro bearing, control surface, wheel mount or signal link, or {@code null}. */
    @Nullable
    public static DeviceCategory classify(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // The block entity stays null for a plain block; every bridge probe below is then skipped,
        // and only the id and class-name checks run.
        BlockEntity be = resolve(level, pos);
        SableBridge.PropData prop = be != null ? SableBridge.readProp(be) : null;
        if (prop != null) {
            // A gyro is a prop bearing flagged isGyro, so this check is what keeps gyros out of
            // PROPELLER.
            return prop.isGyro() ? DeviceCategory.GYRO_BEARING : DeviceCategory.PROPELLER;
        }
        // No prop data: ask the block entity directly before falling back to block naming.
        if (be != null && SableBridge.matchesAnyPropeller(be)) {
            return DeviceCategory.PROPELLER;
        }
        if (be != null && SableBridge.matchesSwivelBearing(be)) {
            return DeviceCategory.CONTROL_SURFACE;
        }
        // Not a prop bearing — may still be a swivel bearing, wheel mount or redstone link,
        // matched by block id or class name.
        BlockState state = level.getBlockState(pos);
        ResourceLocation kind = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String namespace = kind.getNamespace().toLowerCase(Locale.ROOT);
        String path = kind.getPath().toLowerCase(Locale.ROOT);
        // Lower-casing with Locale.ROOT makes the substring tests case-insensitive and independent
        // of locale. The empty beClass used when there is no block entity fails every contains
        // test below.
        String blockClass = state.getBlock().getClass().getName().toLowerCase(Locale.ROOT);
        String beClass = be != null ? be.getClass().getName().toLowerCase(Locale.ROOT) : "";
        // A swivel bearing is also recognised by its block id alone.
        if ("simulated".equals(namespace) && path.equals("swivel_bearing")) {
            return DeviceCategory.CONTROL_SURFACE;
        }
        if (isWheelMount(namespace, path, blockClass, beClass)) {
            return DeviceCategory.WHEEL;
        }
        // A Redstone Link carries a signal, never a force — the signal link.
        if (isRedstoneLink(namespace, path, blockClass, beClass)) {
            return DeviceCategory.SIGNAL_LINK;
        }
        // Class-name backstop for a propeller bearing.
        if (blockClass.contains("propellerbearing") || beClass.contains("propellerbearing")
                || blockClass.contains("propeller_bearing") || beClass.contains("propeller_bearing")) {
            return DeviceCategory.PROPELLER;
        }
        return null;
    }

    /** {@code true} when the linked block is (or hosts on a contraption) a Governor BE. */
    public static boolean isGovernor(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        // Uses the same world-then-contraption lookup, so a governor mounted on a contraption
        // still counts.
        return resolve(level, pos) instanceof RpmGovernorBE;
    }

    /** Human-readable block name for fault messages. */
    public static String describe(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null) {
            return "nothing";
        }
        BlockState state = level.getBlockState(pos);
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Drops the namespace and replaces underscores with spaces; for example, the path
        // wheel_mount becomes "wheel mount".
        return key == null ? "unknown block" : key.getPath().replace('_', ' ');
    }

    /** World BE first, then the contraption lookup, whose failures yield {@code null}. */
    @Nullable
    private static BlockEntity resolve(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            return be;
        }
        try {
            return SableBridge.getBlockEntityOnContraption(level, pos);
        } catch (RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /** Offroad's wheel mount, matched by block id or class name. */
    private static boolean isWheelMount(String namespace, String path, String blockClass, String beClass) {
        // An id match needs both the namespace and a path that is exactly wheel_mount or ends in
        // /wheel_mount.
        if ("offroad".equals(namespace) && (path.equals("wheel_mount") || path.endsWith("/wheel_mount"))) {
            return true;
        }
        boolean offroad = blockClass.contains("dev.ryanhcode.offroad") || beClass.contains("dev.ryanhcode.offroad");
        boolean mount = blockClass.contains("wheel_mount") || beClass.contains("wheel_mount")
                || blockClass.contains("wheelmount") || beClass.contains("wheelmount");
        // The class-name route needs both the package substring and a mount substring, in either
        // class, so a mount-named class from another package does not match.
        return offroad && mount;
    }

    /** Create's wireless Redstone Link, matched by block id or class name. */
    private static boolean isRedstoneLink(String namespace, String path, String blockClass, String beClass) {
        // Within that namespace any path containing redstone_link counts; elsewhere, a block or
        // block entity class name containing redstonelink is enough.
        if ("create".equals(namespace) && path.contains("redstone_link")) {
            return true;
        }
        return blockClass.contains("redstonelink") || beClass.contains("redstonelink");
    }
}
