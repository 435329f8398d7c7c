/*
 * Reads per-wheel figures by reflection from another mod's wheel-mount block entity: whether a
 * block entity is such a mount, the fitted tire's radius, its contact friction and its suspension
 * extension. Every public call goes through isWheel, which runs resolve the first time. That one
 * pass caches the class, both fields, the held-item method, the tire data component type and the
 * radius method in static fields shared by all callers. The resolved and broken flags gate
 * everything that follows. Once broken is set, by resolve or by any failed read, isWheel returns
 * false and every figure comes back NaN.
 */
package com.alsator.driverhelmet;

import com.alsator.CreateStats;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Reads Create Offroad's {@code WheelMountBlockEntity} by reflection: the tire
 * radius, the contact friction and the suspension extension.
 *
 * <p>The lookups are resolved once. If any of them fails, or a later read
 * fails, the per-wheel figures turn into NaN from then on and the reason is
 * logged once.
 */
public final class OffroadWheels {
    private static final String WHEEL_MOUNT =
            "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity";
    private static final ResourceLocation TIRE = ResourceLocation.fromNamespaceAndPath("offroad", "tire");

    private static Class<?> mountClass;
    private static Field friction;
    private static Field extension;
    private static Method heldItem;
    /**
     * May stay null if the registry has no entry under TIRE; radius treats that the same as no
     * tire fitted.
     */
    private static DataComponentType<?> tireType;
    private static Method radius;
    private static boolean resolved;
    private static boolean broken;

    private OffroadWheels() {
    }

    public static boolean isWheel(BlockEntity blockEntity) {
        // Null is checked first, and resolve runs before mountClass is used, because mountClass is
        // unset until resolve succeeds. After any failure this returns false, so no reflective
        // call is made again.
        return blockEntity != null && resolve() && mountClass.isInstance(blockEntity);
    }

    /** Tire radius, or NaN for no tire fitted or when the wheel mount cannot be read. */
    public static double radius(BlockEntity blockEntity) {
        if (!isWheel(blockEntity)) {
            return Double.NaN;
        }
        try {
            ItemStack tire = (ItemStack) heldItem.invoke(blockEntity);
            // A stack without the tire component counts as no tire and gives NaN, not zero.
            Object component = tire != null && tireType != null ? tire.get(tireType) : null;
            // The reflective result is taken as any Number, so an int or a float radius widens to
            // double the same way.
            return component == null ? Double.NaN : ((Number) radius.invoke(component)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return Double.NaN;
        }
    }

    public static double friction(BlockEntity blockEntity) {
        return read(friction, blockEntity);
    }

    public static double extension(BlockEntity blockEntity) {
        return read(extension, blockEntity);
    }

    private static double read(Field field, BlockEntity blockEntity) {
        if (!isWheel(blockEntity)) {
            return Double.NaN;
        }
        try {
            // getDouble widens any numeric primitive field. A field of another type throws
            // IllegalArgumentException, which is caught below.
            return field.getDouble(blockEntity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return Double.NaN;
        }
    }

    /**
     * Synchronized so that only one thread fills the static handles, and the flags are read after
     * they are written.
     */
    private static synchronized boolean resolve() {
        if (resolved) {
            return !broken;
        }
        // Set before the lookups so a failed resolve is never retried; later calls only return the
        // cached outcome.
        resolved = true;
        try {
            mountClass = Class.forName(WHEEL_MOUNT);
            friction = mountClass.getDeclaredField("touchingFriction");
            friction.setAccessible(true);
            extension = mountClass.getDeclaredField("extension");
            extension.setAccessible(true);
            heldItem = mountClass.getMethod("getHeldItem");
            tireType = BuiltInRegistries.DATA_COMPONENT_TYPE.get(TIRE);
            radius = Class.forName("dev.ryanhcode.offroad.content.components.TireLike").getMethod("radius");
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            CreateStats.LOGGER.warn("[Driver Helmet] Create Offroad's wheel mount could not be read; "
                    + "the HUD's per-wheel figures will show dashes: {}", e.toString());
        }
        return !broken;
    }

    /**
     * Logs only the first failure. After that, reads return NaN without logging.
     */
    private static void fail(Exception e) {
        if (!broken) {
            broken = true;
            CreateStats.LOGGER.warn("[Driver Helmet] reading a Create Offroad wheel mount failed; "
                    + "per-wheel figures off from now on: {}", e.toString());
        }
    }
}
