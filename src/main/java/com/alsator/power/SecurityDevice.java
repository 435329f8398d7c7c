/*
 * Defines what a block entity must provide so a security panel can report on it: its class, name,
 * state, integrity and the panel and household it belongs to. Only the class is required, and
 * every other member has a default for devices that do not track it. The two nested enums turn
 * classes and states into translation keys, and they map ordinals back to constants with a fixed
 * fallback so an out-of-range number still yields a usable value.
 */
package com.alsator.power;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity a security panel can watch and report on.
 */
public interface SecurityDevice {

    /**
     * What kind of device this is, which decides which line of the panel's report it feeds.
     */
    DeviceClass deviceClass();

    /**
     * The device's name for the reports.
     *
     * The default is the block's own name when this is a block entity, and an empty component otherwise.
     */
    default Component deviceName() {
        // Pattern-matching instanceof gives a block entity its block's display name; any other
        // implementer gets an empty component unless it overrides this.
        return this instanceof BlockEntity be
                ? be.getBlockState().getBlock().getName()
                : Component.empty();
    }

    /**
     * What the device is doing. Defaults to {@link DeviceState#IDLE}.
     */
    default DeviceState deviceState() {
        return DeviceState.IDLE;
    }

    /**
     * How much of the device survives, in {@code 0..1}, or a negative number when it has no integrity to
     * speak of.
     */
    default float integrity() {
        // Any negative value means no integrity, so callers should test for a negative result
        // rather than compare against -1 exactly.
        return -1f;
    }

    /**
     * The panel this device answers to, or null when there is none.
     */
    @Nullable
    default BlockPos governingPanel() {
        return null;
    }

    /**
     * The household this device belongs to, or null when none is known.
     */
    @Nullable
    default UUID governingHousehold() {
        return null;
    }

    /** The kinds of device a panel reports on, one report line each. */
    enum DeviceClass {
        DOOR("door"),
        SENSOR("sensor"),
        LOCKER("locker"),
        SHUTTER("shutter"),
        REPELLER("repeller"),
        RELAY("relay"),
        COIL("coil");

        /**
         * The values() array is cached once, so byOrdinal and all() do not copy it on every call;
         * all() hands out this same array, so callers must not write into it.
         */
        private static final DeviceClass[] ORDER = values();

        /**
         * The lowercase id inserted into translation keys; for example, LOCKER gives
         * "device.create_stats.locker.plural" from label().
         */
        private final String key;

        DeviceClass(String key) { this.key = key; }

        public String key() { return key; }

        /** The plural name of the class, translated under {@code device.create_stats.}. */
        public Component label() { return Component.translatable("device.create_stats." + key + ".plural"); }

        /** The line a report shows when it found no device of this class. */
        public Component emptyLine() { return Component.translatable("device.create_stats." + key + ".empty"); }

        /** A device's state in its class's own words. */
        public Component stateLabel(DeviceState state) {
            // Combines the class key with the state key; for example, SHUTTER with BREACHED gives
            // "devicestate.create_stats.shutter.breached".
            return Component.translatable("devicestate.create_stats." + key + "." + state.key());
        }

        /** Out-of-range ordinals fall back to {@link #DOOR}. */
        public static DeviceClass byOrdinal(int ordinal) {
            // For example, ordinal 3 gives SHUTTER, and both -1 and 7 give DOOR.
            return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : DOOR;
        }

        public static DeviceClass[] all() { return ORDER; }
    }

    /**
     * What a device is doing, as shown against its name in a report.
     */
    enum DeviceState {
        IDLE,
        ACTIVE,
        DAMAGED,
        BREACHED,
        OFFLINE,
        UNPOWERED;

        /**
         * Cached for the same reason as the class ordering, so byOrdinal does not copy the array
         * on each call.
         */
        private static final DeviceState[] ORDER = values();

        /** The lang id's second half: {@code "devicestate.create_stats." + key()}. */
        public String key() { return name().toLowerCase(Locale.ROOT); }

        public Component label() {
            return Component.translatable("devicestate.create_stats." + key());
        }

        /**
         * Only BREACHED and OFFLINE count as faults; DAMAGED and UNPOWERED do not.
         */
        public boolean isFault() { return this == BREACHED || this == OFFLINE; }

        /** Out-of-range ordinals fall back to {@link #IDLE}. */
        public static DeviceState byOrdinal(int ordinal) {
            // For example, ordinal 5 gives UNPOWERED, and ordinal 6 gives IDLE.
            return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : IDLE;
        }
    }
}
