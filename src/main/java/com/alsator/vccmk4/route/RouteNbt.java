/*
 * Converts the route runner's saved state, the plant model and the route options to and from
 * CompoundTag. Each write and read pair must use the same key names. Readers tolerate missing
 * keys, since CompoundTag getters return 0, an empty string or false. Where 0 would be a real
 * value, contains decides the fallback of -1 or true instead.
 */
package com.alsator.vccmk4.route;

import com.alsator.surveyor.core.Comfort;
import com.alsator.surveyor.core.PlantModel;
import com.alsator.surveyor.core.RouteRunner;

import net.minecraft.nbt.CompoundTag;

/**
 * NBT reading and writing of the route runner's saved state, the plant model and the route options.
 */
public final class RouteNbt {

    public static final int VERSION = 1;

    private RouteNbt() {}

    public static CompoundTag writeSaved(RouteRunner.Saved r) {
        var t = new CompoundTag();
        // The state is stored by its key, not its ordinal, so reordering the enum does not change
        // saves.
        t.putString("State", r.state().key);
        t.putString("Reason", r.reason());
        t.putDouble("S", r.s());
        t.putInt("NextStop", r.nextStop());
        t.putInt("WaitingAt", r.waitingAt());
        t.putLong("WaitingSince", r.waitingSince());
        t.putInt("SendTo", r.sendTo());
        t.putBoolean("Recall", r.recallToStart());
        t.putInt("Laps", r.laps());
        t.putDouble("LastLap", r.lastLap());
        return t;
    }

    public static RouteRunner.Saved readSaved(CompoundTag t) {
        // A missing or unknown key leaves PAUSED; the loop has no break, so the last matching
        // state wins.
        var state = RouteRunner.State.PAUSED;
        var key = t.getString("State");
        for (var s : RouteRunner.State.values()) {
            if (s.key.equals(key)) {
                state = s;
            }
        }
        // Example: a tag without WaitingAt reads -1 rather than 0, so no node index is mistaken
        // for waiting at node 0; SendTo and LastLap fall back the same way.
        return new RouteRunner.Saved(state, t.getString("Reason"), t.getDouble("S"),
                t.getInt("NextStop"), t.contains("WaitingAt") ? t.getInt("WaitingAt") : -1,
                t.getLong("WaitingSince"), t.contains("SendTo") ? t.getInt("SendTo") : -1,
                t.getBoolean("Recall"), t.getInt("Laps"),
                t.contains("LastLap") ? t.getDouble("LastLap") : -1);
    }

    public static CompoundTag writePlant(PlantModel p) {
        var t = new CompoundTag();
        t.putDouble("K", p.k());
        t.putDouble("Tau", p.tau());
        t.putDouble("TauBrake", p.tauBrake());
        t.putInt("Samples", p.samples());
        t.putInt("BrakeSamples", p.brakeSamples());
        t.putDouble("SkidGain", p.skidGain());
        return t;
    }

    /**
     * @param def returned when the tag is null or holds no plant model
     */
    public static PlantModel readPlant(CompoundTag t, PlantModel def) {
        // The presence of K alone decides whether a plant model was stored; the other fields then
        // read as 0 if missing.
        if (t == null || !t.contains("K")) {
            return def;
        }
        return new PlantModel(t.getDouble("K"), t.getDouble("Tau"), t.getDouble("TauBrake"),
                t.getInt("Samples"), t.getInt("BrakeSamples"), t.getDouble("SkidGain"));
    }

    public static CompoundTag writeOptions(RouteRunner.Options o) {
        var t = new CompoundTag();
        t.putDouble("Cruise", o.cruiseOverride());
        // A null comfort override is stored as an empty string, which readOptions turns back into
        // null.
        t.putString("Comfort", o.comfortOverride() == null ? "" : o.comfortOverride().key);
        t.putBoolean("StartOnAssign", o.startOnAssign());
        t.putBoolean("Horn", o.hornWhenBlocked());
        return t;
    }

    public static RouteRunner.Options readOptions(CompoundTag t) {
        // An empty tag gives DEFAULT, while a tag that holds only some keys is read field by
        // field.
        if (t == null || t.isEmpty()) {
            return RouteRunner.Options.DEFAULT;
        }
        var key = t.getString("Comfort");
        // A missing Cruise reads as 0, and missing StartOnAssign or Horn read as true.
        return new RouteRunner.Options(t.getDouble("Cruise"),
                key.isEmpty() ? null : Comfort.byKey(key),
                !t.contains("StartOnAssign") || t.getBoolean("StartOnAssign"),
                !t.contains("Horn") || t.getBoolean("Horn"));
    }
}
