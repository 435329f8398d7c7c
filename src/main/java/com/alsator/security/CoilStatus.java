/*
 * Reduces a coil's flags to one status, the first matching check winning, and derives from it the
 * device state, the fault and standby groups, and the lamp and flash shown for it.
 */
package com.alsator.security;

import com.alsator.power.SecurityDevice;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum CoilStatus {

    UNLOADED,

    STOOD_DOWN,

    HELD,

    BLOCKED,

    FED_SHORT,

    FLAT,

    NO_TARGETS,

    FIGHTING,

    ON_GUARD;

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isFault() {
        return this == BLOCKED || this == FED_SHORT || this == FLAT;
    }

    public boolean onGuard() {
        return this == ON_GUARD || this == FIGHTING;
    }

    public boolean standby() {
        return this == STOOD_DOWN || this == HELD || this == NO_TARGETS;
    }

    public SecurityDevice.DeviceState deviceState() {
        return switch (this) {
            case UNLOADED -> SecurityDevice.DeviceState.OFFLINE;

            case STOOD_DOWN, HELD, NO_TARGETS -> SecurityDevice.DeviceState.IDLE;

            case BLOCKED, FED_SHORT -> SecurityDevice.DeviceState.DAMAGED;
            case FLAT -> SecurityDevice.DeviceState.UNPOWERED;

            case FIGHTING, ON_GUARD -> SecurityDevice.DeviceState.ACTIVE;
        };
    }

    /**
     * An unloaded coil is UNLOADED even if also flat, and a switched-off or held coil never shows
     * its faults; loaded, on, not governed, blocked and flat gives BLOCKED.
     */
    public static CoilStatus of(boolean loaded, boolean switchOn, boolean panelGoverning, boolean blocked,
                                boolean fedShort, boolean flat, boolean wants, boolean fighting) {
        if (!loaded) return UNLOADED;
        if (!switchOn) return STOOD_DOWN;
        if (panelGoverning) return HELD;
        if (blocked) return BLOCKED;
        if (fedShort) return FED_SHORT;
        if (flat) return FLAT;

        if (!wants) return NO_TARGETS;
        return fighting ? FIGHTING : ON_GUARD;
    }

    public static CoilStatus of(boolean switchOn, boolean panelGoverning, @Nullable CoilReading read, boolean wants) {
        if (read == null) return UNLOADED;
        // The panel counts as governing only when the reading also shows redstone, so a governing
        // panel without redstone falls through to the fault and target checks.
        return of(true, switchOn, panelGoverning && read.redstone(), read.blocked(), read.fedShort(), read.flat(),
                wants, read.engaged());
    }

    public static CoilStatus byOrdinal(int ordinal) {
        CoilStatus[] all = values();
        // Any ordinal outside 0..8 falls back to UNLOADED instead of throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : UNLOADED;
    }

    public enum Lamp {
        NONE,
        GREEN,
        AMBER,
        RED_FLASHING
    }

    public static Lamp lamp(boolean shelfLoaded, boolean faulted, @Nullable CoilStatus status) {
        if (!shelfLoaded) return Lamp.NONE;
        if (faulted) return Lamp.RED_FLASHING;
        return (status != null && status.onGuard()) ? Lamp.GREEN : Lamp.AMBER;
    }

    public static boolean flashOn(double worldAge) {
        // A ten-step cycle, lit for 6 and dark for 4; floorMod keeps negative ages in 0..9, so age
        // 13.7 floors to 13, phase 3, lit.
        return Math.floorMod((long) Math.floor(worldAge), 10L) < 6;
    }
}
