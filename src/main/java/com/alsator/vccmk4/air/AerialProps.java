/*
 * Groups a scanned structure's props under the RPM Governors that drive them, builds one mixer
 * actuator per Governor from learned or assumed per-prop constants, and turns the mixer's
 * allocated forces back into governor RPM commands. Each tick the calls go in this order: rescan
 * when the structure changes, then actuators to refresh each Governor's gain, flow, direction,
 * column and range, then drive with a mixer result whose force array is indexed in the same
 * governor order. learn feeds observations into per-prop learners keyed by prop position, and
 * those learners outlive rescans. The calibration counter set by startCalibration is counted down
 * only by drive, and release hands every owned governor back.
 */
package com.alsator.vccmk4.air;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.Vcc4Scanner;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.PropLearner;
import com.alsator.vccmk4.air.core.PropModel;
import com.alsator.vccmk4.air.core.ThrustSplit;
import com.alsator.vcu.core.Axis6;
import com.alsator.vcu.core.BodyFrame;
import com.alsator.vcu.core.V3;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * The aerial controller's view of its props.
 *
 * <p>Groups props by the RPM Governor that commands them. Learning is per propeller, and
 * each engine's model is built by summing over its props.
 *
 * <p>{@link #rescan} groups props by their resolved governor. {@link #learn} turns the
 * governor's applied RPM plus sensed thrust and airflow into per-prop constants;
 * {@link #startCalibration} makes unlearned governors spin for a short while so {@link #learn}
 * has something to observe. {@link #actuators} and {@link #drive} build the actuators for the
 * mixer and command the resulting RPMs, keyed by Governor.
 */
final class AerialProps {
    /** Length of a calibration burst, in ticks. */
    static final int CALIBRATION_TICKS = 20;

    /** RPM commanded during calibration to a governor whose props are not yet known. */
    static final int CALIBRATION_RPM = 3;

    /** Ticks a governor may be without rotation or overstressed before it is named. */
    static final int STARVED_TICKS = 20;

    /** Below this, a new RPM command of the same sign is treated as unchanged. */
    static final int DEADBAND_RPM = 2;

    /** One RPM Governor and the props it drives, plus the live state the tick and console read. */
    static final class Governor {
        /**
         * Key for carrying state across rescans, for finding the governor block entity and, as
         * asLong, for looking up its engine setup.
         */
        final BlockPos pos;
        final List<Vcc4Scanner.Prop> props = new ArrayList<>();
        String name = "";

        /** Last RPM committed to the block, not the throttle; see {@link #drive}. */
        int commanded;

        /** Whether this controller currently holds the block's ownership. */
        boolean owned;
        /**
         * Set when the block refuses this controller's command, and cleared on the next accepted
         * one.
         */
        boolean foreign;
        /**
         * Consecutive ticks in which a nonzero command met no rotation or an overstressed network;
         * reset by a healthy tick, a zero command or a release.
         */
        int starved;

        // Recomputed every tick by actuators(); last values are what the console shows.
        double gain;
        /**
         * Thrust-weighted mean of the props' flow constants, or 0 when the total gain is 0.
         */
        double flow;
        /** Ceiling this Governor's RPMs may reach, after the learned ratio and its own limit. */
        double maxRpm = 256.0;
        double speed;
        /**
         * Force the mixer last allocated to this Governor; zeroed on release.
         */
        double push;
        /** Direction this Governor's props push, in body axes. */
        V3 direction = V3.UNIT_Y;
        /** Response column, masked by this Governor's own {@link AerialSetup.EngineJob}. */
        double[] column = new double[6];
        /**
         * Force range offered to the mixer; lo is never positive, and both are 0 for an engine
         * switched off.
         */
        double lo;
        double hi;

        // The engine setup, re-read each tick in actuators().
        AerialSetup.EngineJob job = AerialSetup.EngineJob.AUTO;
        boolean reverse = true;
        /**
         * Percentage applied to the RPM ceiling in actuators().
         */
        int limit = 100;
        boolean over;
        boolean starvedLong;

        Governor(BlockPos pos) { this.pos = pos; }
    }

    /**
     * What the commanded forces deliver along forward, up and yaw, from each Governor's
     * allocated force and its column.
     */
    record Applied(double forward, double up, double yaw) {
        static final Applied NONE = new Applied(0, 0, 0);
    }

    /**
     * Keyed by the prop's BlockPos.asLong; rescan never touches it, so learning survives a
     * regroup.
     */
    private final Map<Long, PropLearner> learned = new HashMap<>();
    private final List<Governor> governors = new ArrayList<>();
    private final List<String> loose = new ArrayList<>();
    /** Owned governors that a rescan dropped, handed back by the next drive or release. */
    private final List<Governor> dropped = new ArrayList<>();
    /**
     * Direct props are counted here but never grouped or actuated.
     */
    private int directJets;
    /**
     * Remaining ticks of the calibration burst; 0 when none is running.
     */
    private int calibration;
    /**
     * Accepted RPM commands that differed from the previous one, drained by takeChanges.
     */
    private int changes;

    /**
     * Regroups the structure by governor. Props without a governor cannot be actuated, so
     * they are listed as loose.
     */
    void rescan(Vcc4Scanner.Scan scan) {
        // Insertion order follows scan order, so names G1, G2… and the actuator and force indices
        // all line up with the governors list.
        Map<BlockPos, Governor> byGovernor = new LinkedHashMap<>();
        // Carry live state across a rescan: a governor keeps its commanded RPM and ownership.
        Map<BlockPos, Governor> previous = new HashMap<>();
        for (Governor g : governors) previous.put(g.pos, g);

        loose.clear();
        directJets = 0;
        // Numbered over every scanned prop, direct ones included.
        int n = 0;
        for (Vcc4Scanner.Prop p : scan.props()) {
            n++;
            // A direct prop still takes a number, so loose names match positions in the full scan.
            if (p.direct()) { directJets++; continue; }
            BlockPos gov = scan.governorFor(p.pos());
            // For example, a third scanned prop with no governor is listed as "J3".
            if (gov == null) { loose.add("J" + n); continue; }
            // One Governor per governor position; only commanded and owned carry over, since
            // everything else is recomputed in actuators().
            byGovernor.computeIfAbsent(gov, g -> {
                Governor prev = previous.get(g);
                Governor fresh = new Governor(g);
                if (prev != null) {
                    fresh.commanded = prev.commanded;
                    fresh.owned = prev.owned;
                }
                return fresh;
            }).props.add(p);
        }
        for (Governor g : governors) if (g.owned && !byGovernor.containsKey(g.pos)) dropped.add(g);
        governors.clear();
        governors.addAll(byGovernor.values());
        // Names are reassigned on every rescan, so a governor's name can change when the structure
        // does.
        for (int i = 0; i < governors.size(); i++) governors.get(i).name = "G" + (i + 1);
    }

    /**
     * Returns the live list, which rescan clears and refills in place.
     */
    List<Governor> governors() { return governors; }
    List<String> loose() { return loose; }
    int directJets() { return directJets; }

    /** Fires the calibration burst. Ticks down in {@link #drive} so it needs no clock here. */
    void startCalibration() { calibration = CALIBRATION_TICKS; }

    /**
     * One actuator per Governor. A Governor may drive several props, so its column is built
     * from all of them, weighted by each prop's thrust gain.
     */
    List<ThrustSplit.Actuator> actuators(BodyFrame frame, V3 velocity, double factor, double capRpm,
                                         AerialSetup setup) {
        List<ThrustSplit.Actuator> actuators = new ArrayList<>(governors.size());
        // A non-positive, NaN or infinite factor falls back to 1.0.
        double k = factor > 0 && Double.isFinite(factor) ? factor : 1.0;
        for (Governor g : governors) {
            // Re-read every tick so a setup edit reaches a flying aircraft.
            AerialSetup.Engine part = setup.engine(g.pos.asLong());
            g.job = part.job();
            g.reverse = part.reverse();
            g.limit = part.limit();
            double gain = 0, flow = 0, maxStatic = 0;
            List<V3> centres = new ArrayList<>();
            List<V3> axes = new ArrayList<>();
            List<Double> thrusts = new ArrayList<>();
            // Thrust-weighted sum of the props' push directions.
            V3 thrustAxis = V3.ZERO;
            for (Vcc4Scanner.Prop p : g.props) {
                PropLearner l = learned.get(p.pos().asLong());
                // While a prop is unlearned, its learned ratio, or 1.0 without one, scales the
                // prior gain and flow.
                double ceiling = l != null && Double.isFinite(l.ratio) ? l.ratio : 1.0;
                // For example, a non-bearing prop with no learner gets ceiling 1, thrust 1.0 and
                // drive 0.1.
                double thrust = l != null && l.known() ? l.gain : priorGain(p) * ceiling;
                double drive = l != null && Double.isFinite(l.flow) ? l.flow : priorFlow(p) * ceiling;
                // Until the sign has been observed, a prop is assumed to push along its axis.
                int sign = l != null && l.signSeen ? l.sign : 1;
                // Only learned ratios count, so maxStatic stays 0 and leaves the cap untouched
                // until something is learned.
                if (l != null && Double.isFinite(l.ratio)) maxStatic = Math.max(maxStatic, l.ratio);
                V3 axis = v3(p.axis()).normalized().scale(sign);
                centres.add(v3(p.centre()));
                axes.add(axis);
                thrusts.add(thrust);
                gain += thrust;
                flow += thrust * drive;
                thrustAxis = thrustAxis.add(axis.scale(thrust));
            }
            double[] weights = new double[thrusts.size()];
            // With zero total gain the props share equal weights; with no props the array is empty
            // and the loop does nothing.
            for (int i = 0; i < weights.length; i++)
                weights[i] = gain > 0 ? thrusts.get(i) / gain : 1.0 / weights.length;
            g.gain = gain;
            // For example, thrusts 1 and 3 with drives 0.1 and 0.2 give (0.1 + 0.6) / 4 = 0.175.
            g.flow = gain > 0 ? flow / gain : 0;
            // Falls back to up when the props' axes cancel or nothing has thrust.
            g.direction = thrustAxis.length() > 1.0e-9 ? thrustAxis.normalized() : V3.UNIT_Y;
            // Airspeed along the direction it pushes.
            g.speed = velocity.dot(g.direction);
            // The cap is divided by the largest learned ratio above 1, then scaled by the limit.
            g.maxRpm = Math.min(capRpm, maxStatic > 1 ? capRpm / maxStatic : capRpm)
                    * g.limit / 100.0;
            g.column = mask(ThrustSplit.column(frame, centres, axes, weights), g.job);
            if (g.job == AerialSetup.EngineJob.OFF) {
                // An engine switched off gets no range, so the mixer allocates nothing to it.
                g.hi = 0;
                g.lo = 0;
            } else {
                // The forward range comes from PropModel at this Governor's ceiling and airspeed.
                g.hi = PropModel.maxForce(1, g.gain, g.flow, g.speed, k, g.maxRpm);
                // A prop that may not reverse has no reverse range to allocate.
                g.lo = g.reverse ? -PropModel.maxForce(-1, g.gain, g.flow, g.speed, k, g.maxRpm)
                        : 0;
            }
            // Actuators are added in governors order, which drive relies on when it reads the
            // mixer result by index.
            actuators.add(new ThrustSplit.Actuator(g.column, g.lo, g.hi));
        }
        return actuators;
    }

    /**
     * An engine's assigned job keeps only the axis it carries: forward for PUSH, up for LIFT,
     * none otherwise. AUTO keeps the whole column.
     */
    static double[] mask(double[] column, AerialSetup.EngineJob job) {
        // AUTO hands back the same array rather than a copy.
        if (job == AerialSetup.EngineJob.AUTO) return column;
        double[] out = new double[column.length];
        int keep = switch (job) {
            case PUSH -> Axis6.FORWARD.index();
            case LIFT -> Axis6.UP.index();
            default -> -1;
        };
        // OFF and any job other than PUSH or LIFT leave keep at -1, so the result is all zeros.
        if (keep >= 0 && keep < column.length) out[keep] = column[keep];
        return out;
    }

    /**
     * Result: {forward authority at each Governor's maximum RPM, summed forward flow authority}.
     */
    double[] forwardFade(double factor) {
        // Same factor fallback as actuators(); this reads the gain, flow, column and ceiling from
        // the last actuators() call.
        double k = factor > 0 && Double.isFinite(factor) ? factor : 1.0;
        double advance = 0, flow = 0;
        for (Governor g : governors) {
            double cf = Math.abs(g.column[Axis6.FORWARD.index()]);
            advance += cf * g.gain * k * g.maxRpm;
            // Governors with a near-zero flow are left out of the flow sum so it never divides by
            // zero.
            if (g.flow > 1.0e-9) flow += cf * g.gain * k / g.flow;
        }
        return new double[]{advance, flow};
    }

    Applied drive(ServerLevel level, ThrustSplit.Result r, double factor, BlockPos console,
                  UUID token, List<String> starvedNames) {
        // Same factor fallback as actuators(), so the RPMs invert the forces the ranges were built
        // from.
        double k = factor > 0 && Double.isFinite(factor) ? factor : 1.0;
        double forward = 0, up = 0, yaw = 0;
        for (Governor g : dropped) releaseOne(level, g, token);
        dropped.clear();
        for (int i = 0; i < governors.size(); i++) {
            Governor g = governors.get(i);
            // An engine switched off is released rather than commanded.
            if (g.job == AerialSetup.EngineJob.OFF) { releaseOne(level, g, token); continue; }
            // A force array shorter than the governors list counts the missing entries as zero
            // force.
            double force = i < r.force().length ? r.force()[i] : 0;
            g.push = force;
            forward += force * g.column[Axis6.FORWARD.index()];
            up += force * g.column[Axis6.UP.index()];
            yaw += force * g.column[Axis6.YAW.index()];

            // PropModel turns the allocated force back into an RPM under the same gain, flow,
            // airspeed and ceiling, rounded to whole RPM.
            int rpm = (int) Math.round(PropModel.rpmFor(force, g.gain, g.flow, g.speed, k, g.maxRpm));
            // Calibration floor: while calibrating, a governor with unlearned props spins at a
            // small RPM instead of zero so learn() has something to observe.
            if (rpm == 0 && calibration > 0 && !known(g)) rpm = CALIBRATION_RPM;
            // Deadband: small changes of the same sign keep the previous command. Sign changes
            // always pass.
            if (rpm != 0 && Math.abs(rpm - g.commanded) < DEADBAND_RPM
                    && Integer.signum(rpm) == Integer.signum(g.commanded)) {
                rpm = g.commanded;
            }
            command(level, g, rpm, console, token, starvedNames);
        }
        // The countdown runs after every governor has been commanded, so all of them see the same
        // remaining burst.
        if (calibration > 0) calibration--;
        return new Applied(forward, up, yaw);
    }

    private void command(ServerLevel level, Governor g, int rpm, BlockPos console, UUID token,
                         List<String> warn) {
        // A missing or non-governor block entity is skipped and leaves every field of the Governor
        // unchanged.
        if (!(SableBridge.getBlockEntityOnContraption(level, g.pos) instanceof RpmGovernorBE be)) return;
        // The command is clamped to ±256 whatever the ceiling was.
        int clamped = Math.max(-256, Math.min(256, rpm));
        // A refusal drops ownership and adds the warning on every tick it keeps happening.
        if (!be.setCommand(console, token, clamped)) {
            g.foreign = true;
            g.owned = false;
            warn.add(g.name + " is held by another controller (a second console, or a Flight Control "
                    + "Computer), so this one cannot drive it.");
            return;
        }
        g.foreign = false;
        g.owned = true;
        // Only accepted commands that differ from the last one count toward takeChanges.
        if (clamped != g.commanded) changes++;
        g.commanded = clamped;
        // No rotation when the governor has no source or its speed is effectively zero.
        boolean none = !be.hasSource() || Math.abs(be.getSpeed()) < 1.0e-4F;
        boolean over = be.isOverStressed();
        g.over = over;
        // A zero command is never counted as starvation, and a healthy tick resets the count.
        if (clamped == 0 || (!none && !over)) {
            g.starved = 0;
            g.starvedLong = false;
            return;
        }
        g.starved++;
        // With STARVED_TICKS 20, the warning first appears on the 20th consecutive bad tick and
        // then on every tick after it.
        g.starvedLong = g.starved >= STARVED_TICKS;
        if (g.starvedLong) {
            warn.add(over
                    ? g.name + "'s shaft network is overstressed, so every prop on it stops: it needs more stress capacity."
                    : g.name + " gets no rotation from its engine: is the engine running and its shaft connected?");
        }
    }

    /** Returns the number of changed RPM commands since the last call, and resets it. */
    int takeChanges() {
        int n = changes;
        changes = 0;
        return n;
    }

    /**
     * Governors not owned only have their push and starvation cleared.
     */
    void release(ServerLevel level, UUID token) {
        for (Governor g : governors) releaseOne(level, g, token);
        for (Governor g : dropped) releaseOne(level, g, token);
        dropped.clear();
    }

    /** One Governor's share of {@link #release}, also used for an engine switched off. */
    private static void releaseOne(ServerLevel level, Governor g, UUID token) {
        g.push = 0;
        g.starved = 0;
        g.starvedLong = false;
        g.over = false;
        // Only an owned governor is told to let go; commanded is reset so a later command counts
        // as a change.
        if (!g.owned) return;
        if (SableBridge.getBlockEntityOnContraption(level, g.pos) instanceof RpmGovernorBE be)
            be.releaseOwnership(token);
        g.owned = false;
        g.commanded = 0;
    }

    /**
     * Folds each governor's applied RPM and its props' sensed thrust, airflow and speed into
     * the per-prop learners. Returns true when any learner reports a change.
     */
    boolean learn(ServerLevel level) {
        boolean changed = false;
        for (Governor g : governors) {
            // Governors whose block entity is missing or of another type are skipped for this
            // tick.
            if (!(SableBridge.getBlockEntityOnContraption(level, g.pos) instanceof RpmGovernorBE be)) continue;
            // The block's applied RPM, not g.commanded, is what every prop of this Governor is
            // credited with.
            int commanded = be.getAppliedRpm();
            for (Vcc4Scanner.Prop p : g.props) {
                BlockEntity pbe = SableBridge.getBlockEntityOnContraption(level, p.pos());
                if (pbe == null) continue;
                // The negation fixes the convention that learned signs are expressed in, and those
                // signs decide each prop's push direction in actuators().
                double sensed = -AerialReflect.staticThrust(pbe);
                double airflow = AerialReflect.airflow(pbe);
                // The prop's own kinetic speed, or NaN when it is not a kinetic block.
                double speed = pbe instanceof KineticBlockEntity k ? k.getSpeed() : Double.NaN;
                // A learner is created on first observation; the non-short-circuit OR makes every
                // prop observe even after one has reported a change.
                changed |= learned.computeIfAbsent(p.pos().asLong(), x -> new PropLearner())
                        .observe(commanded, sensed, airflow, speed);
            }
        }
        return changed;
    }

    /** True while any engine is overstressed or has been starved long enough to be named. */
    boolean anyTrouble() {
        // Reads the flags left by the last command() calls, so it is current only after drive.
        for (Governor g : governors) if (g.over || g.starvedLong) return true;
        return false;
    }

    /** Every prop in the Governor has had its thrust sign observed. */
    boolean known(Governor g) {
        // A Governor with no props counts as known, so it never gets the calibration floor.
        for (Vcc4Scanner.Prop p : g.props) {
            PropLearner l = learned.get(p.pos().asLong());
            if (l == null || !l.signSeen) return false;
        }
        return true;
    }

    /** Learned state, keyed by prop position. */
    Map<Long, PropLearner> learned() { return learned; }

    /**
     * Null until learn has observed a prop at that position.
     */
    @Nullable PropLearner learnedAt(BlockPos pos) { return learned.get(pos.asLong()); }

    /** A prop with strength above 1 is treated as bearing-mounted. */
    static boolean bearing(Vcc4Scanner.Prop p) { return p.strength() > 1; }

    /** Thrust gain assumed before the prop has been learned. */
    static double priorGain(Vcc4Scanner.Prop p) {
        // For example, strength 4 gives gain 0.2 × 4^1.5 = 1.6 and flow 0.05 × √4 = 0.1; strength
        // 1 or less gives 1.0 and 0.1.
        return bearing(p) ? 0.2 * Math.pow(p.strength(), 1.5)
                : 1.0;
    }

    /** Flow constant assumed before the prop has been learned. */
    static double priorFlow(Vcc4Scanner.Prop p) {
        return bearing(p) ? 0.05 * Math.sqrt(p.strength())
                : 0.1;
    }

    /** Converts a JOML vector to the mixer's dependency-free vector. */
    static V3 v3(Vector3d v) { return new V3(v.x, v.y, v.z); }
}
