/*
 * Runs one docking attempt per stop as a state machine that tick advances once per game tick. An
 * attempt starts when the route enters a stop's zone. It moves from APPROACH through ARRIVED to
 * DOCKED and then RELEASING, or to GAVE_UP after repeated misses. Every 20 ticks look searches
 * again for the bay and for the craft's connectors. It stores the chosen connector, its receiver
 * frequency and the progress at which the buffer should stop, and tick passes that progress to the
 * runner as a stop offset. The receiver is powered or turned off through the StopLinks field on
 * each tick, and reset drops the whole attempt.
 */
package com.alsator.vccmk4.route;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.surveyor.RouteEvents;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.StopCondition;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Brings a vehicle's Docking Connector to the one at a stop: finds the bay,
 * moves the buffer's stop so the tips meet, and powers the Redstone Link
 * receiver against our connector to extend it. A miss is backed off from and
 * tried again before the approach gives up.
 */
final class DockApproach {

    /** What the approach is doing. */
    enum Phase { NONE, APPROACH, ARRIVED, DOCKED, RELEASING, GAVE_UP }

    /** Distance to the stop, in blocks, under which the receiver is powered. */
    static final double EXTEND_AT = 6.0;

    /** Horizontal reach of the search for the bay around the stop, in blocks. */
    static final int BAY_REACH = 6;

    /** Ticks an extension gets to result in a lock before it is judged. */
    static final int CAPTURE_TICKS = 60;

    /** Retries after a miss before the docking is given up. */
    static final int TRIES = 2;

    /** How far the buffer backs off after a miss, in blocks. */
    static final double BACK_OFF = 2.5;

    /** Distance off the path, in blocks, beyond which a miss is warned of. */
    static final double CAPTURE = 0.5;

    /**
     * set powers the receiver for the bay and frequency, and clear turns it off; tick calls one or
     * the other on each tick, as the phase demands.
     */
    private final StopLinks link = new StopLinks();
    private Phase phase = Phase.NONE;

    /** The node the approach is for, or -1. */
    private int node = -1;
    /**
     * Misses retried so far at this stop. With TRIES at 2, one stop gets at most three extensions.
     */
    private int tries;
    /**
     * Game time at which ARRIVED began; CAPTURE_TICKS is counted from this.
     */
    private long arrivedAt = Long.MIN_VALUE;

    /**
     * When the bay was last looked for, so the search does not run every tick.
     */
    private long lookedAt = -4611686018427387904L;

    /** Our connector and its receiver, or null while no complete answer is held. */
    @Nullable private BlockPos ours;
    /**
     * The stop's own connector, the one found nearest the stop point.
     */
    @Nullable private BlockPos bay;
    /**
     * Frequency of the receiver found against our connector; powering this pair is what extends
     * our connector.
     */
    @Nullable private Couple<RedstoneLinkNetworkHandler.Frequency> key;

    /**
     * The buffer's progress along the path for the craft to come to rest with its
     * tip over the bay, NaN while nothing better is held than passing through.
     */
    private double stopAt = Double.NaN;

    /**
     * How far our tip's best resting point stands from the bay's tip, in blocks.
     */
    private double offLine = Double.NaN;

    /**
     * Set by both look and tick, so a search message can be replaced by a phase message on the
     * same tick.
     */
    private String status = "";

    /**
     * A line for the card on how the docking stands, empty when there is
     * nothing to say.
     */
    String status() { return status; }

    Phase phase() { return phase; }

    /**
     * Whether our connector is locked.
     */
    boolean docked(ServerLevel level) {
        BlockEntity me = ours != null && level.isLoaded(ours) ? level.getBlockEntity(ours) : null;
        return me != null && DockReflect.isLocked(me);
    }

    /**
     * Whether our connector is still paired or not yet retracted, so the stop
     * must be held.
     */
    boolean holding(ServerLevel level) {
        // By operator precedence this reads as NONE, or GAVE_UP while unpaired; in either case
        // nothing holds the stop. Otherwise only a loaded connector that is paired or still out
        // holds it.
        if (phase == Phase.NONE || phase == Phase.GAVE_UP && !paired(level)) return false;
        BlockEntity me = ours != null && level.isLoaded(ours) ? level.getBlockEntity(ours) : null;
        return me != null && (DockReflect.hasOther(me) || !DockReflect.isRetracted(me));
    }

    /**
     * Whether our connector is paired with another.
     */
    private boolean paired(ServerLevel level) {
        BlockEntity me = ours != null && level.isLoaded(ours) ? level.getBlockEntity(ours) : null;
        return me != null && DockReflect.hasOther(me);
    }

    /**
     * Whether any column waits for the craft to be docked.
     */
    static boolean waitsForDock(@Nullable List<List<StopCondition>> columns) {
        // A null list of columns waits for nothing.
        if (columns == null) return false;
        for (List<StopCondition> column : columns) {
            for (StopCondition condition : column) {
                if (condition instanceof StopCondition.Docked) return true;
            }
        }
        return false;
    }

    /**
     * @param release whether the stop is done and the craft may undock
     */
    void tick(ServerLevel level, RouteRunner runner, Pathway pathway, PathSpline spline, RouteHost craft,
            int zone, boolean release, long gameTime) {
        // zone is the stop node the runner is in, or negative between stops. A different zone, or
        // no zone, ends the current attempt before any new one starts.
        if (zone < 0 || zone != node) {
            // Leaving a stop: the approach is dropped unless our connector is
            // still out or paired, in which case only the receiver is turned off.
            if (phase != Phase.NONE && !holding(level)) reset(level);
            else if (phase != Phase.NONE) link.clear(level);
            if (zone < 0) return;
            // An attempt still held blocks a new one, so the craft must let go of one stop before
            // the next is worked on.
            if (phase != Phase.NONE) return;
            node = zone;
            tries = 0;
            // Pushed far back so that gameTime - lookedAt passes 20 and the bay is searched on
            // this same tick, without the subtraction overflowing.
            lookedAt = -4611686018427387904L;
            phase = Phase.APPROACH;
        }
        PathNode stop = pathway.node(node);
        // The node is gone from the pathway, so everything is dropped.
        if (stop == null) { reset(level); return; }

        // The search runs at most once every 20 ticks, since look scans a whole block volume each
        // time.
        if (gameTime - lookedAt >= 20L) {
            lookedAt = gameTime;
            look(level, pathway, spline, craft, stop);
            // Where the buffer must stop is the taught point moved onto the tip,
            // worked in the buffer's own measure of progress.
            int at = pathway.indexOf(node);
            if (Double.isFinite(stopAt) && at >= 0 && at < spline.nodeCount()) {
                double nodeS = spline.nodeS(at);
                double offset = spline.closed()
                        ? spline.signedDelta(nodeS, stopAt) : stopAt - nodeS;
                // For a node at progress 40 and a stopAt of 41.5, the offset is 1.5, so the stop
                // moves 1.5 blocks further along. On a closed road signedDelta measures across the
                // ring's seam instead of by plain subtraction.
                runner.stopOffset(node, offset);
            }
        }

        // No complete answer is held: no bay, or no receiver to power.
        if (ours == null || key == null || bay == null) { link.clear(level); return; }
        BlockEntity me = level.isLoaded(ours) ? level.getBlockEntity(ours) : null;
        // An unloaded connector is forgotten, so nothing happens until the next search finds it
        // again.
        if (me == null) { ours = null; return; }

        RouteRunner.State state = runner.state();
        // True only while the runner waits at this very node, not at some other stop.
        boolean docking = state == RouteRunner.State.WAITING && runner.waitingAt() == node;

        switch (phase) {
            case APPROACH -> {
                // Power the receiver once the buffer is close to where it has
                // to stop, or is already waiting there.
                double toStop = Double.isFinite(stopAt)
                        ? (spline.closed()
                           ? spline.ahead(runner.progress(), stopAt) : stopAt - runner.progress())
                        : Double.POSITIVE_INFINITY;
                // With no stopAt the distance is infinite, so only waiting at the stop powers the
                // receiver. Otherwise the receiver is powered once the buffer is within EXTEND_AT;
                // at 5.2 blocks short it is already on, so the connector can be out on arrival.
                if (toStop < EXTEND_AT || docking) link.set(level, bay, key);

                // A pairing made while still moving goes straight to DOCKED. The runner is told
                // only if it is not already waiting here.
                if (DockReflect.hasOther(me)) {
                    // Already paired before the stop was reached.
                    if (!docking) runner.arriveNow(gameTime);
                    phase = Phase.DOCKED;
                    status = "docking at " + pathway.label(node);
                } else if (docking) {
                    // On the stop, no pair yet: keep reaching for the bay.
                    phase = Phase.ARRIVED;
                    arrivedAt = gameTime;
                    status = "at " + pathway.label(node) + ", reaching for the bay";
                } else {
                    // The warning appears only after look has measured offLine above CAPTURE. A
                    // value of 0.8, for example, reads "the bay at X stands 0.8 b off its path: it
                    // may miss".
                    status = Double.isFinite(offLine) && offLine > CAPTURE
                            ? String.format(Locale.ROOT,
                                    "the bay at %s stands %.1f b off its path: it may miss",
                                    pathway.label(node), offLine)
                            : "coming in to dock at " + pathway.label(node);
                }
            }
            case ARRIVED -> {
                // The receiver stays powered on every tick while a pair is awaited.
                link.set(level, bay, key);
                if (DockReflect.hasOther(me)) {
                    phase = Phase.DOCKED;
                    status = "docking at " + pathway.label(node);
                } else if (gameTime - arrivedAt >= CAPTURE_TICKS
                        && DockReflect.isExtended(me)) {
                    // The connector is out and found nothing: back off and try
                    // again, or give up.
                    double missed = missedBy(level, craft, me);
                    // A miss is judged only after 60 ticks and with the connector fully out. The
                    // first two misses back off and return to APPROACH. The third gives up, and
                    // its message counts TRIES + 1 = 3 tries. If either tip cannot be read, missed
                    // is NaN and is printed as such.
                    if (tries < TRIES) {
                        tries++;
                        status = String.format(Locale.ROOT,
                                "missed the dock at %s by %.1f b: backing off to try again",
                                pathway.label(node), missed);
                        RouteEvents.add(level, pathway.id(), craft.vehicleName() + " " + status);
                        // The receiver is turned off before redock so that it is not powered
                        // during the back-off.
                        link.clear(level);
                        runner.redock(BACK_OFF);
                        phase = Phase.APPROACH;
                    } else {
                        // GAVE_UP lasts for the rest of this stop. holding is false here unless
                        // the connector is still paired, so leaving the zone resets the attempt.
                        phase = Phase.GAVE_UP;
                        link.clear(level);
                        status = String.format(Locale.ROOT,
                                "could not dock at %s: missed by %.1f b after %d tries. "
                                        + "Check the bay lines up with the stop",
                                pathway.label(node), missed, TRIES + 1);
                        RouteEvents.add(level, pathway.id(), craft.vehicleName() + " " + status);
                    }
                } else if (!docking && state != RouteRunner.State.APPROACHING) {
                    // The buffer slipped off its mark without docking: back in,
                    // not onward.
                    phase = Phase.APPROACH;
                }
            }
            case DOCKED -> {
                // release comes from the caller once the stop is done; until then the receiver is
                // powered on every tick. The status tells a pair that is not yet locked
                // ("docking") from a locked one ("docked").
                if (release) {
                    phase = Phase.RELEASING;
                    link.clear(level);
                    status = "undocking at " + pathway.label(node);
                } else {
                    // The receiver is held for as long as we are docked.
                    link.set(level, bay, key);
                    status = DockReflect.isLocked(me)
                            ? "docked at " + pathway.label(node)
                            : "docking at " + pathway.label(node);
                }
            }
            case RELEASING -> {
                // The phase stays RELEASING, and only leaving the zone resets it. holding blocks
                // that reset while the connector is still paired or out.
                link.clear(level);
                // The status clears once our connector has let go and retracted.
                if (!DockReflect.hasOther(me) && DockReflect.isRetracted(me)) status = "";
            }
            case GAVE_UP -> {
                link.clear(level);
            }
            case NONE -> { /* not at a stop at all */ }
        }
    }

    /**
     * Finds the bay by the stop, then the connector of ours with a receiver
     * against it whose tip comes to rest nearest the bay's tip, and where along
     * the path the buffer must stop for that.
     */
    private void look(ServerLevel level, Pathway pathway, PathSpline spline, RouteHost craft, PathNode stop) {
        // The stop point, taken as the block that contains it.
        BlockPos at = BlockPos.containing(stop.x(), stop.y(), stop.z());
        BlockPos found = null;
        double nearest = Double.POSITIVE_INFINITY;
        // Scans a box of 13 by 7 by 13 blocks, 1183 positions in all: 6 each way across and 3 up
        // and down. Unloaded positions are skipped. The connector nearest the stop point by
        // squared distance wins, and on a tie the first one scanned is kept.
        for (BlockPos scan : BlockPos.betweenClosed(at.offset(-BAY_REACH, -3, -BAY_REACH), at.offset(BAY_REACH, 3, BAY_REACH))) {
            if (!level.isLoaded(scan) || !DockReflect.is(level.getBlockEntity(scan))) continue;
            double d = scan.distToCenterSqr(stop.x(), stop.y(), stop.z());
            // The scan reuses one mutable position, so the winner is copied before it is kept.
            if (d < nearest) { nearest = d; found = scan.immutable(); }
        }
        bay = found;
        if (bay == null) {
            // With no bay, ours is cleared, and tick's completeness check then keeps the receiver
            // off.
            ours = null;
            status = "no Docking Connector at the bay by " + pathway.label(stop.id());
            return;
        }
        BlockEntity connector = level.isLoaded(bay) ? level.getBlockEntity(bay) : null;
        // An unloaded bay block leaves the previous answer as it was until the next search.
        if (connector == null) return;
        Vec3 tip = DockReflect.tip(connector);

        // The craft's plot and its frame, to put each tip where it sits.
        int[] plot = RouteReflect.plotBounds(craft.craft());
        Vector3d ref = craft.referenceLocal();
        Vector3d nose = craft.noseLocal();
        Vector3d right = craft.rightLocal();
        int index = pathway.indexOf(stop.id());
        // With no node position, restingPoint returns infinity, so no connector can be chosen.
        double nodeS = index >= 0 && index < spline.nodeCount()
                ? spline.nodeS(index) : Double.NaN;

        // The tip that comes to rest closest to the bay's wins.
        BlockPos pos = null;
        Couple<RedstoneLinkNetworkHandler.Frequency> pair = null;
        double reach = Double.POSITIVE_INFINITY;
        double fromTip = Double.NaN;
        for (BlockEntity other : craft.cargoBlocks()) {
            if (!DockReflect.is(other) || plot == null) continue;
            BlockPos op = other.getBlockPos();
            // Connectors outside the craft's plot are skipped, even when they are part of its
            // cargo.
            if (op.getX() < plot[0] || op.getX() > plot[3]
                    || op.getY() < plot[1] || op.getY() > plot[4]
                    || op.getZ() < plot[2] || op.getZ() > plot[5]) continue;
            Couple<RedstoneLinkNetworkHandler.Frequency> link = receiverAgainst(level, op);
            if (link == null) continue;
            Vec3 elsewhere = DockReflect.tip(other);
            // nf and rt are the tip's offset from the reference point, projected onto the nose and
            // right axes. A tip 2 blocks ahead and 1 to the right gives an nf of 2 and an rt of 1.
            double nf = (elsewhere.x - ref.x) * nose.x + (elsewhere.y - ref.y) * nose.y
                    + (elsewhere.z - ref.z) * nose.z;
            double rt = (elsewhere.x - ref.x) * right.x + (elsewhere.y - ref.y) * right.y
                    + (elsewhere.z - ref.z) * right.z;
            double[] settled = restingPoint(spline, nodeS, nf, rt, tip);
            // Only a strictly smaller distance wins, so the first of two equally good connectors
            // is kept.
            if (settled[1] < reach) {
                reach = settled[1];
                fromTip = settled[0];
                pos = op.immutable();
                pair = link;
            }
        }
        if (pos == null) {
            // Tell apart a connector without a receiver from no connector at all.
            boolean anyLink = false;
            // Any connector counts here, even one outside the plot, since this only picks the
            // message.
            for (BlockEntity other : craft.cargoBlocks()) anyLink |= DockReflect.is(other);
            status = anyLink
                    ? "put a Redstone Link receiver against " + craft.vehicleName()
                            + "'s Docking Connector: the route powers it through that"
                    : craft.vehicleName() + " has no Docking Connector to dock with";
            ours = null;
            key = null;
            stopAt = Double.NaN;
            return;
        }
        this.ours = pos;
        this.key = pair;
        this.stopAt = fromTip; // already wrapped to the ring on a closed road
        // offLine keeps the ground distance from that best resting pose to the bay's tip, and tick
        // compares it with CAPTURE.
        this.offLine = reach;
    }

    /**
     * The progress near {@code nodeS} at which a tip at forward {@code nf} and
     * right {@code rt} of the craft's reference comes closest to {@code tip}
     * across the ground, and that distance.
     */
    static double[] restingPoint(PathSpline spline, double nodeS, double nf, double rt, Vec3 tip) {
        // Without a node position there is nothing to search: the result is NaN progress and an
        // infinite distance.
        if (!Double.isFinite(nodeS)) return new double[] { Double.NaN, Double.POSITIVE_INFINITY };
        double walkedFor = nodeS;
        double closest = Double.POSITIVE_INFINITY;
        // Only poses within six blocks either side of the stop are tried.
        for (double delta = -6.0; delta <= 6.0; delta += 0.05) {
            // Steps of 0.05 from -6 to 6 try about 241 poses. On an open road, poses past either
            // end are skipped.
            double s = nodeS + delta;
            if (!spline.closed() && (s < 0 || s > spline.length())) continue;
            // The tangent gives the heading in x and z, and right is that heading turned a
            // quarter, (-tz, tx). With a tangent of (1, 0), an nf of 2 and an rt of 1, the tip
            // lands at x + 2, z + 1.
            double[] tan = spline.tangent(s);
            double px = spline.x(s) + tan[0] * nf - tan[1] * rt;
            double pz = spline.z(s) + tan[1] * nf + tan[0] * rt;
            // Only ground distance counts; height is ignored.
            double d = Math.hypot(px - tip.x, pz - tip.z);
            if (d < closest) {
                closest = d;
                walkedFor = s;
            }
        }
        // Wrapped so that a pose past the seam of a closed road reads back inside the ring.
        return new double[] { spline.closed() ? spline.wrap(walkedFor) : walkedFor, closest };
    }

    /**
     * The frequency of a listening Redstone Link on any side of {@code pos}.
     */
    @Nullable
    private static Couple<RedstoneLinkNetworkHandler.Frequency> receiverAgainst(ServerLevel level, BlockPos pos) {
        // Sides are tried in Direction.values order. The first listening link wins, so a link
        // beside it that is not listening is passed over.
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            if (!level.isLoaded(next) || !(level.getBlockEntity(next) instanceof SmartBlockEntity smart)) continue;
            LinkBehaviour behaviour = BlockEntityBehaviour.get(smart, LinkBehaviour.TYPE);
            if (behaviour != null && behaviour.isListening()) return behaviour.getNetworkKey();
        }
        return null;
    }

    /**
     * How far our connector's tip stands from the bay's, in blocks; NaN when
     * either cannot be read.
     */
    private double missedBy(ServerLevel level, RouteHost craft, BlockEntity connector) {
        // Here the local named ours holds the bay's tip, already in world coordinates, and hers
        // holds our connector's tip, which still has to be converted.
        BlockEntity us = bay != null && level.isLoaded(bay) ? level.getBlockEntity(bay) : null;
        if (us == null) return Double.NaN;
        Vec3 ours = DockReflect.tip(us);
        // Our connector's tip is in the craft's frame: move it into the world's.
        Vec3 hers = DockReflect.tip(connector);
        Vector3d here = craft.craft() == null ? null
                : SableBridge.localToWorld(craft.craft(), new Vector3d(hers.x, hers.y, hers.z));
        if (here == null) return Double.NaN;
        // A full three-dimensional distance, unlike the ground-only measure in restingPoint.
        return Math.sqrt((here.x - ours.x) * (here.x - ours.x)
                + (here.y - ours.y) * (here.y - ours.y) + (here.z - ours.z) * (here.z - ours.z));
    }

    double stopAt() { return stopAt; }

    /** The node this approach is for, or -1. */
    int node() { return node; }

    /**
     * Turns the receiver off and returns to NONE, forgetting the node, bay, connector, frequency,
     * stop point and retries. arrivedAt and lookedAt are left as they are, since a new attempt
     * sets them before using them.
     */
    void reset(ServerLevel level) {
        link.clear(level);
        phase = Phase.NONE;
        node = -1;
        tries = 0;
        ours = null;
        bay = null;
        key = null;
        stopAt = Double.NaN;
        offLine = Double.NaN;
        status = "";
    }
}
