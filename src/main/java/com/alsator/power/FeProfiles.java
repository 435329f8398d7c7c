/*
 * Turns config entries into FeConsumer.Settings objects keyed by the KEY_ strings, and exposes a
 * few global power flags. Every getter reads the config at call time and catches RuntimeException,
 * so an unloaded or malformed config yields fixed defaults instead of failing. Those defaults are
 * creative energy on, reminder on, a 25 percent reboot threshold, a 100,000 FE buffer and zero
 * drains. settings and pooled return live views rather than snapshots, so a config change takes
 * effect on the next call.
 */
package com.alsator.power;

import com.alsator.ModConfiguration;

import java.util.function.IntSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Bridge from the FE consumer contracts to the mod config.
 * The actual values stay in {@link ModConfiguration}.
 */
public final class FeProfiles {
    /**
     * These are lookup keys into fePowerProfiles. A key whose lookup returns null or throws gets
     * the default values in settings.
     */
    public static final String KEY_FCC = "fcc";
    public static final String KEY_VCC_MK2 = "vccMk2";
    public static final String KEY_PATHFINDER_COMPUTER = "pathfinderComputer";
    public static final String KEY_PATH_SCANNER = "pathScanner";
    public static final String KEY_BATTLE_SCREEN = "battleScreen";
    public static final String KEY_HOLOGRAPHIC_PROJECTOR = "holographicProjector";
    public static final String KEY_FACTORY_LOGIC = "factoryLogicController";
    public static final String KEY_STAGE_LIGHT = "stageLight";
    public static final String KEY_STATUS_TOWER_LIGHT = "statusTowerLight";
    public static final String KEY_STATS_DISPLAY_PANEL = "statsDisplayPanel";
    public static final String KEY_STATS_ALARM = "statsAlarm";
    public static final String KEY_DISPATCH_BOARD = "dispatchBoard";
    public static final String KEY_PRODUCTION_DETECTOR = "productionDetector";
    public static final String KEY_WALL_OUTLET = "wallOutlet";
    public static final String KEY_CINE_CAMERA = "cineCamera";
    public static final String KEY_TOPOLOGY_SCANNER_FIELD = "topologyScannerField";
    public static final String KEY_TOPOLOGY_SCANNER_ADVANCED = "topologyScannerAdvanced";
    public static final String KEY_TOPOLOGY_SCANNER_INDUSTRIAL = "topologyScannerIndustrial";

    private FeProfiles() {}

    /** Whether creative energy is on; defaults to {@code true} if the config cannot be read. */
    public static boolean creativeEnergy() {
        // The cast sits inside the try as well, so a ClassCastException or an unloaded config
        // falls back to true, which in turn makes powerRequired false.
        try { return ModConfiguration.COMMON.creativeEnergy.get().booleanValue(); }
        catch (RuntimeException ignored) { return true; }
    }

    /** Whether FE consumers must actually be powered: the inverse of {@link #creativeEnergy()}. */
    public static boolean powerRequired() { return !creativeEnergy(); }

    /** Whether the login reminder is shown. */
    public static boolean showLoginReminder() {
        try { return ModConfiguration.COMMON.feShowLoginReminder.get().booleanValue(); }
        catch (RuntimeException ignored) { return true; }
    }

    /** The configured reboot threshold percentage. */
    public static int rebootThresholdPct() {
        try { return ModConfiguration.COMMON.feRebootThresholdPct.get().intValue(); }
        catch (RuntimeException ignored) { return 25; }
    }

    /**
     * Each method looks up the profile again, so a profile that appears or changes later is picked
     * up. enabled follows the global powerRequired flag, not the profile.
     */
    public static FeConsumer.Settings settings(String key) {
        return new FeConsumer.Settings() {
            @Override public boolean enabled() { return powerRequired(); }
            @Override public int capacity() {
                ModConfiguration.FePowerValues values = values(key);
                // A missing profile gives a 100,000 FE buffer. A present profile with an
                // unreadable field gives the same fallback for that field alone.
                return values == null ? 100_000 : safeGet(values.bufferCapacity, 100_000);
            }
            @Override public int idleDrain() {
                ModConfiguration.FePowerValues values = values(key);
                // Drains and burst cost fall back to 0, so an unresolved key costs nothing to run.
                return values == null ? 0 : safeGet(values.idleDrain, 0);
            }
            @Override public int activeDrain() {
                ModConfiguration.FePowerValues values = values(key);
                return values == null ? 0 : safeGet(values.activeDrain, 0);
            }
            @Override public int burstCost() {
                ModConfiguration.FePowerValues values = values(key);
                return values == null ? 0 : safeGet(values.burstCost, 0);
            }
        };
    }

    /**
     * Settings for one pooled contract that represents multiple installed
     * consumers: the buffer capacity scales with the unit count (at least one),
     * the drains and burst cost stay per contract.
     */
    public static FeConsumer.Settings pooled(String key, IntSupplier unitCount) {
        FeConsumer.Settings base = settings(key);
        return new FeConsumer.Settings() {
            @Override public boolean enabled() { return base.enabled(); }
            @Override public int capacity() {
                // The product is computed in long and then saturated. For example, 100,000 FE
                // times 30,000 units is 3,000,000,000, which clamps to Integer.MAX_VALUE. A unit
                // count of 0 or less still counts as one unit.
                return saturate((long) base.capacity() * Math.max(1, unitCount.getAsInt()));
            }
            @Override public int idleDrain() { return base.idleDrain(); }
            @Override public int activeDrain() { return base.activeDrain(); }
            @Override public int burstCost() { return base.burstCost(); }
        };
    }

    private static int saturate(long value) {
        // Clamps into 0..Integer.MAX_VALUE, so a negative product becomes 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    private static ModConfiguration.FePowerValues values(String key) {
        // Returns null when the lookup throws, which the settings methods treat the same as a
        // missing profile.
        try { return ModConfiguration.COMMON.fePowerProfiles.get(key); }
        catch (RuntimeException ignored) { return null; }
    }

    private static int safeGet(ModConfigSpec.IntValue value, int fallback) {
        try { return value.get().intValue(); }
        catch (RuntimeException ignored) { return fallback; }
    }
}
