/*
 * Converts the saved travel records to and from Minecraft CompoundTag form, with one write/read
 * pair per record: wait progress, the service loop, the route runner's timers, the cargo snapshot
 * and a cached route. Each writer stores fields under fixed keys and its reader fetches the same
 * keys, so the keys tie the two halves together and the order of the puts does not matter.
 * Renaming a key in only one half makes the other half read the getter's default. The schedule
 * writer nests the progress writer under Wait, and the cargo pair shares the counts helpers.
 * Readers fall back to a default for an unknown enum value, and the route reader returns null
 * instead of throwing.
 */
package com.alsator.vccmk4.route;

import com.alsator.surveyor.core.CargoSnapshot;
import com.alsator.surveyor.core.PathNetwork;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.ScheduleRun;
import com.alsator.surveyor.core.StopRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;

/**
 * NBT (de)serialisation for the travel state records. Enum fields fall back to a default on an unknown value.
 *
 * <ul>
 *   <li>{@link StopRules.Progress.Saved} – title-wait progress;</li>
 *   <li>{@link ScheduleRun.Saved} – the single-stop service loop;</li>
 *   <li>{@link RouteRunner.Travel} – the departure / joining / blocked / recovery timers.</li>
 * </ul>
 */
public final class TravelNbt {
    private TravelNbt() {}

    // ---- title-wait progress -------------------------------------------------------------------

    public static CompoundTag progress(StopRules.Progress.Saved p) {
        CompoundTag t = new CompoundTag();
        t.putLong("Arrived", p.arrived());
        t.putIntArray("Current", p.current());
        t.put("Since", new LongArrayTag(p.since()));
        return t;
    }

    /**
     * Reads back the three keys written above; an absent key comes back from the CompoundTag
     * getters as 0 or an empty array, so an empty tag yields a zeroed record instead of failing.
     */
    public static StopRules.Progress.Saved progress(CompoundTag t) {
        return new StopRules.Progress.Saved(
                t.getLong("Arrived"), t.getIntArray("Current"), t.getLongArray("Since"));
    }

    // ---- single-stop service loop --------------------------------------------------------------

    public static CompoundTag schedule(ScheduleRun.Saved s) {
        CompoundTag t = new CompoundTag();
        t.putInt("Entry", s.entry());
        // The enum is saved by its constant name, so renaming a ScheduleRun.State constant makes
        // existing saves load as PRE_TRANSIT.
        t.putString("State", s.state().name());
        t.putInt("Cooldown", s.cooldown());
        t.putBoolean("Paused", s.paused());
        t.putBoolean("Completed", s.completed());
        t.putBoolean("Held", s.held());
        t.putString("Title", s.title());
        t.putInt("Throttle", s.throttle());
        t.putInt("Target", s.target());
        t.putString("Status", s.status());
        // Wait is written only for a non-null progress, and the reader maps its absence back to
        // null, so null survives the round trip.
        if (s.progress() != null) {
            t.put("Wait", progress(s.progress()));
        }
        return t;
    }

    public static ScheduleRun.Saved schedule(CompoundTag t) {
        ScheduleRun.State state;
        try {
            // valueOf throws IllegalArgumentException for any string that is not an exact constant
            // name, and that case takes the PRE_TRANSIT default below.
            state = ScheduleRun.State.valueOf(t.getString("State"));
        } catch (IllegalArgumentException e) {
            state = ScheduleRun.State.PRE_TRANSIT;
        }
        // Arguments follow the Saved constructor, not the write order: Status comes last here,
        // after the optional Wait record.
        return new ScheduleRun.Saved(t.getInt("Entry"), state, t.getInt("Cooldown"),
                t.getBoolean("Paused"), t.getBoolean("Completed"), t.getBoolean("Held"),
                t.getString("Title"), t.getInt("Throttle"), t.getInt("Target"),
                t.contains("Wait") ? progress(t.getCompound("Wait")) : null, t.getString("Status"));
    }

    // ---- route runner state ---------------------------------------------------------------------

    public static CompoundTag runtime(RouteRunner.Travel x) {
        CompoundTag t = new CompoundTag();
        // The resume state is stored by its key field rather than its enum name, so the reader
        // below matches on key.
        t.putString("Resume", x.resumeTo().key);
        t.putLong("StateSince", x.stateSince());
        t.putDouble("LapTravel", x.lapTravel());
        t.putLong("LapStart", x.lapStart());
        t.putDouble("Departed", x.departedFrom());
        t.putDouble("LastToStop", x.lastToStop());
        t.putInt("Joined", x.joinedTicks());
        t.putInt("Blocked", x.blockedTicks());
        t.putInt("Clear", x.clearTicks());
        t.putInt("Stuck", x.stuckTicks());
        t.putInt("Tries", x.tries());
        t.putInt("TryTicks", x.tryTicks());
        t.putDouble("TryFrom", x.tryFrom());
        t.putDouble("TryOffset", x.tryOffset());
        t.putString("StuckWhy", x.stuckWhy());
        return t;
    }

    public static RouteRunner.Travel runtime(CompoundTag t) {
        // RUNNING is kept when no state's key equals the stored string; the scan has no break, so
        // if two states shared a key the later one in declaration order would be chosen.
        RouteRunner.State resume = RouteRunner.State.RUNNING;
        for (RouteRunner.State s : RouteRunner.State.values()) {
            if (s.key.equals(t.getString("Resume"))) {
                resume = s;
            }
        }
        return new RouteRunner.Travel(resume, t.getLong("StateSince"),
                t.getDouble("LapTravel"), t.getLong("LapStart"), t.getDouble("Departed"),
                t.getDouble("LastToStop"), t.getInt("Joined"), t.getInt("Blocked"),
                t.getInt("Clear"), t.getInt("Stuck"), t.getInt("Tries"), t.getInt("TryTicks"),
                t.getDouble("TryFrom"), t.getDouble("TryOffset"), t.getString("StuckWhy"));
    }

    // ---- cargo snapshot -------------------------------------------------------------------------

    private static CompoundTag counts(Map<String, Long> m) {
        CompoundTag t = new CompoundTag();
        // Each map entry becomes one long tag named by its map key.
        m.forEach(t::putLong);
        return t;
    }

    private static Map<String, Long> counts(CompoundTag t) {
        Map<String, Long> m = new HashMap<>();
        for (String key : t.getAllKeys()) {
            // Negative stored counts are clamped to zero, so -5 reads as 0; the returned HashMap
            // has no defined key order.
            m.put(key, Math.max(0L, t.getLong(key)));
        }
        return m;
    }

    public static CompoundTag cargo(CargoSnapshot s) {
        CompoundTag t = new CompoundTag();
        t.put("Items", counts(s.itemCounts()));
        t.put("Stacks", counts(s.stackCounts()));
        t.put("Fluids", counts(s.fluidCounts()));
        t.putInt("Idle", s.idleAtSample());
        t.putLong("At", s.sampledAt());
        t.putBoolean("Known", s.known());
        return t;
    }

    /**
     * A missing Items, Stacks or Fluids compound reads as an empty tag and gives an empty count
     * map rather than an exception.
     */
    public static CargoSnapshot cargo(CompoundTag t) {
        return new CargoSnapshot(counts(t.getCompound("Items")), counts(t.getCompound("Stacks")),
                counts(t.getCompound("Fluids")), t.getInt("Idle"),
                t.getLong("At"), t.getBoolean("Known"));
    }

    // ---- cached route network -------------------------------------------------------------------

    public static CompoundTag network(PathNetwork.Route r) {
        CompoundTag t = new CompoundTag();
        // Legs and Turns are parallel sequences: the reader expects exactly one transfer between
        // each pair of consecutive legs.
        ListTag legs = new ListTag(), turns = new ListTag();
        for (PathNetwork.Leg leg : r.legs()) {
            CompoundTag l = new CompoundTag();
            l.putUUID("Pathway", leg.pathway());
            l.putDouble("From", leg.from());
            l.putDouble("To", leg.to());
            legs.add(l);
        }
        for (PathNetwork.Transfer x : r.transfers()) {
            CompoundTag u = new CompoundTag();
            u.putUUID("From", x.from());
            u.putUUID("To", x.to());
            u.putDouble("FromS", x.fromS());
            u.putDouble("ToS", x.toS());
            u.putDouble("Turn", x.turn());
            u.putDouble("X", x.x());
            u.putDouble("Z", x.z());
            turns.add(u);
        }
        t.put("Legs", legs);
        t.put("Turns", turns);
        t.putDouble("Seconds", r.seconds());
        t.putUUID("Station", r.station());
        t.putInt("Node", r.stationNode());
        return t;
    }

    public static PathNetwork.Route network(CompoundTag t) {
        // Any RuntimeException while reading makes the whole route unreadable rather than partly
        // loaded.
        try {
            List<PathNetwork.Leg> legs = new ArrayList<>();
            List<PathNetwork.Transfer> transfers = new ArrayList<>();
            // The TAG_COMPOUND filter makes a list of any other element type read as empty, which
            // then fails the leg check below.
            ListTag legTags = t.getList("Legs", Tag.TAG_COMPOUND);
            ListTag turnTags = t.getList("Turns", Tag.TAG_COMPOUND);
            for (int i = 0; i < legTags.size(); i++) {
                CompoundTag l = legTags.getCompound(i);
                legs.add(new PathNetwork.Leg(l.getUUID("Pathway"), l.getDouble("From"), l.getDouble("To")));
            }
            for (int i = 0; i < turnTags.size(); i++) {
                CompoundTag u = turnTags.getCompound(i);
                // Transfer takes from, fromS, to, toS in that order, which differs from the write
                // order, so the keys rather than positions carry each value.
                transfers.add(new PathNetwork.Transfer(
                        u.getUUID("From"), u.getDouble("FromS"),
                        u.getUUID("To"), u.getDouble("ToS"), u.getDouble("Turn"),
                        u.getDouble("X"), u.getDouble("Z")));
            }
            // A route needs at least one leg and exactly one transfer fewer than it has legs:
            // three legs with two turns load, while three legs with three turns read as null.
            if (legs.isEmpty() || transfers.size() != legs.size() - 1) {
                return null;
            }
            return new PathNetwork.Route(legs, transfers, t.getDouble("Seconds"),
                    t.getUUID("Station"), t.getInt("Node"));
        } catch (RuntimeException e) {
            return null; // a damaged entry reads as no route
        }
    }
}
