/*
 * Exposes, as static getters, the config numbers the manual prints, each reading one entry of
 * ModConfiguration.COMMON through value(). Nothing is cached, so every call reads the current
 * config. A few getters derive their value rather than read it directly: the battery input rate
 * and bus size are computed from other settings, and the ride horizon is floored at one tick. The
 * battery band and minutes are packed into FeReserveBand records.
 */
package com.alsator.book.content;

import com.alsator.ModConfiguration;
import com.alsator.power.FeReserveBand;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The configured numbers the manual prints, read from {@link ModConfiguration}.
 *
 * <p>Every value goes through {@link #value} so a config that fails to load prints its default
 * instead.
 */
public final class Configs {
    private Configs() {}

    public static int dynamoBuffer() {
        return value(ModConfiguration.COMMON.dynamoBufferCapacity);
    }

    public static int dynamoTransferRate() {
        return value(ModConfiguration.COMMON.dynamoTransferRate);
    }

    public static int bankBlockCapacity() {
        return value(ModConfiguration.COMMON.capacitorBankCapacity);
    }

    public static double bankMergeExponent() {
        return value(ModConfiguration.COMMON.capacitorBankExponent);
    }

    public static int bankMaxFootprint() {
        return value(ModConfiguration.COMMON.capacitorBankMaxFootprint);
    }

    public static int bankMaxHeight() {
        return value(ModConfiguration.COMMON.capacitorBankMaxHeight);
    }

    public static int bankTransferRate() {
        return value(ModConfiguration.COMMON.capacitorBankTransferRate);
    }

    public static int batteryPortRate() {
        return value(ModConfiguration.COMMON.batteryControllerPortRate);
    }

    public static int batteryBus() {
        // Takes the larger of the configured buffer and three input rates, in long arithmetic
        // capped at Integer.MAX_VALUE; e.g. a port rate of 1000 gives an input of 2000, so a
        // buffer set to 5000 prints as max(5000, 6000) = 6000.
        return (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(value(ModConfiguration.COMMON.batteryControllerBuffer), 3L * batteryInputRate()));
    }

    public static int batteryInputRate() {
        // Twice the port rate, done in long, so a rate above half of Integer.MAX_VALUE caps there
        // instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, 2L * batteryPortRate());
    }

    public static FeReserveBand.Band batteryBand() {
        // Read in floor, ceiling, healthy order, the same order batteryMinutes uses.
        return new FeReserveBand.Band(
                value(ModConfiguration.COMMON.batteryControllerBandFloorPct),
                value(ModConfiguration.COMMON.batteryControllerBandCeilingPct),
                value(ModConfiguration.COMMON.batteryControllerBandHealthyPct));
    }

    public static FeReserveBand.Minutes batteryMinutes() {
        return new FeReserveBand.Minutes(
                value(ModConfiguration.COMMON.batteryControllerBandFloorMinutes),
                value(ModConfiguration.COMMON.batteryControllerBandCeilingMinutes),
                value(ModConfiguration.COMMON.batteryControllerBandHealthyMinutes));
    }

    public static int batteryRideTicks() {
        return value(ModConfiguration.COMMON.batteryControllerRideTicks);
    }

    public static int batteryClaimPct() {
        return value(ModConfiguration.COMMON.batteryControllerChargeClaimPct);
    }

    public static int portableMaxRate() {
        return value(ModConfiguration.COMMON.portableInterfaceMaxRate);
    }

    public static int portableFloorPct() {
        return value(ModConfiguration.COMMON.portableInterfaceFloorPct);
    }

    public static int connectorBuffer() {
        return value(ModConfiguration.COMMON.connectorBufferCapacity);
    }

    public static int wireReach() {
        return value(ModConfiguration.COMMON.connectorWireRange);
    }

    public static int pduBuffer() {
        return value(ModConfiguration.COMMON.pduBufferCapacity);
    }

    public static int pduIdleDrain() {
        return value(ModConfiguration.COMMON.pduIdleDrain);
    }

    public static int pduFloorPct() {
        return value(ModConfiguration.COMMON.pduReserveFloorPct);
    }

    public static int pduRestoreSocPct() {
        return value(ModConfiguration.COMMON.pduRestoreSocPct);
    }

    public static int pduBurstMarginPct() {
        return value(ModConfiguration.COMMON.pduBurstMarginPct);
    }

    public static int pduDwellTicks() {
        return value(ModConfiguration.COMMON.pduDwellTicks);
    }

    public static int pduRestoreIntervalTicks() {
        return value(ModConfiguration.COMMON.pduRestoreIntervalTicks);
    }

    /**
     * A configured 0 or negative horizon prints as 1.
     */
    public static int pduRideHorizonTicks() {
        // At least one tick.
        return Math.max(1, value(ModConfiguration.COMMON.pduRideHorizonTicks));
    }

    public static boolean pduCoreProtection() {
        return value(ModConfiguration.COMMON.pduCoreProtection);
    }

    public static int pduCoreProtectionPct() {
        return value(ModConfiguration.COMMON.pduCoreProtectionPct);
    }

    public static boolean pduExportPolicy() {
        return value(ModConfiguration.COMMON.pduExportPolicy);
    }

    public static int outletBuffer() {
        // The profile lookup and field access run before value() is entered, so only the config
        // read itself falls back to its default.
        return value(ModConfiguration.COMMON.fePowerProfiles.get("wallOutlet").bufferCapacity);
    }

    /** The configured value, or its default when reading fails. */
    static <T> T value(ModConfigSpec.ConfigValue<T> config) {
        // Any RuntimeException from get() falls back to the spec's default; throwables that are
        // not RuntimeExceptions still propagate.
        try {
            return config.get();
        } catch (RuntimeException ignored) {
            return config.getDefault();
        }
    }
}
