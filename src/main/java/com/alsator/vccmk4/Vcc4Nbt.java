/*
 * Converts a VehicleSetup to and from a Minecraft CompoundTag, and also encodes standalone
 * blockpos-keyed maps for couplers, doubles and ints. write starts from tuning, which holds the
 * scalar settings and the Version stamp, then adds per-part maps whose keys are packed block
 * positions written as decimal strings. read resets the setup, reads the tuning core through
 * readTuning, then picks the current or the legacy role layout by Version. applyTuning reuses
 * readTuning without a reset, so it can lay tuning over an existing setup. Every reader skips keys
 * that do not parse as a long instead of failing.
 */
package com.alsator.vccmk4;

import com.alsator.vccmk4.core.AuxAxis;
import com.alsator.vccmk4.core.AxleRole;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.JetRole;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.TrailerMode;
import com.alsator.vccmk4.core.VehicleSetup;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

/**
 * VCC's on-disk format.
 *
 * <p>Versioned. Per-part maps are keyed by the part's packed blockpos written as a string, and
 * enum values are stored as stable string keys.
 *
 * <p>Layouts:
 * <ul>
 *   <li><b>Version 2 and later</b> store {@code JetRoles} and {@code SwivelInputs} as
 *   blockpos-keyed string maps; {@code PresetAuto} is only honoured from version 3.</li>
 *   <li><b>Version 1</b> (legacy) stored {@code PropRoles} and {@code AuxRoles} as blockpos-keyed
 *   ordinals, read as a fallback.</li>
 * </ul>
 *
 * <p>Every version also carries {@code JetInverted}, {@code AuxSettings}, {@code MachineInputs},
 * {@code MachineSettings}, {@code LinkSources}, {@code LinkToggle}, {@code GovernorFlipped},
 * {@code GovernorExcluded} and {@code TrailerModes}, each simply empty when absent.
 */
final class Vcc4Nbt {

    /**
     * Stamped into every tuning compound; read compares the stored value against 2 and 3 to choose
     * layouts, so a save with no Version reads as 0 and takes the version-1 path.
     */
    static final int VERSION = 4;

    private Vcc4Nbt() {}

    // ---- Full tuning (+ role maps) ---------------------------------------------------------

    /** Serialize {@code s} as a tagged version-4 compound. */
    static CompoundTag write(VehicleSetup s) {
        // Starting from tuning means the scalar keys and the Version stamp are written in one
        // place, shared with callers that save only the tuning core.
        CompoundTag t = tuning(s);
        t.put("JetRoles", strings(s.jetRoles, JetRole::key));
        t.put("JetInverted", booleans(s.jetInverted));
        t.put("SwivelInputs", strings(s.swivelInputs, PartInput::key));
        // Aux settings are a list of compounds rather than a position-keyed map because each entry
        // carries three values; the position travels inside each entry as Pos.
        net.minecraft.nbt.ListTag aux = new net.minecraft.nbt.ListTag();
        s.auxSettings.forEach((pos, c) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("Pos", pos);
            e.putInt("Travel", c.travelDeg());
            e.putBoolean("Latched", c.latched());
            e.putBoolean("Inverted", c.inverted());
            aux.add(e);
        });
        t.put("AuxSettings", aux);
        // Per-motor inputs as a blockpos-keyed map, settings as a list of entries carrying their Pos.
        t.put("MachineInputs", strings(s.machineInputs, PartInput::key));
        net.minecraft.nbt.ListTag machineSettings = new net.minecraft.nbt.ListTag();
        s.machineSettings.forEach((pos, c) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("Pos", pos);
            e.putInt("Rpm", c.rpm());
            e.putBoolean("Latched", c.latched());
            e.putBoolean("Inverted", c.inverted());
            machineSettings.add(e);
        });
        t.put("MachineSettings", machineSettings);
        t.put("LinkSources", strings(s.linkSources, LinkSource::key));
        t.put("LinkToggle", booleans(s.linkToggle));
        t.put("GovernorFlipped", booleans(s.governorFlipped));
        t.put("GovernorExcluded", booleans(s.governorExcluded));
        // Trailer modes: a list of entries keyed by trailer UUID.
        net.minecraft.nbt.ListTag trailers = new net.minecraft.nbt.ListTag();
        s.trailerModes.forEach((id, mode) -> {
            CompoundTag e = new CompoundTag();
            e.putUUID("Id", id);
            // Stored as the enum's string key, which TrailerMode.byKey maps back on read.
            e.putString("Mode", mode.key());
            trailers.add(e);
        });
        t.put("TrailerModes", trailers);
        return t;
    }

    /** Tuning core (no maps). */
    static CompoundTag tuning(VehicleSetup s) {
        CompoundTag t = new CompoundTag();
        t.putInt("Version", VERSION);
        // Preset is stored by ordinal, unlike the per-part maps, and read back through
        // SteerPreset.byOrdinal, so the order of SteerPreset constants decides what a stored
        // number loads as.
        t.putInt("Preset", s.preset.ordinal());
        t.putBoolean("PresetAuto", s.presetAuto);
        int[] roles = new int[s.customRoles.length];
        for (int i = 0; i < roles.length; i++) {
            // A null custom role is written as FIXED, so after a round trip it reads back as FIXED
            // rather than null.
            roles[i] = s.customRoles[i] == null ? AxleRole.FIXED.ordinal() : s.customRoles[i].ordinal();
        }
        t.putIntArray("Roles", roles);
        int[] driven = new int[s.driven.length];
        // Booleans become 1 or 0 in an int array; readTuning treats any non-zero entry as true.
        for (int i = 0; i < driven.length; i++) driven[i] = s.driven[i] ? 1 : 0;
        t.putIntArray("Driven", driven);
        t.putIntArray("Keymap", s.keymap.toInts());
        DriveModel.Options o = s.options;
        t.putBoolean("BrakeThenReverse", o.brakeThenReverse());
        t.putBoolean("SpeedSteer", o.speedSteer());
        t.putInt("SteerTicks", o.steerTicks());
        t.putInt("Lock", o.lockDeg());
        t.putInt("MaxRpm", o.maxRpm());
        t.putInt("Reverse", o.reversePercent());
        t.putInt("ThrottleTicks", o.throttleTicks());
        t.putInt("ReleaseTicks", o.releaseTicks());
        t.putBoolean("HoldWhenStopped", o.holdWhenStopped());
        t.putBoolean("ParkBrake", o.parkBrake());
        t.putBoolean("JetsSteerAlone", s.jetsSteerWithoutBoost);
        // Written only when set, so read can tell an unset LiftHold (key absent, restored as null)
        // from an explicit false.
        if (s.liftHold != null) t.putBoolean("LiftHold", s.liftHold);
        t.putBoolean("Greeting", s.greeting);
        return t;
    }

    /**
     * Restore {@code s} from a saved compound, falling back to the legacy maps for a version-1
     * save. Starts with {@link VehicleSetup#resetToAuto()} so anything absent defaults.
     */
    static void read(CompoundTag tag, VehicleSetup s) {
        // Resetting first means a partial or empty tag leaves defaults in place instead of values
        // left over from the previous setup.
        s.resetToAuto();
        if (tag.isEmpty()) return;
        // getInt yields 0 when Version is missing, which falls into the version-1 branch below and
        // makes readTuning force PresetAuto to false.
        int version = tag.getInt("Version");
        readTuning(tag, version, s);

        if (version >= 2) {
            readStrings(tag.getCompound("JetRoles"), (pos, key) -> {
                JetRole r = JetRole.byKey(key);
                // AUTO is not stored, so that position simply has no entry.
                if (r != JetRole.AUTO) s.jetRoles.put(pos, r);
            });
            readStrings(tag.getCompound("SwivelInputs"), (pos, key) -> s.swivelInputs.put(pos, PartInput.byKey(key)));
        } else {
            // Version 1: blockpos-keyed maps holding legacy ordinals.
            CompoundTag jr = tag.getCompound("PropRoles");
            for (String k : jr.getAllKeys()) {
                Long parsed = parse(k);
                // The role is decoded before the key check, but it is stored only when the key
                // parsed and the role is not AUTO.
                JetRole role = JetRole.fromLegacyOrdinal(jr.getInt(k));
                if (parsed != null && role != JetRole.AUTO) s.jetRoles.put(parsed, role);
            }
            CompoundTag ar = tag.getCompound("AuxRoles");
            for (String k : ar.getAllKeys()) {
                Long parsed = parse(k);
                if (parsed != null) s.swivelInputs.put(parsed, PartInput.fromLegacyOrdinal(ar.getInt(k)));
            }
        }

        readBooleans(tag.getCompound("JetInverted"), s.jetInverted::put);

        // AuxSettings: travel, latch and invert in one entry.
        for (net.minecraft.nbt.Tag base : tag.getList("AuxSettings", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) base;
            // Each setting goes through sane() before it is stored, as MachineSettings and the
            // drive options also do.
            s.auxSettings.put(e.getLong("Pos"),
                    new AuxAxis.Setting(e.getInt("Travel"), e.getBoolean("Latched"), e.getBoolean("Inverted")).sane());
        }

        // MachineInputs is keyed by blockpos.
        readStrings(tag.getCompound("MachineInputs"), (pos, key) -> s.machineInputs.put(pos, PartInput.byKey(key)));
        for (net.minecraft.nbt.Tag base : tag.getList("MachineSettings", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) base;
            s.machineSettings.put(e.getLong("Pos"), new MachineAxis.Setting(
                    e.getInt("Rpm"), e.getBoolean("Latched"), e.getBoolean("Inverted")).sane());
        }

        // An unknown key parses to OFF and is skipped; an explicit OFF is kept.
        readStrings(tag.getCompound("LinkSources"), (pos, key) -> {
            LinkSource parsed = LinkSource.byKey(key);
            if (parsed != LinkSource.OFF || LinkSource.OFF.key().equals(key)) s.linkSources.put(pos, parsed);
        });
        readBooleans(tag.getCompound("LinkToggle"), s.linkToggle::put);
        // Flip/Exclude: a save without these keys leaves them clear after the reset.
        readBooleans(tag.getCompound("GovernorFlipped"), s.governorFlipped::put);
        readBooleans(tag.getCompound("GovernorExcluded"), s.governorExcluded::put);
        for (net.minecraft.nbt.Tag base : tag.getList("TrailerModes", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) base;
            // Entries without an Id are skipped; modes go through setTrailerMode rather than a
            // direct map put.
            if (e.hasUUID("Id")) s.setTrailerMode(e.getUUID("Id"), TrailerMode.byKey(e.getString("Mode")));
        }
    }

    /**
     * Apply a tuning compound IF it carries one, returning whether anything was read. A compound
     * written by {@link #tuning} always carries {@code Preset} and {@code Keymap}; anything else is
     * left untouched. Unlike {@link #read(CompoundTag, VehicleSetup)}, this does not reset first.
     */
    static boolean applyTuning(CompoundTag tag, VehicleSetup s) {
        // Both keys are required as the marker of a tuning compound; without them nothing in s
        // changes and false is returned.
        if (!tag.contains("Preset") || !tag.contains("Keymap")) return false;
        // Version is read with getInt, so a compound lacking it counts as version 0 and PresetAuto
        // is forced to false.
        readTuning(tag, tag.getInt("Version"), s);
        return true;
    }

    /** Read the tuning core into {@code s}. Does NOT reset first, callers own that decision. */
    private static void readTuning(CompoundTag tag, int version, VehicleSetup s) {
        s.preset = SteerPreset.byOrdinal(tag.getInt("Preset"));
        // Example: a version-2 save with PresetAuto true still restores false, since the flag is
        // only honoured from version 3.
        s.presetAuto = version >= 3 && tag.getBoolean("PresetAuto");
        int[] roles = tag.getIntArray("Roles");
        // A missing Roles or Driven key gives an empty array, so the setup's arrays are replaced
        // with zero-length ones rather than kept.
        s.customRoles = new AxleRole[roles.length];
        for (int i = 0; i < roles.length; i++) s.customRoles[i] = AxleRole.byOrdinal(roles[i]);
        int[] driven = tag.getIntArray("Driven");
        s.driven = new boolean[driven.length];
        for (int i = 0; i < driven.length; i++) s.driven[i] = driven[i] != 0;
        // The Keymap check matters for read, which does not require the key; applyTuning has
        // already made sure it exists.
        s.keymap = tag.contains("Keymap") ? Keymap.fromInts(tag.getIntArray("Keymap")) : Keymap.defaults();

        DriveModel.Options d = DriveModel.Options.DEFAULT;
        // Every field except SpeedSteer falls back to DriveModel.Options.DEFAULT when its key is
        // absent; SpeedSteer, and JetsSteerAlone below, read as false instead. The built options
        // then go through sane().
        s.options = new DriveModel.Options(
                tag.contains("BrakeThenReverse") ? tag.getBoolean("BrakeThenReverse") : d.brakeThenReverse(),
                tag.getBoolean("SpeedSteer"),
                tag.contains("SteerTicks") ? tag.getInt("SteerTicks") : d.steerTicks(),
                tag.contains("Lock") ? tag.getInt("Lock") : d.lockDeg(),
                tag.contains("MaxRpm") ? tag.getInt("MaxRpm") : d.maxRpm(),
                tag.contains("Reverse") ? tag.getInt("Reverse") : d.reversePercent(),
                tag.contains("ThrottleTicks") ? tag.getInt("ThrottleTicks") : d.throttleTicks(),
                tag.contains("ReleaseTicks") ? tag.getInt("ReleaseTicks") : d.releaseTicks(),
                tag.contains("HoldWhenStopped") ? tag.getBoolean("HoldWhenStopped") : d.holdWhenStopped(),
                // A save without this key inherits the default rather than false.
                tag.contains("ParkBrake") ? tag.getBoolean("ParkBrake") : d.parkBrake()).sane();
        s.jetsSteerWithoutBoost = tag.getBoolean("JetsSteerAlone");
        // A missing LiftHold stays unset; a missing Greeting defaults to on.
        s.liftHold = tag.contains("LiftHold") ? tag.getBoolean("LiftHold") : null;
        // Example: no Greeting key gives true, Greeting false gives false, Greeting true gives
        // true.
        s.greeting = !tag.contains("Greeting") || tag.getBoolean("Greeting");
    }

    // ---- Couplers --------------------------------------------------------------------------

    /** Serialize a blockpos-keyed coupler flag map. */
    static CompoundTag couplers(Map<Long, Boolean> flipped) {
        // Couplers share the boolean map encoding, so readCouplers reverses it with readBooleans.
        return booleans(flipped);
    }

    /** Restore the coupler map. Malformed keys are skipped. */
    static Map<Long, Boolean> readCouplers(CompoundTag tag) {
        Map<Long, Boolean> flipped = new HashMap<>();
        readBooleans(tag, flipped::put);
        return flipped;
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** {@code Map<blockpos, enum>} -> {@code CompoundTag{ "<pos>" : key }}. */
    private static <V> CompoundTag strings(Map<Long, V> map, Function<V, String> key) {
        CompoundTag t = new CompoundTag();
        // Long.toString writes negative packed positions with a leading minus sign, which parse
        // reads back unchanged.
        map.forEach((pos, v) -> t.putString(Long.toString(pos), key.apply(v)));
        return t;
    }

    private static CompoundTag booleans(Map<Long, Boolean> map) {
        CompoundTag t = new CompoundTag();
        map.forEach((pos, v) -> t.putBoolean(Long.toString(pos), v));
        return t;
    }

    /**
     * Hands each parsed position and its string value to put; a key that is not a long is dropped
     * without error.
     */
    private static void readStrings(CompoundTag t, BiConsumer<Long, String> put) {
        for (String k : t.getAllKeys()) {
            Long pos = parse(k);
            if (pos != null) put.accept(pos, t.getString(k));
        }
    }

    private static void readBooleans(CompoundTag t, BiConsumer<Long, Boolean> put) {
        for (String k : t.getAllKeys()) {
            Long pos = parse(k);
            if (pos != null) put.accept(pos, t.getBoolean(k));
        }
    }

    /** {@code Map<blockpos, Double>} -> {@code CompoundTag{ "<pos>" : double }}. */
    static CompoundTag doubles(Map<Long, Double> map) {
        CompoundTag t = new CompoundTag();
        map.forEach((pos, v) -> t.putDouble(Long.toString(pos), v));
        return t;
    }

    /** {@code Map<blockpos, Integer>} -> {@code CompoundTag{ "<pos>" : int }}. */
    static CompoundTag ints(Map<Long, Integer> map) {
        CompoundTag t = new CompoundTag();
        map.forEach((pos, v) -> t.putInt(Long.toString(pos), v));
        return t;
    }

    /** Read a {@link #doubles} tag back into a map, skipping malformed keys. */
    static Map<Long, Double> readDoubles(CompoundTag tag) {
        Map<Long, Double> out = new HashMap<>();
        for (String k : tag.getAllKeys()) {
            Long pos = parse(k);
            if (pos != null) out.put(pos, tag.getDouble(k));
        }
        return out;
    }

    /** Read a {@link #ints} tag back into a map, skipping malformed keys. */
    static Map<Long, Integer> readInts(CompoundTag tag) {
        Map<Long, Integer> out = new HashMap<>();
        for (String k : tag.getAllKeys()) {
            Long pos = parse(k);
            if (pos != null) out.put(pos, tag.getInt(k));
        }
        return out;
    }

    /**
     * Returns a boxed Long so callers can use null to mean the key was not a number;
     * Long.parseLong also rejects values outside the long range.
     */
    private static Long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null; // malformed key: skip rather than crash
        }
    }
}
