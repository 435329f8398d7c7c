/*
 * Groups the craft's burners and vents by the balloon they feed, measures each balloon, and writes
 * the heaters' redstone signals. rescan finds the heaters. read then rebuilds the groups each
 * pass, reusing a group object while its balloon persists, so its dither and driven flag survive.
 * fillPressure, choose and cells or passiveLift prepare the altitude law's input. drive writes one
 * need per driven balloon, in the same order cells produced them. The driving flag, set by drive
 * and cleared by handBack, decides whether heaters are returned to their own redstone.
 */
package com.alsator.vccmk4.air;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.air.core.AltitudeLaw;
import com.alsator.vccmk4.air.core.BurnerDither;
import com.alsator.vccmk4.air.core.PressureModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * A craft's balloons, driven through the redstone signal of the burners and vents that feed them.
 *
 * <p>Heaters that reach no balloon are held at signal 1 while we drive.
 */
final class AerialLift {

    /** Vents are only written on ticks that are a multiple of this. */
    static final int VENT_PERIOD = 4;

    /** A balloon and the heaters that feed it. */
    static final class Group {
        /**
         * Compared by reference only, through the identity map.
         */
        final Object balloon;
        /**
         * Filled in sorted scan order each read; dials and the dither's signals line up with this
         * list by index.
         */
        final List<BlockPos> heaters = new ArrayList<>();
        /** The lowest heater's position packed to a long: the id the pilot picks a balloon by. */
        long id;
        /** Whether the controller drives this balloon. */
        boolean driven = true;

        // One signal for the whole balloon, dithered across its heaters.
        final BurnerDither dither = new BurnerDither();

        /** A vent feeds this balloon steam rather than hot air. */
        boolean vent;

        /** {@code "hot_air"} or {@code "steam"}. */
        String kind = "hot_air";

        /** The gas currently held. */
        double gas;

        /** The volume it can hold. */
        double capacity;

        /** Lift per unit of gas, measured as {@code lift / gas}; 1.5 when that cannot be measured. */
        double strength = 1.5;

        /** The lift force right now. */
        double lift;

        /** The balloon's target volume. */
        double target;

        /** The balloon's volume change as last read. */
        double change;

        /** The heaters' current gas output, summed. */
        double output;

        /** The summed full output of the heaters, capped by the capacity. */
        double maxGas;

        /** The air pressure at the balloon, {@link Double#NaN} when unmeasurable. */
        double pressure = Double.NaN;

        /** The balloon's centre, balloon-local; null when unknown. */
        @Nullable
        Vector3d centre;

        /** Each heater's full output, in heater order. */
        double[] dials = new double[0];

        /**
         * A new group starts driven until choose says otherwise.
         */
        Group(Object balloon) {
            this.balloon = balloon;
        }

        /** This balloon as one cell for the altitude law. */
        AltitudeLaw.Cell cell(double airRead) {
            return new AltitudeLaw.Cell(gas, capacity, strength, pressure, maxGas, airRead);
        }

        /** The buoyancy it holds up: gas times strength times pressure (1 when unknown) times {@code airRead}. */
        double force(double airRead) {
            // Example: gas 10, strength 1.5, unknown pressure and an air read of 0.8 give 10 * 1.5
            // * 1 * 0.8 = 12. Negative gas counts as 0.
            double load = Double.isFinite(pressure) ? pressure : 1.0;
            return Math.max(0.0, gas) * strength * load * airRead;
        }
    }

    /** The burner and vent positions found by the last scan, sorted. */
    private final List<BlockPos> heaters = new ArrayList<>();

    /**
     * Each heater's last known balloon, keyed by position. Remembered while the heater is still found, so a heater
     * that cannot name its balloon for a while stays grouped with the one it fed.
     */
    private final Map<BlockPos, Object> home = new HashMap<>();

    /** Each balloon's group, keyed by reference identity. */
    private final Map<Object, Group> byBalloon = new IdentityHashMap<>();

    private final List<Group> groups = new ArrayList<>();

    /** Heaters with no known balloon. */
    private final List<BlockPos> pending = new ArrayList<>();

    /** True from the first drive until the heaters are handed back. */
    private boolean driving;

    /**
     * Re-locate the heaters from a block entity scan. Remembered balloons are kept only for heaters still found.
     */
    void rescan(List<BlockEntity> all) {
        heaters.clear();
        for (BlockEntity be : all) {
            if (AerialReflect.isBurner(be) || AerialReflect.isVent(be)) {
                // The immutable copy is stored because positions outlive the scan and serve as map
                // keys.
                heaters.add(be.getBlockPos().immutable());
            }
        }
        // A sorted order keeps grouping, dial order and balloon ids stable from one scan to the
        // next.
        heaters.sort(Comparator.naturalOrder());
        // A heater that is gone releases its remembered balloon too.
        home.keySet().retainAll(heaters);
    }

    List<BlockPos> heaters() {
        return heaters;
    }

    List<Group> groups() {
        return groups;
    }

    /** Heaters with no known balloon. */
    int pending() {
        return pending.size();
    }

    boolean driving() {
        return driving;
    }

    /**
     * Group the heaters by the balloon each feeds and read that balloon.
     *
     * @param body the craft whose frame the balloon centres are given in; null leaves the pressure unmeasured here
     */
    void read(ServerLevel level, @Nullable Object body, PressureModel model) {
        // Groups are rebuilt from scratch, but an existing group is found by balloon so its
        // dither, driven flag and measurements carry over.
        Map<Object, Group> next = new IdentityHashMap<>();
        List<Group> rebuilt = new ArrayList<>();
        // Heaters held at 1 last pass, so one that now feeds a balloon we do not drive is returned.
        List<BlockPos> held = new ArrayList<>(pending);
        pending.clear();

        for (BlockPos heater : heaters) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, heater);
            // A heater whose block entity is missing this tick is neither grouped nor pending.
            if (be == null) continue;
            Object balloon = AerialReflect.balloonOf(be);
            if (balloon != null) {
                home.put(heater, balloon);
            } else {
                // With no balloon named now, the last remembered one stands in.
                balloon = home.get(heater);
            }
            if (balloon == null) {
                // No balloon now and none remembered.
                pending.add(heater);
                continue;
            }
            // The first heater seen for a balloon this pass resets that group; later heaters just
            // append.
            Group group = next.get(balloon);
            if (group == null) {
                group = byBalloon.get(balloon);
                if (group == null) group = new Group(balloon);
                // Rebuilt each pass.
                group.heaters.clear();
                group.vent = false;
                group.kind = "hot_air";
                next.put(balloon, group);
                rebuilt.add(group);
            }
            group.heaters.add(heater);
            if (driving && !group.driven && held.contains(heater)) AerialReflect.handBack(be);
            if (AerialReflect.isVent(be)) {
                // One vent makes the whole balloon a steam balloon.
                group.vent = true;
                group.kind = "steam";
            }
        }

        // A balloon no heater named this pass is dropped along with its group and dither.
        byBalloon.clear();
        byBalloon.putAll(next);
        groups.clear();
        groups.addAll(rebuilt);

        for (Group group : groups) {
            long id = Long.MAX_VALUE;
            // Lowest heater by natural order: the stable name of the balloon.
            BlockPos base = null;
            for (BlockPos p : group.heaters) {
                // Every group has at least one heater, so base is always found and the id is that
                // heater's packed position.
                if (base == null || p.compareTo(base) < 0) base = p;
            }
            if (base != null) id = base.asLong();
            group.id = id;
            group.capacity = AerialReflect.capacity(group.balloon);
            group.gas = AerialReflect.filled(group.balloon);
            group.target = AerialReflect.target(group.balloon);
            group.lift = AerialReflect.lift(group.balloon);
            group.change = AerialReflect.volumeChange(group.balloon);
            // Example: lift 45 over gas 15 gives 3. Near-empty gas (1e-06 or less) or a non-finite
            // lift falls back to 1.5.
            group.strength = group.gas > 1e-06 && Double.isFinite(group.lift) ? group.lift / group.gas : 1.5;
            double[] dials = new double[group.heaters.size()];
            double sum = 0.0;
            double rate = 0.0;
            for (int i = 0; i < dials.length; i++) {
                BlockEntity fan = SableBridge.getBlockEntityOnContraption(level, group.heaters.get(i));
                // A heater whose entity is missing counts as 0 full output and adds no gas rate,
                // but keeps its slot so indexes stay aligned.
                dials[i] = fan == null ? 0.0 : AerialReflect.fullOutput(fan);
                sum += dials[i];
                if (fan != null) rate += AerialReflect.gasOutput(fan);
            }
            group.dials = dials;
            group.output = rate;
            // Example: heaters able to give 140 into a capacity of 100 give a maxGas of 100.
            group.maxGas = Math.min(group.capacity, sum);
            group.centre = AerialReflect.centre(group.balloon);
            // The air pressure at the balloon's place in the world; the model is the fallback when the read is not finite.
            double unit = Double.NaN;
            if (group.centre != null && body != null) {
                Vector3d world = SableBridge.localToWorld(body, new Vector3d(group.centre));
                if (world != null) {
                    unit = AerialReflect.airPressure(level, world);
                    if (!Double.isFinite(unit)) unit = model.at(world.y);
                }
            }
            group.pressure = Double.isFinite(unit) ? unit : Double.NaN;
        }
    }

    /**
     * Give every balloon whose pressure could not be measured the fallback pressure.
     */
    void fillPressure(double fallback) {
        for (Group group : groups) {
            // Only unmeasured balloons are filled; measured ones keep their own reading.
            if (!Double.isFinite(group.pressure)) group.pressure = fallback;
        }
    }

    /**
     * Choose which balloons the controller drives. A balloon that stops being driven while we drive is handed back at once.
     */
    void choose(ServerLevel level, LongPredicate driven) {
        for (Group group : groups) {
            boolean want = driven.test(group.id);
            // A balloon leaving control gets its heaters back at once, but only while we drive,
            // since otherwise they were never taken.
            if (group.driven && !want && driving) handBack(level, group);
            group.driven = want;
        }
    }

    /** The driven balloons as cells, each at the air read the function gives it. */
    List<AltitudeLaw.Cell> cells(ToDoubleFunction<Group> airOf) {
        List<AltitudeLaw.Cell> cells = new ArrayList<>(groups.size());
        for (Group group : groups) {
            // Only driven balloons are listed, in group order, which is the order drive reads
            // needs in.
            if (group.driven) cells.add(group.cell(airOf.applyAsDouble(group)));
        }
        return cells;
    }

    /**
     * The buoyancy the balloons that are not driven hold up at this air read.
     */
    double passiveLift(double airRead) {
        double lift = 0.0;
        for (Group group : groups) {
            if (!group.driven) lift += group.force(airRead);
        }
        return lift;
    }

    /**
     * Write each driven balloon's heaters their signals, and light the heaters with no balloon.
     */
    void drive(ServerLevel level, double[] needs, long tick) {
        drive(level, needs, tick, true);
    }

    /**
     * Write the driven balloons' heaters from {@code needs}, one entry per driven balloon, and set the heaters with no
     * balloon to 1 or 0 as {@code lightPending} says.
     */
    private void drive(ServerLevel level, double[] needs, long tick, boolean lightPending) {
        this.driving = true;
        // index counts driven groups only, so needs[index] matches the cells list. Extra groups
        // past the end of needs are left unwritten.
        int index = -1;
        for (Group group : groups) {
            if (!group.driven) continue;
            index++;
            if (index >= needs.length) break;
            // Vents are written only every VENT_PERIOD ticks.
            if (group.vent && tick % VENT_PERIOD != 0L) continue;
            int[] signals = group.dither.signals(needs[index], group.dials);
            for (int i = 0; i < signals.length; i++) {
                BlockEntity be = SableBridge.getBlockEntityOnContraption(level, group.heaters.get(i));
                // Only changed signals are written, so steady balloons cause no block updates.
                if (be != null && AerialReflect.signal(be) != signals[i]) {
                    AerialReflect.setSignal(be, signals[i]);
                }
            }
        }

        // The heaters with no balloon to feed.
        for (BlockPos p : pending) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p);
            // Unfed heaters are held at 1 while driving and at 0 while banking.
            int signal = lightPending ? 1 : 0;
            if (be != null && AerialReflect.signal(be) != signal) {
                AerialReflect.setSignal(be, signal);
            }
        }
    }

    /**
     * Run the driven balloons' heaters down to zero and put out the heaters with no balloon, while still holding them.
     * Unlike {@link #handBack}, nothing is returned to redstone.
     */
    void bank(ServerLevel level, long tick) {
        // Zero needs, one per driven balloon, let the dither wind the heaters down. driving stays
        // true, so the heaters remain ours.
        int driven = 0;
        for (Group group : groups) if (group.driven) driven++;
        drive(level, new double[driven], tick, false);
    }

    /**
     * True while any driven balloon's heater gets a redstone signal.
     */
    boolean redstoneWouldLight(ServerLevel level) {
        for (Group group : groups) {
            if (!group.driven) continue;
            for (BlockPos heater : group.heaters) {
                // Any neighbour signal on one heater is enough to report true.
                if (level.getBestNeighborSignal(heater) > 0) return true;
            }
        }
        return false;
    }

    /** Return every heater to its own redstone. */
    void handBack(ServerLevel level) {
        // Heaters are touched only if drive has taken them since the last hand back.
        if (!driving) return;
        driving = false;
        for (BlockPos p : heaters) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p);
            if (be != null) AerialReflect.handBack(be);
        }
        // A fresh start begins without leftover dither.
        for (Group group : groups) group.dither.reset();
    }

    /**
     * Hands back one balloon's heaters without clearing driving, so the other balloons stay under
     * control.
     */
    private static void handBack(ServerLevel level, Group group) {
        for (BlockPos p : group.heaters) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p);
            if (be != null) AerialReflect.handBack(be);
        }
        group.dither.reset();
    }

    /** The heaters' gas output summed over all balloons. */
    double output() {
        double total = 0.0;
        for (Group group : groups) total += group.output;
        return total;
    }

    /** Heaters currently lit by the dither. */
    int lit() {
        int lit = 0;
        for (Group group : groups) lit += group.dither.lit();
        return lit;
    }
}
