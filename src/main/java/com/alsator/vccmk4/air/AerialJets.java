/*
 * Keeps the craft's direct jets on body 0 and measures their thrust. rescan rebuilds the list from
 * a scan and carries each jet's level, command, aim and hold across by block position. Each tick
 * read refreshes the readings. actuators then sets each jet's job, limit, force column and band,
 * which windowed, drive, measured, forward and anyTrouble rely on, so it must run before them.
 * drive turns the split's pushes into ramped levels and fires them, and settle and release hand
 * the jets back to their own redstone.
 */
package com.alsator.vccmk4.air;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.Vcc4DirectJets;
import com.alsator.vccmk4.Vcc4Scanner;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.Feel;
import com.alsator.vccmk4.air.core.JetRamp;
import com.alsator.vccmk4.air.core.ThrustSplit;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.ThrustCommand;
import com.alsator.vcu.core.Axis6;
import com.alsator.vcu.core.BodyFrame;
import com.alsator.vcu.core.V3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * A craft's <em>direct</em> jets on its own body, and the craft's thrust measured from them.
 */
final class AerialJets {

    static final class Jet {
        final Vcc4Scanner.Prop prop;
        final BlockPos pos;
        String name = "";
        @Nullable
        Vcc4DirectJets.Reading reading;
        V3 direction = V3.UNIT_Y;
        /**
         * Six entries: this jet's force on each body axis per unit of push, already masked by its
         * job; measured and forward both weight by it.
         */
        double[] column = new double[6];
        /** The band's top: the ceiling scaled by the clear share and the limit, 0 when the jet is off. */
        double hi;
        /** The full force at a command of 1. */
        double ceiling;
        /** The push this jet was given this tick, never below 0. */
        double push;
        /**
         * The value last sent to the jet, always derived from level through ThrustCommand.forKind;
         * 0 when the jet is off, cut or handed back.
         */
        double command;
        /**
         * Set only when the last command came back DRIVEN; while set, read leaves level alone
         * because the level is ours to ramp.
         */
        boolean held;
        /** The job in force this tick: the player's choice, or the proposed one when none is set. */
        AerialSetup.EngineJob job = AerialSetup.EngineJob.AUTO;
        /** The jet's push as a share of its own full output, 0..1. */
        double level;
        /** The proposed level this tick, before the ramp; {@link Double#NaN} when there is none. */
        double aim;
        /**
         * The jet was taken by another console this tick. While set the jet cannot be fired through us: our output
         * is cut and the reason reported.
         */
        boolean foreign;
        /** The limit in force this tick, 0..100 percent of the jet's output. */
        int limit = 100;

        Jet(Vcc4Scanner.Prop prop) {
            this.prop = prop;
            this.pos = prop.pos();
        }

        /** The full force scaled by the newest read's clear share, so an output that lost its channel does not keep level. */
        double full() {
            // Example: ceiling 200 and clear 0.5 give 100. A clear of 0 is floored to 1e-06,
            // giving 0.0002, so full stays above 0 whenever the ceiling does. With no reading, the
            // ceiling is used as is.
            return ceiling * (reading == null ? 1.0 : Math.max(1e-06, Math.min(1.0, reading.clear())));
        }

        JetKind kind() {
            // Before the first read, the scanned kind stands in.
            return reading != null ? reading.kind() : prop.kind();
        }

        JetSupply supply() {
            return reading != null ? reading.supply() : JetSupply.NONE;
        }

        boolean out() {
            return supply().out();
        }
    }

    private final List<Jet> jets = new ArrayList<>();

    /**
     * Only direct props on body 0 are kept. Job, limit, column, band and ceiling are not carried
     * because actuators recomputes them. push and foreign start fresh.
     */
    void rescan(Vcc4Scanner.Scan scan) {
        List<Jet> fresh = new ArrayList<>();
        for (Vcc4Scanner.Prop prop : scan.props()) {
            if (!prop.direct()) continue;
            if (prop.body() != 0) continue;
            // find reads the old list, which is why that list is cleared only after the loop.
            Jet old = find(prop.pos());
            Jet keep = new Jet(prop);
            if (old != null) {
                // Carried across a rescan so level and command do not jump.
                keep.reading = old.reading;
                keep.command = old.command;
                keep.level = old.level;
                keep.aim = old.aim;
                keep.held = old.held;
            }
            fresh.add(keep);
        }
        jets.clear();
        jets.addAll(fresh);
        // Names run in list order: T1..Tn.
        for (int i = 0; i < jets.size(); i++) {
            // Names follow scan order, so a jet's name can shift when another jet is added or
            // removed.
            jets.get(i).name = "T" + (i + 1);
        }
    }

    @Nullable
    private Jet find(BlockPos pos) {
        for (Jet jet : jets) {
            if (jet.pos.equals(pos)) return jet;
        }
        return null;
    }

    List<Jet> jets() {
        return jets;
    }

    /** Whether a jet sits at this packed block position. */
    boolean contains(long pos) {
        for (Jet jet : jets) {
            // Compares packed longs, so the caller must pass BlockPos.asLong values.
            if (jet.pos.asLong() == pos) return true;
        }
        return false;
    }

    /**
     * Read each jet's own state. A jet we do not hold takes its level from its own redstone throttle.
     */
    void read(ServerLevel level) {
        for (Jet jet : jets) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, jet.pos);
            jet.reading = Vcc4DirectJets.read(be);
            // An unheld jet mirrors its redstone throttle, so when we take it the ramp starts from
            // where the jet already is.
            if (!jet.held) jet.level = ownThrottle(level, jet);
        }
    }

    List<ThrustSplit.Actuator> actuators(BodyFrame frame, AerialSetup setup) {
        List<ThrustSplit.Actuator> band = new ArrayList<>(jets.size());
        for (Jet jet : jets) {
            // Saved settings are keyed by packed position. With none saved, the jet gets the
            // proposed job and a 100 percent limit.
            AerialSetup.Engine saved = setup.engines.get(jet.pos.asLong());
            jet.job = saved != null ? saved.job() : proposed(jet);
            jet.limit = saved != null ? saved.limit() : 100;
            // The read direction wins unless it is near zero length (squared length 1e-06 or
            // less), and then the scanned axis is used.
            Vector3d axisWorld = jet.reading != null && jet.reading.direction().lengthSquared() > 1e-06
                ? jet.reading.direction() : jet.prop.axis();
            V3 axis = new V3(axisWorld.x, axisWorld.y, axisWorld.z).normalized();
            jet.direction = axis;
            // One jet at its centre, with unit weight, so the column is force per unit push, then
            // masked by the job.
            jet.column = AerialProps.mask(ThrustSplit.column(frame, List.of(AerialProps.v3(jet.prop.centre())),
                List.of(axis), new double[]{1.0}), jet.job);
            // The ceiling is what the unit can push at a command of 1.
            jet.ceiling = jet.reading != null ? positive(jet.reading.ceiling()) : positive(jet.prop.strength());
            // Unlike full(), this clamps to 0..1 with no floor, so a jet with no clear share gets
            // a band top of 0.
            double health = jet.reading == null ? 1.0 : Math.max(0.0, Math.min(1.0, jet.reading.clear()));
            // Example: ceiling 200, clear 0.8 and limit 50 give hi = 200 * 0.8 * 50 / 100 = 80.
            jet.hi = jet.job == AerialSetup.EngineJob.OFF
                ? 0.0
                : jet.ceiling * health * jet.limit / 100.0;
            // The band always starts at 0 because a jet can only push, never pull.
            double lo = 0.0;
            band.add(new ThrustSplit.Actuator(jet.column, lo, jet.hi));
        }
        return band;
    }

    /**
     * The job a jet is offered when none is set: boosters start off, every other kind works on its own.
     */
    static AerialSetup.EngineJob proposed(Jet jet) {
        return jet.kind() == JetKind.BOOSTER ? AerialSetup.EngineJob.OFF : AerialSetup.EngineJob.AUTO;
    }

    /**
     * The jets' bands, starting at {@code first} in the list, narrowed to what the ramp can reach this tick from each
     * jet's current level. Boosters and jets that are off keep their band.
     */
    List<ThrustSplit.Actuator> windowed(List<ThrustSplit.Actuator> base, int first, Feel feel) {
        List<ThrustSplit.Actuator> out = new ArrayList<>(base);
        // first is where this list's jets start inside the shared band list. The loop stops at
        // whichever list ends first.
        for (int k = 0; k < jets.size() && first + k < out.size(); k++) {
            Jet jet = jets.get(k);
            if (jet.job == AerialSetup.EngineJob.OFF || jet.kind() == JetKind.BOOSTER) continue;
            double full = jet.full();
            if (full <= 1e-09) continue;
            ThrustSplit.Actuator a = out.get(first + k);
            // The share carries the limit and health into the ramp's ceiling. Example: hi 80 over
            // full 160 gives a share of 0.5.
            double share = Math.max(0.0, a.hi()) / full;
            out.set(first + k, new ThrustSplit.Actuator(a.column(),
                JetRamp.low(jet.level, feel) * full, JetRamp.high(jet.level, share, feel) * full, true));
        }
        return out;
    }

    /**
     * Turn each jet's push into a level and fire it. A booster takes its command straight; other kinds ramp toward
     * it. A jet that is off is walked back to its own throttle if we hold it, and otherwise left alone.
     */
    void drive(ServerLevel level, double[] push, UUID player, Feel feel, List<String> advisories) {
        for (int i = 0; i < jets.size(); i++) {
            Jet jet = jets.get(i);
            // Pushes are taken in list order, the same order actuators emitted. Missing entries
            // count as 0 and negatives are clamped to 0.
            jet.push = i < push.length ? Math.max(0.0, push[i]) : 0.0;
            if (jet.job == AerialSetup.EngineJob.OFF) {
                // The push is zero, but a held jet is walked back to its own throttle rather than dropped.
                jet.aim = Double.NaN;
                if (jet.held) settleOne(level, jet, player, feel);
                else jet.command = 0.0;
                jet.foreign = false;
                continue;
            }
            double full = jet.full();
            // The share is not clamped for the level step. Example: a push of 120 on a full of 100
            // gives a share of 1.2, while aim records 1.0.
            double share = full > 1e-09 ? jet.push / full : 0.0;
            double proposed = Math.max(0.0, Math.min(1.0, share));
            jet.aim = proposed;
            boolean fixed = jet.kind() == JetKind.BOOSTER;
            // A booster jumps straight to its command; every other kind moves one ramp step toward
            // the share.
            jet.level = fixed ? ThrustCommand.forKind(jet.kind(), share) : JetRamp.toward(jet.level, share, feel);
            fire(level, jet, player, advisories);
        }
    }

    /**
     * Send a jet its current command. A jet held by another console is cut to zero and, when a list is given,
     * reported.
     */
    private void fire(ServerLevel level, Jet jet, UUID player, @Nullable List<String> advisories) {
        jet.command = ThrustCommand.forKind(jet.kind(), jet.level);
        Vcc4DirectJets.Result result = Vcc4DirectJets.command(level, jet.pos, player, jet.command);
        // HELD marks the jet foreign, DRIVEN marks it held, and any other result clears both.
        jet.foreign = result == Vcc4DirectJets.Result.HELD;
        jet.held = result == Vcc4DirectJets.Result.DRIVEN;
        if (jet.foreign) {
            jet.command = 0.0;
            jet.level = 0.0;
            if (advisories != null) advisories.add(jet.name + " is held by another console, so this one cannot fire it.");
        }
    }

    /**
     * Let go of the jets: each held jet ramps back to its own throttle, and once none is held any more the console's
     * holds are released.
     */
    void settle(ServerLevel level, UUID player, Feel feel) {
        // This is sampled before the loop, so releaseAll runs only on the tick the last hold
        // drops, and never when nothing was held.
        boolean had = holding();
        for (Jet jet : jets) {
            jet.push = 0.0;
            jet.aim = Double.NaN;
            if (jet.held) settleOne(level, jet, player, feel);
        }
        if (had && !holding()) Vcc4DirectJets.releaseAll(level, player);
    }

    private void settleOne(ServerLevel level, Jet jet, UUID player, Feel feel) {
        double counter = ownThrottle(level, jet);
        // Once the level has reached the jet's own throttle, or the jet is a booster, the hold is dropped.
        if (JetRamp.settled(jet.level, counter, feel) || jet.kind() == JetKind.BOOSTER) {
            jet.held = false;
            jet.level = counter;
            jet.command = 0.0;
            return;
        }
        // An unsettled jet steps toward its throttle and is fired with no advisory list, so a
        // foreign hold is not reported here.
        jet.level = JetRamp.toward(jet.level, counter, feel);
        fire(level, jet, player, null);
    }

    /** The jet's own redstone throttle as a level, 0..1. */
    private static double ownThrottle(ServerLevel level, Jet jet) {
        // Example: a signal of 6 gives 0.4. Signals are clamped to 0..15 first.
        return Math.max(0, Math.min(MAX_SIGNAL, level.getBestNeighborSignal(jet.pos))) / (double) MAX_SIGNAL;
    }

    static final int MAX_SIGNAL = 15;

    /**
     * The force the jets report at last read, summed onto the six axes through their columns.
     */
    double[] measured() {
        double[] force = new double[6];
        for (Jet jet : jets) {
            if (jet.reading == null) continue;
            // Negative force readings count as zero.
            double release = Math.max(0.0, jet.reading.force());
            for (int axis = 0; axis < 6; axis++) force[axis] += release * jet.column[axis];
        }
        return force;
    }

    /**
     * The most the jets can push forward: each band's top weighted by its column's forward share.
     */
    double forward() {
        double cap = 0.0;
        for (Jet jet : jets) {
            // Only forward-pointing columns add to the total. An OFF jet adds nothing because its
            // hi is 0.
            cap += Math.max(0.0, jet.column[Axis6.FORWARD.index()]) * jet.hi;
        }
        return cap;
    }

    /**
     * Whether a jet that is not off is out of supply or held by another console.
     */
    boolean anyTrouble() {
        for (Jet jet : jets) {
            if (jet.job != AerialSetup.EngineJob.OFF && (jet.out() || jet.foreign)) return true;
        }
        return false;
    }

    /** Clear every jet's record at once and release all of the console's holds. */
    void release(ServerLevel level, UUID player) {
        for (Jet jet : jets) {
            jet.push = 0.0;
            // Unlike settle, nothing ramps here: every level drops to 0 in one step.
            jet.command = 0.0;
            jet.level = 0.0;
            jet.aim = Double.NaN;
            jet.held = false;
        }
        Vcc4DirectJets.releaseAll(level, player);
    }

    /** True while any jet is held by us. */
    boolean holding() {
        for (Jet jet : jets) if (jet.held) return true;
        return false;
    }

    private static double positive(double value) {
        // NaN, infinite, zero and negative values all come out as 0.
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }
}
