/*
 * Smooths a pathway's horizontal line and height by least squares, then widens bends that are
 * still too tight to drive. Fairing samples the pathway's spline about once per block, pins
 * anchored nodes and the open ends, and solves for new positions with a conjugate gradient. The
 * smoothing weight is bisected against a deviation tolerance, and resampling turns the winning
 * solution back into nodes. Widening finds one tight stretch at a time, builds a fillet or a
 * two-arc u-turn, splices the new nodes in place of the old ones, and then measures the result. A
 * widening is kept only if it keeps clear of blocked ground and moves the route little.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Curvature fairing: we minimise squared curvature plus a fit term over the spline's samples, with every
 * anchored node pinned exactly. The weight is found by bisection as the largest one whose worst deviation
 * stays within tolerance, and the result is resampled into nodes, keeping the anchors.
 *
 * <p>Tight bends left after fairing can be widened with a fillet or, for a turn near 180 degrees, with a
 * u-turn made of two arcs and a straight middle.
 */
public final class PathFairing {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private PathFairing() {
    }

    /** The highest weight we try. */
    private static final double MAX_LAMBDA = 4096.0;

    /**
     * before and after are node counts, worstDeviation is the largest horizontal distance a sample
     * moved, and lambda is the weight that produced the result, or zero when nothing fitted.
     */
    public record Result(Pathway pathway, int before, int after, double worstDeviation, double lambda) {
    }

    /** Worst deviation the fairing may take by default. */
    public static final double TOLERANCE = 0.6;
    /**
     * Despite its name, resampling uses this as the largest lateral gap, in blocks, allowed
     * between the rebuilt line and the faired samples; the solver never reads it.
     */
    public static final double FIT = 0.1;
    /* Sample spacing of the fairing, in blocks. */
    static final double SPACING = 1.0;

    /**
     * Uses the default tolerance of 0.6 blocks.
     */
    public static Result fair(Pathway pathway) {
        return fair(pathway, TOLERANCE);
    }

    public static Result fair(Pathway pathway, double tolerance) {
        PathSpline spline = PathSpline.of(pathway);
        int before = pathway.nodes().size();
        // Short or sparse pathways are returned unchanged, with zero deviation and weight.
        if (spline.isEmpty() || spline.length() < 4.0 || before < 3) {
            return new Result(pathway, before, before, 0.0, 0.0);
        }
        boolean closed = spline.closed();
        // About one sample per block, at least four segments; e.g. length 37.4 gives 37 segments
        // and a step of 1.0108.
        int segments = Math.max(4, (int) Math.round(spline.length() / SPACING));
        // A closed loop does not repeat its first sample at the end, so it has one sample fewer
        // than an open line with the same segments.
        int count = closed ? segments : segments + 1;
        double step = spline.length() / segments;
        double[][] target = new double[3][count];
        for (int i = 0; i < count; i++) {
            double s = i * step;
            target[0][i] = spline.x(s);
            target[1][i] = spline.y(s);
            target[2][i] = spline.z(s);
        }
        /* Anchored nodes are pinned to their nearest sample; sharp corners also drop their smoothing row. */
        boolean[] fixed = new boolean[count];
        boolean[] corners = new boolean[count];
        // Maps each source node index to its pinned sample, or -1; resample uses it to keep
        // anchored nodes in order.
        int[] slot = new int[before];
        Arrays.fill(slot, -1);
        for (int i = 0; i < before && i < spline.nodeCount(); i++) {
            PathNode node = pathway.nodes().get(i);
            if (anchor(pathway, i)) {
                // Rounds the node's arc position to a sample; e.g. nodeS 10.3 with step 1.0108
                // gives sample 10. Two anchors that round to the same sample share it, and the
                // later node's position is the one written into target.
                int nearest = (int) Math.round(spline.nodeS(i) / step);
                // A closed loop wraps the index around, while an open line clamps it to the first
                // or last sample.
                int at = closed ? Math.floorMod(nearest, count) : Math.max(0, Math.min(count - 1, nearest));
                fixed[at] = true;
                target[0][at] = node.x();
                target[1][at] = node.y();
                target[2][at] = node.z();
                slot[i] = at;
                if (node.corner() == Corner.SHARP) {
                    corners[at] = true;
                }
            }
        }
        // Open ends are always held, even when the node loop stopped early because the spline had
        // fewer nodes.
        if (!closed) {
            fixed[0] = true;
            fixed[count - 1] = true;
        }
        /* Bisect the weight: the first try is the highest, and it is kept outright if it already fits. */
        double low = 0.0;
        double high = MAX_LAMBDA;
        // If no weight fits, the unsmoothed samples, with anchors written in, are resampled with
        // zero deviation and weight.
        double[][] best = copy(target);
        double bestWorst = 0.0;
        double bestLambda = 0.0;
        // After the first try at 4096, 21 halvings narrow the weight to within about 0.002 of the
        // largest one that fits.
        for (int iter = 0; iter < 22; iter++) {
            // The first pass tries the top of the range; later passes try the midpoint of the
            // current low and high bounds.
            double lambda = iter == 0 ? high : 0.5 * (low + high);
            double[] weights = rowLambda(count, lambda);
            double[][] solved = new double[3][];
            for (int axis = 0; axis < 3; axis++) {
                // Each axis is solved on its own; height gets a quarter of the smoothing weight
                // that x and z get.
                solved[axis] = solve(target[axis], fixed, corners, closed, weights, axis == 1 ? 0.25 : 1.0, null);
            }
            // Only x and z count toward the deviation, so height may move further than the
            // tolerance.
            double deviation = worst(solved, target);
            if (deviation <= tolerance) {
                best = solved;
                bestWorst = deviation;
                bestLambda = lambda;
                // When the largest weight already fits there is no better weight to search for.
                if (iter == 0) {
                    break;
                }
                low = lambda;
            } else {
                high = lambda;
            }
        }
        // Turns the sample solution into nodes, keeping anchored nodes as they were.
        List<PathNode> nodes = resample(pathway, spline, best, fixed, slot, closed, step);
        // Reserves ids past every new node, since build numbers fresh nodes from nextNodeId
        // upward.
        Pathway faired = pathway.withNodeList(nodes, pathway.nextNodeId() + nodes.size());
        return new Result(faired, before, nodes.size(), bestWorst, bestLambda);
    }

    /**
     * opened counts widenings that were accepted; left holds the bends still tighter than the
     * radius afterwards.
     */
    public record Drivable(Pathway pathway, Result fair, int opened, java.util.List<TightBends.Bend> left) {}

    /** Fairs the pathway, then tries to open each bend tighter than {@code radius}, each place at most once. */
    public static Drivable fairFor(Pathway pathway, double radius, BiPredicate<Double, Double> clear) {
        // Fairing always runs first, with the default tolerance.
        Result fair = fair(pathway);
        Pathway current = fair.pathway();
        int opened = 0;
        if (radius > 0.0) {
            // Each bend's middle point in x and z is remembered, so a bend that could not be
            // opened is not tried again.
            List<double[]> tried = new ArrayList<>();
            for (int pass = 0; pass < 12; pass++) {
                PathSpline spline = PathSpline.of(current);
                TightBends.Bend next = null;
                double[] at = null;
                for (TightBends.Bend bend : TightBends.of(current, spline, radius).bends()) {
                    double middle = bend.middle(spline);
                    double[] point = {spline.x(middle), spline.z(middle)};
                    // Picks the first reported bend whose middle lies 4 or more blocks from every
                    // place already tried.
                    if (!near(tried, point, 4.0)) {
                        next = bend;
                        at = point;
                        break;
                    }
                }
                if (next == null) {
                    break;
                }
                // Recorded before widening, so a failed attempt still counts as tried, and the
                // loop ends once every bend has been tried or after 12 passes.
                tried.add(at);
                Widened widened = openBend(current, next.middle(spline), radius, clear);
                if (widened != null) {
                    current = widened.pathway();
                    opened++;
                }
            }
        }
        // Measured again on the final pathway; with no positive radius nothing is opened and the
        // list is empty.
        List<TightBends.Bend> left = radius > 0.0
                ? TightBends.of(current, PathSpline.of(current), radius).bends()
                : List.of();
        return new Drivable(current, fair, opened, left);
    }

    /** Widens the bend at {@code position}, trying each of {@link #WIDEN_FACTORS}; the first widening that
     * removes this bend, leaves fewer tight bends and moves the route no more than {@link #MAX_SHIFT} wins. */
    public static Widened openBend(Pathway pathway, double position, double radius,
                                   BiPredicate<Double, Double> clear) {
        // Written as a negation so that a NaN radius is also refused.
        if (!(radius > 0.0)) {
            return null;
        }
        PathSpline spline = PathSpline.of(pathway);
        double x = spline.x(position);
        double z = spline.z(position);
        // The number of tight bends before widening, used to demand an overall drop.
        int before = TightBends.of(pathway, spline, radius).bends().size();
        for (double factor : WIDEN_FACTORS) {
            Widened widened = widen(pathway, position, radius * factor, clear);
            // Factors are tried in order; e.g. radius 20 asks for 25, then 22, then 20, and any
            // result measuring under 18 is skipped.
            if (widened == null || widened.radius() < radius * 0.9) {
                continue;
            }
            PathSpline after = PathSpline.of(widened.pathway());
            List<TightBends.Bend> left = TightBends.of(widened.pathway(), after, radius).bends();
            boolean cleared = true;
            for (TightBends.Bend bend : left) {
                double middle = bend.middle(after);
                // Any remaining tight bend whose middle is within 8 blocks of the original spot
                // means this bend was not removed.
                if (Math.hypot(after.x(middle) - x, after.z(middle) - z) < 8.0) {
                    cleared = false;
                }
            }
            // All three tests must hold; otherwise the next, smaller factor is tried.
            if (cleared && left.size() < before && shift(spline, after) <= MAX_SHIFT) {
                return widened;
            }
        }
        return null;
    }

    /** Furthest a widening may move the route. */
    public static final double MAX_SHIFT = 10.0;

    /**
     * Multipliers on the wanted radius, from widest to exact.
     */
    static final double[] WIDEN_FACTORS = {1.25, 1.10, 1.00};

    /**
     * Plain horizontal distance test over stored x and z pairs.
     */
    private static boolean near(java.util.List<double[]> seen, double[] point, double radius) {
        for (double[] other : seen) {
            if (Math.hypot(other[0] - point[0], other[1] - point[1]) < radius) {
                return true;
            }
        }
        return false;
    }

    /** Largest distance from every second sample of {@code after} to the nearest sample of {@code before}.
     * Used to refuse a widening that moves the route too far. */
    public static double shift(PathSpline before, PathSpline after) {
        // Tracks the largest squared distance and takes one square root at the end; with no
        // samples in after the shift is zero.
        double worst = 0.0;
        int count = before.sampleCount();
        // Every second sample of the new spline is checked against all samples of the old one, so
        // the cost grows with the product of their counts.
        for (int i = 0; i < after.sampleCount(); i += 2) {
            double x = after.sampleX(i);
            double z = after.sampleZ(i);
            double best = Double.POSITIVE_INFINITY;
            for (int j = 0; j < count; j++) {
                double dx = before.sampleX(j) - x;
                double dz = before.sampleZ(j) - z;
                best = Math.min(best, dx * dx + dz * dz);
            }
            worst = Math.max(worst, best);
        }
        return Math.sqrt(worst);
    }

    /** Whether a node is pinned during fairing: the ends, named nodes, stops, non-smooth corners and
     * speed limits. */
    public static boolean anchor(Pathway pathway, int index) {
        PathNode node = pathway.nodes().get(index);
        // The first node is pinned even on a closed loop.
        if (index == 0) {
            return true;
        }
        if (!pathway.closed() && index == pathway.nodes().size() - 1) {
            return true;
        }
        // Any corner that is not smooth is pinned here, a wider rule than strongAnchor, which
        // protects only sharp corners from widening.
        return !node.name().isEmpty() || node.isStop() || node.corner() != Corner.SMOOTH
                || node.speedLimit() > 0.0;
    }

    /**
     * target is the radius asked for; radius is the tightest radius judged measured around the new
     * nodes.
     */
    public record Widened(Pathway pathway, double target, double radius) {}

    public static Widened widen(Pathway pathway, double position, double target,
                                java.util.function.BiPredicate<Double, Double> clear) {
        // Needs a positive target and at least three nodes.
        if (target <= 0.0 || pathway.nodes().size() < 3) {
            return null;
        }
        PathSpline spline = PathSpline.of(pathway);
        double before = tightest(spline, position);
        // Nothing to do when the tightest radius near the position already reaches the target.
        if (before >= target) {
            return null;
        }
        /* Try the fillet first. */
        Widened filleted = fillet(pathway, spline, position, target, clear);
        // A fillet reaching 95 percent of the target is taken without trying a u-turn.
        if (filleted != null && filleted.radius() >= target * 0.95) {
            return filleted;
        }
        /* Otherwise try a u-turn and keep whichever reaches the wider radius. */
        Widened turned = uTurn(pathway, spline, position, target, clear);
        // The u-turn replaces the fillet only if it measures strictly wider or the fillet failed.
        if (turned != null && (filleted == null || turned.radius() > filleted.radius())) {
            filleted = turned;
        }
        // The survivor must beat the old tightest radius by 20 percent; e.g. old 10, target 20 and
        // fillet 18 fails the 19 needed above, and with a u-turn of only 16 the fillet is still
        // returned because 18 exceeds 12.
        if (filleted != null && filleted.radius() > before * 1.20) {
            return filleted;
        }
        return null;
    }

    /**
     * The widening shape for an angled corner: two straight legs along the old tangents joined by one arc
     * of the target radius, tangent to both legs.
     */
    static Widened fillet(Pathway pathway, PathSpline spline, double position, double target,
                                  java.util.function.BiPredicate<Double, Double> clear) {
        /* Find the tightest point near the position, then grow the stretch while its curvature exceeds
         * a third of the target's. */
        double apex = position;
        // Scans 8 blocks either side at the spline's step for the largest averaged curvature,
        // which becomes the apex.
        double apexMag = 0;
        for (double s = -8.0; s <= 8.0; s += spline.step()) {
            double value = Math.abs(smoothed(spline, position + s));
            if (value > apexMag) {
                apexMag = value;
                apex = position + s;
            }
        }
        double start = apex;
        double end = apex;
        // Grows backward in half-block steps, at most 40 blocks, while curvature stays above a
        // third of the target's; e.g. target 20 keeps going while the local radius is under 60.
        for (; apex - start < 40.0 && Math.abs(smoothed(spline, start - 0.5)) > 1.0 / (target * 3.0);
             start -= 0.5) {
        }
        for (; end - apex < 40.0 && Math.abs(smoothed(spline, end + 0.5)) > 1.0 / (target * 3.0);
             end += 0.5) {
        }
        // Integrates the spline's curvature over the stretch to get the total turn, keeping its
        // sign.
        double turn = 0.0;
        for (double s = start; s < end; s += spline.step()) {
            turn += spline.curvatureAt(s) * spline.step();
        }
        double magnitude = Math.abs(turn);
        /* Turns between 160 and 200 degrees are left to the u-turn; larger ones are filleted as reflected
         * turns. */
        boolean reflected = magnitude > Math.toRadians(200);
        // Under 5 degrees there is nothing to widen, and over 340 degrees the turn is refused.
        if (magnitude < Math.toRadians(5) || magnitude > Math.toRadians(340)
                || (magnitude > Math.toRadians(160) && !reflected)) {
            return null;
        }

        /* Widen the stretch until the arc's tangent points fit inside it. */
        for (int tries = 0; tries < 6; tries++) {
            // On an open line the grown stretch must stay within the spline.
            if (!spline.closed() && (start < 0 || end > spline.length())) {
                return null;
            }
            // On a loop at least 8 blocks must be left outside the stretch.
            if (spline.closed() && end - start > spline.length() - 8.0) {
                return null;
            }
            double[] outAt = spline.tangent(start);
            double[] inAt = spline.tangent(end);
            double ox = spline.x(start);
            double oz = spline.z(start);
            double ix = spline.x(end);
            double iz = spline.z(end);
            // Cross product of the two tangents; near zero means parallel legs with no crossing
            // point.
            double crossing = outAt[1] * inAt[0] - outAt[0] * inAt[1];
            if (Math.abs(crossing) < 1.0e-6) {
                return null;
            }
            /* Distances from each end along its tangent to where the two tangent lines cross. */
            double xBefore = ix - ox;
            double zBefore = iz - oz;
            // Solves start + a·outAt = end + b·inAt by Cramer's rule; distBefore is a, how far
            // ahead of the start the tangent lines cross.
            double distBefore = (zBefore * inAt[0] - xBefore * inAt[1]) / crossing;
            // This is minus b: how far the end lies past the crossing along its own tangent.
            double distAfter = (xBefore * outAt[1] - zBefore * outAt[0]) / crossing;
            double delta = PathSpline.wrapAngle(
                    PathSpline.heading(inAt[0], inAt[1]) - PathSpline.heading(outAt[0], outAt[1]));
            // The heading change between the end tangents must agree within 30 degrees with the
            // integrated turn, reduced by a full turn when reflected.
            if (Math.abs(delta - (reflected ? turn - Math.signum(turn) * 2.0 * Math.PI : turn))
                    > Math.toRadians(30)) {
                return null;
            }
            double offset = reflected ? delta + Math.signum(turn) * 2.0 * Math.PI : delta;
            // The tangent length R·tan(θ/2) of an arc of radius target turning θ; e.g. target 20
            // and a 90 degree turn give 20.
            double rimRadius = reflected
                    ? target * Math.tan((2.0 * Math.PI - Math.abs(offset)) / 2.0)
                    : target * Math.tan(Math.abs(offset) / 2.0);
            // Negative when the tangent point lies inside the stretch; the code wants at least
            // half a block to spare.
            double headBefore = reflected ? -rimRadius - distBefore : rimRadius - distBefore;
            double headAfter = reflected ? -rimRadius - distAfter : rimRadius - distAfter;
            /* Without reflection the crossing has to lie ahead of the start and behind the end. */
            if (!reflected && (distBefore < 0.0 || distAfter < 0.0)) {
                return null;
            }
            // Moves each side out by its overrun plus half a block plus one; e.g. rimRadius 12 and
            // distBefore 10 give headBefore 2, so start moves back 3.5 and the loop tries again,
            // at most six times.
            if (headBefore > -0.5 || headAfter > -0.5) {
                start -= Math.max(0.0, headBefore + 0.5) + 1.0;
                end += Math.max(0.0, headAfter + 0.5) + 1.0;
                continue;
            }
            // The point where the two tangent lines cross.
            double t0x = ox + outAt[0] * distBefore;
            double t0z = oz + outAt[1] * distBefore;
            double side = reflected ? 1.0 : -1.0;
            // Without reflection this steps back from the crossing along the outgoing tangent to
            // the arc's first tangent point.
            double c0x = t0x + side * outAt[0] * rimRadius;
            double c0z = t0z + side * outAt[1] * rimRadius;
            // And forward along the incoming tangent to the arc's second tangent point.
            double c1x = t0x - side * inAt[0] * rimRadius;
            double c1z = t0z - side * inAt[1] * rimRadius;
            /* The arc's centre lies one radius to the turning side of where the arc starts. */
            double direction = offset > 0 ? 1.0 : -1.0;
            double arcStartX = c0x + -outAt[1] * direction * target;
            double arcStartZ = c0z + outAt[0] * direction * target;

            java.util.List<PathNode> out = new java.util.ArrayList<>();
            int first = pathway.nextNodeId();
            int id = first;
            // The first leg includes the start point; each builder returns -1 as soon as a point
            // fails the clear test.
            id = legNodes(out, id, ox, oz, c0x, c0z, spline.y(start), true, clear);
            if (id >= 0) {
                id = arcNodes(out, id, c0x, c0z, c1x, c1z, arcStartX, arcStartZ, target, offset,
                        target * Math.abs(offset), spline.y(start), spline.y(end), clear);
            }
            if (id >= 0) {
                id = legNodes(out, id, c1x, c1z, ix, iz, spline.y(end), false, clear);
            }
            if (id < 0) {
                return null;
            }
            // The end point closes the new run; the last leg stops short of it.
            out.add(new PathNode(id++, ix, spline.y(end), iz, "", 0.0, Corner.SMOOTH, null));

            /* Replace the affected stretch of source nodes with the new ones. */
            List<PathNode> result = replaceStretch(pathway, spline, apex, start, end, out);
            // Null from replaceStretch means an anchor blocked the splice or too few old nodes
            // would be left.
            return result == null ? null
                    : judged(pathway.withNodeList(result, id), target, first, id);
        }
        return null;
    }

    /** Drops the source nodes within the stretch and inserts {@code out} after the last node before it.
     * Null if an affected node is a strong anchor or fewer than two nodes would remain. */
    static List<PathNode> replaceStretch(Pathway pathway, PathSpline spline, double apex,
                                                  double start, double end, List<PathNode> out) {
        // Only nodes the spline also knows are considered, so any extra nodes past that count are
        // dropped from the result.
        int sources = Math.min(pathway.nodes().size(), spline.nodeCount());
        boolean[] affected = new boolean[sources];
        int insert = -1;
        double before = Double.NEGATIVE_INFINITY;
        int replaced = 0;
        for (int i = 0; i < sources; i++) {
            // Position relative to the apex; on a loop the signed distance takes the shorter way
            // around.
            double rel = spline.closed()
                    ? spline.signedDelta(apex, spline.nodeS(i))
                    : spline.nodeS(i) - apex;
            // A node counts as affected when it lies within the stretch plus one block on either
            // side.
            affected[i] = rel > -(apex - start) - 1.0 && rel < end - apex + 1.0;
            if (affected[i] && strongAnchor(pathway, i)) {
                return null;
            }
            if (affected[i]) {
                continue;
            }
            // Despite its name this counts nodes kept, not replaced.
            replaced++;
            // The kept node nearest before the stretch becomes the insertion point.
            if (rel <= -(apex - start) - 1.0 && rel > before) {
                before = rel;
                insert = i;
            }
        }
        // At least two old nodes must survive.
        if (replaced < 2) {
            return null;
        }
        List<PathNode> result = new java.util.ArrayList<>(sources + out.size());
        // With no kept node before the stretch, the new nodes go first.
        if (insert < 0) {
            result.addAll(out);
        }
        for (int i = 0; i < sources; i++) {
            if (!affected[i]) {
                result.add(pathway.nodes().get(i));
            }
            if (i == insert) {
                result.addAll(out);
            }
        }
        return result;
    }

    /**
     * Finds the new nodes by their ids, which run from first up to but not including id.
     */
    private static Widened judged(Pathway pathway, double target, int first, int id) {
        PathSpline spline = PathSpline.of(pathway);
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        // Takes the arc positions of the new nodes to find the span they cover on the rebuilt
        // spline.
        for (int i = 0; i < pathway.nodes().size() && i < spline.nodeCount(); i++) {
            int nodeId = pathway.nodes().get(i).id();
            if (nodeId >= first && nodeId < id) {
                low = Math.min(low, spline.nodeS(i));
                high = Math.max(high, spline.nodeS(i));
            }
        }
        if (!Double.isFinite(low)) {
            return null;
        }
        double worst = Double.POSITIVE_INFINITY;
        // Checks every 2 blocks from 6 blocks before the new nodes to 6 after, keeping the
        // smallest radius; each check itself looks 8 blocks either way.
        for (double s = low - 6.0; s <= high + 6.0; s += 2.0) {
            worst = Math.min(worst, tightest(spline, s));
        }
        // The widening is reported with the tightest radius found, whether or not it reaches the
        // target.
        return new Widened(pathway, target, worst);
    }

    /**
     * Replace a near-180 source sweep with two tangent-point arcs and a straight middle.
     */
    static Widened uTurn(Pathway pathway, PathSpline spline, double position, double target,
                                 java.util.function.BiPredicate<Double, Double> clear) {
        // Finds the apex and grows the stretch the same way fillet does.
        double apex = position;
        double apexMag = 0;
        for (double s = -8.0; s <= 8.0; s += spline.step()) {
            double value = Math.abs(smoothed(spline, position + s));
            if (value > apexMag) {
                apexMag = value;
                apex = position + s;
            }
        }
        double start = apex;
        double end = apex;
        for (; apex - start < 40.0 && Math.abs(smoothed(spline, start - 0.5)) > 1.0 / (target * 3.0);
             start -= 0.5) {
        }
        for (; end - apex < 40.0 && Math.abs(smoothed(spline, end + 0.5)) > 1.0 / (target * 3.0);
             end += 0.5) {
        }
        double turn = 0.0;
        for (double s = start; s < end; s += spline.step()) {
            turn += spline.curvatureAt(s) * spline.step();
        }
        // Only turns of 150 to 210 degrees are handled; fillet refuses 160 to 200, so between 150
        // and 160 and between 200 and 210 both shapes may be built and compared.
        if (Math.abs(turn) < Math.toRadians(150) || Math.abs(turn) > Math.toRadians(210)) {
            return null;
        }
        double sign = Math.signum(turn);
        // Up to six tries, each widening the stretch when the arcs do not fit.
        for (int tries = 0; tries < 6; tries++) {
            if (!spline.closed() && (start < 0 || end > spline.length())) {
                return null;
            }
            if (spline.closed() && end - start > spline.length() - 8.0) {
                return null;
            }

            double[] outAt = spline.tangent(start);
            double[] inAt = spline.tangent(end);
            double ox = spline.x(start);
            double oz = spline.z(start);
            double ix = spline.x(end);
            double iz = spline.z(end);
            /* The point of the sweep furthest along the difference of the two tangents. */
            double dx = outAt[0] - inAt[0];
            double dz = outAt[1] - inAt[1];
            double chord = Math.hypot(dx, dz);
            if (chord < 1.0e-6) {
                return null;
            }
            double ux = dx / chord;
            double uz = dz / chord;
            double bestProjection = Double.NEGATIVE_INFINITY;
            double sx = ox;
            double sz = oz;
            // The sample reaching furthest along that difference marks the tip of the U, and the
            // straight middle passes through it.
            for (double s = start; s <= end; s += spline.step()) {
                double projection = (spline.x(s) - ox) * ux + (spline.z(s) - oz) * uz;
                if (projection > bestProjection) {
                    bestProjection = projection;
                    sx = spline.x(s);
                    sz = spline.z(s);
                }
            }
            /* Direction of the straight middle: perpendicular to that difference, on the turning side. */
            double[] middleOut = {-uz * sign, ux * sign};
            // outMeet is the corner where the outgoing leg meets the middle line; its third entry
            // is the distance from the start to that corner.
            double[] outMeet = meet(ox, oz, outAt, sx, sz, middleOut);
            double[] inMeet = meet(sx, sz, middleOut, ix, iz, inAt);
            if (outMeet == null || inMeet == null) {
                return null;
            }
            double outAngle = PathSpline.wrapAngle(
                    PathSpline.heading(middleOut[0], middleOut[1]) - PathSpline.heading(outAt[0], outAt[1]));
            double inAngle = PathSpline.wrapAngle(
                    PathSpline.heading(inAt[0], inAt[1]) - PathSpline.heading(middleOut[0], middleOut[1]));
            // Both corners must turn the same way as the whole sweep.
            if (Math.signum(outAngle) != sign || Math.signum(inAngle) != sign) {
                return null;
            }
            // These are tangent lengths rather than radii: target·tan(angle/2); e.g. two 90 degree
            // corners with target 20 give 20 each.
            double outRadius = target * Math.tan(Math.abs(outAngle) / 2.0);
            double inRadius = target * Math.tan(Math.abs(inAngle) / 2.0);
            // Length of the straight between the two corners, which must hold both tangent
            // lengths, so 40 blocks in that example.
            double middle = inMeet[2] - outMeet[3];
            if (middle < outRadius + inRadius) {
                return null;
            }
            // How far the first arc would reach back past the start, with half a block to spare.
            double outClaim = outRadius + 0.5 - outMeet[2];
            // inMeet's last entry is negative when the corner lies behind the end, so adding it
            // subtracts the available distance.
            double inClaim = inRadius + 0.5 + inMeet[3];
            if (outClaim > 0.0 || inClaim > 0.0) {
                start -= Math.max(0.0, outClaim) + 1.0;
                end += Math.max(0.0, inClaim) + 1.0;
                continue;
            }

            double mx = outMeet[0];
            double mz = outMeet[1];
            double bx = inMeet[0];
            double bz = inMeet[1];
            // Tangent points: back from the first corner along the outgoing leg, then forward
            // along the middle.
            double t0x = mx - outAt[0] * outRadius;
            double t0z = mz - outAt[1] * outRadius;
            double t1x = mx + middleOut[0] * outRadius;
            double t1z = mz + middleOut[1] * outRadius;
            double t2x = bx - middleOut[0] * inRadius;
            double t2z = bz - middleOut[1] * inRadius;
            double t3x = bx + inAt[0] * inRadius;
            double t3z = bz + inAt[1] * inRadius;

            // Each arc centre lies one target radius from its first tangent point, a quarter turn
            // from that leg's direction toward the turning side.
            double c0x = t0x + -outAt[1] * sign * target;
            double c0z = t0z + outAt[0] * sign * target;
            double c1x = t2x + -middleOut[1] * sign * target;
            double c1z = t2z + middleOut[0] * sign * target;

            // Height runs from the start to the middle over the first arc and on to the end over
            // the second.
            double ys = spline.y(start);
            double ye = spline.y(end);
            double ymid = 0.5 * (ys + ye);
            java.util.List<PathNode> out = new java.util.ArrayList<>();
            int first = pathway.nextNodeId();
            int id = first;
            // Order matters: leg, arc, middle leg, arc, leg; each stops at the first point that is
            // not clear.
            id = legNodes(out, id, ox, oz, t0x, t0z, ys, true, clear);
            if (id >= 0) {
                id = arcNodes(out, id, t0x, t0z, t1x, t1z, c0x, c0z, target, outAngle,
                        target * Math.abs(outAngle), ys, ymid, clear);
            }
            if (id >= 0) {
                id = legNodes(out, id, t1x, t1z, t2x, t2z, ymid, false, clear);
            }
            if (id >= 0) {
                id = arcNodes(out, id, t2x, t2z, t3x, t3z, c1x, c1z, target, inAngle,
                        target * Math.abs(inAngle), ymid, ye, clear);
            }
            if (id >= 0) {
                id = legNodes(out, id, t3x, t3z, ix, iz, ye, false, clear);
            }
            if (id < 0) {
                return null;
            }
            out.add(new PathNode(id++, ix, ye, iz, "", 0.0, Corner.SMOOTH, null));

            // The splice and the measurement are the same as for a fillet.
            List<PathNode> result = replaceStretch(pathway, spline, apex, start, end, out);
            return result == null ? null
                    : judged(pathway.withNodeList(result, id), target, first, id);
        }
        return null;
    }

    /** Where two rays meet: the point, then the distance along each ray; null if they are parallel. */
    static double[] meet(double ax, double az, double[] au,
                                     double bx, double bz, double[] bu) {
        // Solves a·au − b·bu = B − A; a zero determinant means parallel rays.
        double denominator = -au[0] * bu[1] + au[1] * bu[0];
        if (Math.abs(denominator) < 1.0e-9) {
            return null;
        }
        double rx = bx - ax;
        double rz = bz - az;
        // Distances may come out negative, since both rays are treated as full lines.
        double a = (-rx * bu[1] + rz * bu[0]) / denominator;
        double b = (au[0] * rz - au[1] * rx) / denominator;
        // Returns the x and z of the meeting point, then a along the first ray and b along the
        // second.
        return new double[] {ax + au[0] * a, az + au[1] * a, a, b};
    }

    /** Adds nodes about every 2 blocks along a straight leg and returns the next id, or -1 if a node
     * is not clear. */
    private static int legNodes(List<PathNode> out, int id, double fx, double fz,
                                          double tx, double tz, double y, boolean start,
                                          java.util.function.BiPredicate<Double, Double> clear) {
        // e.g. a 9 block leg gets round(4.5) = 5 parts, so up to five points about 1.8 blocks
        // apart.
        double length = Math.hypot(tx - fx, tz - fz);
        int parts = Math.max(1, (int) Math.round(length / 2.0));
        // Legs under 0.75 blocks add nothing, not even their start point.
        if (length < 0.75) {
            return id;
        }
        // Points run from t = 0 only for a first leg and never reach t = 1, so the next piece
        // supplies the shared point.
        for (int part = start ? 0 : 1; part < parts; part++) {
            double t = part / (double) parts;
            double px = fx + (tx - fx) * t;
            double pz = fz + (tz - fz) * t;
            if (clear != null && !clear.test(px, pz)) {
                return -1;
            }
            out.add(new PathNode(id++, px, y, pz, "", 0.0, Corner.SMOOTH, null));
        }
        return id;
    }

    /** Adds nodes about every 2 blocks along a circular arc around the centre, easing the height from
     * {@code y0} to {@code y1}; returns the next id, or -1 if a node is not clear. */
    private static int arcNodes(List<PathNode> out, int id, double startX, double startZ,
                                          double endX, double endZ, double centreX, double centreZ,
                                          double radius, double signedTurn, double length, double y0,
                                          double y1, java.util.function.BiPredicate<Double, Double> clear) {
        // At least two parts; e.g. a 31.4 block arc gets 16 parts and 17 points, both ends
        // included.
        int parts = Math.max(2, (int) Math.ceil(length / 2.0));
        double startAngle = Math.atan2(startZ - centreZ, startX - centreX);
        for (int part = 0; part <= parts; part++) {
            // The angle sweeps from the start angle in the direction given by the turn's sign.
            double angle = startAngle + (signedTurn > 0.0 ? 1.0 : -1.0)
                    * Math.abs(signedTurn) * part / parts;
            // End points are taken exactly as given, so rounding never opens a gap with the legs.
            double px = part == 0 ? startX : part == parts ? endX
                    : centreX + radius * Math.cos(angle);
            double pz = part == 0 ? startZ : part == parts ? endZ
                    : centreZ + radius * Math.sin(angle);
            if (clear != null && !clear.test(px, pz)) {
                return -1;
            }
            double t = part / (double) parts;
            // Smoothstep easing keeps the height level at each end of the arc.
            double y = y0 + (y1 - y0) * t * t * (3.0 - 2.0 * t);
            out.add(new PathNode(id++, px, y, pz, "", 0.0, Corner.SMOOTH, null));
        }
        return id;
    }

    /** Nodes a widening must not replace: open ends, names, stops, sharp corners and speed limits. */
    static boolean strongAnchor(Pathway pathway, int index) {
        PathNode node = pathway.nodes().get(index);
        // On a closed loop the first node may be replaced, unlike in anchor.
        if (!pathway.closed() && (index == 0 || index == pathway.nodes().size() - 1)) {
            return true;
        }
        return !node.name().isEmpty() || node.isStop() || node.corner() == Corner.SHARP
                || node.speedLimit() > 0.0;
    }

    /** Curvature averaged over one block either side of {@code s}. */
    static double smoothed(PathSpline spline, double s) {
        double total = 0.0;
        int samples = 0;
        // The small allowance makes sure the offset of +1 is reached despite rounding in repeated
        // addition.
        for (double offset = -1.0; offset <= 1.0 + 1.0e-9; offset += spline.step()) {
            total += spline.curvatureAt(s + offset);
            samples++;
        }
        return total / samples;
    }

    /** Smallest radius the spline asks of a driver anywhere within 8 blocks of {@code s}, as
     * {@link #smoothed} sees it. */
    public static double tightest(PathSpline spline, double s) {
        double worst = 0.0;
        // Applies the same one-block averaging as smoothed at every step within 8 blocks.
        for (double reach = -8.0; reach <= 8.0; reach += spline.step()) {
            double total = 0.0;
            int samples = 0;
            for (double offset = -1.0; offset <= 1.0 + 1.0e-9; offset += spline.step()) {
                total += spline.curvatureAt(s + reach + offset);
                samples++;
            }
            worst = Math.max(worst, Math.abs(total / samples));
        }
        // e.g. a worst mean curvature of 0.05 gives a radius of 20; near-zero curvature counts as
        // straight.
        return worst < 1.0e-9 ? Double.POSITIVE_INFINITY : 1.0 / worst;
    }

    /** Conjugate gradient for the fairing system: fit to {@code x} plus weighted second differences,
     * with fixed rows held at their values. */
    static double[] solve(double[] x, boolean[] fixed, boolean[] corners, boolean closed, double[] lambda,
                                  double fit, double[] variance) {
        // Solves (V + DᵀΛD)v = Vx, where D takes second differences and V is the variance, or 1
        // when variance is null.
        int count = x.length;
        double[] smooth = new double[count];
        boolean any = false;
        for (int i = 0; i < count; i++) {
            // The per-sample weight is scaled by the per-axis factor.
            smooth[i] = lambda[i] * fit;
            any |= smooth[i] > 0.0;
        }
        double[] v = x.clone();
        // With no smoothing the answer is just the input.
        if (!any) {
            return v;
        }
        double[] r = new double[count];
        double[] av = apply(v, fixed, corners, closed, smooth, variance);
        for (int i = 0; i < count; i++) {
            // Starting from v = x, fixed rows get zero residual so they never move.
            r[i] = fixed[i] ? 0.0 : (variance == null ? 1.0 : variance[i]) * x[i] - av[i];
        }
        double[] p = r.clone();
        double rs = dot(r, r);
        // Stops once the squared residual is tiny compared with the size of the input.
        double tolerance = 1e-18 * Math.max(1.0, dot(x, x));
        // The iteration cap grows with the sample count but never passes 3000.
        for (int iter = 0; iter < Math.min(4 * count + 50, 3000) && rs > tolerance; iter++) {
            double[] ap = apply(p, fixed, corners, closed, smooth, variance);
            for (int i = 0; i < count; i++) {
                // Zeroing fixed rows keeps the search inside the free unknowns.
                if (fixed[i]) {
                    ap[i] = 0.0;
                }
            }
            double pap = dot(p, ap);
            // Stops on a zero, negative or NaN curvature along the search direction.
            if (!(pap > 0.0)) {
                break;
            }
            double alpha = rs / pap;
            for (int i = 0; i < count; i++) {
                if (!fixed[i]) {
                    v[i] += alpha * p[i];
                    r[i] -= alpha * ap[i];
                }
            }
            double rsNew = dot(r, r);
            double beta = rsNew / rs;
            rs = rsNew;
            for (int i = 0; i < count; i++) {
                p[i] = fixed[i] ? 0.0 : r[i] + beta * p[i];
            }
        }
        return v;
    }

    /**
     * Returns V·v plus, for each smoothed row, the weighted second difference spread back as 1,
     * −2, 1 onto its three samples.
     */
    private static double[] apply(double[] v, boolean[] fixed, boolean[] corners, boolean closed,
                                          double[] lambda, double[] variance) {
        int count = v.length;
        double[] y = v.clone();
        if (variance != null) {
            for (int i = 0; i < count; i++) {
                y[i] *= variance[i];
            }
        }
        // A loop smooths around every sample; an open line skips both ends, since they lack a
        // neighbour.
        int limit = closed ? count : count - 2;
        for (int offset = 0; offset < limit; offset++) {
            int centre = closed ? offset : offset + 1;
            // Sharp corners have no smoothing row, so the line may bend there.
            if (corners[centre]) {
                continue;
            }
            int previous = closed ? Math.floorMod(centre - 1, count) : centre - 1;
            int next = closed ? Math.floorMod(centre + 1, count) : centre + 1;
            // e.g. neighbours 0 and 2 around a centre of 1 give a zero difference and add nothing.
            double factor = lambda[centre] * (v[previous] - 2.0 * v[centre] + v[next]);
            y[previous] += factor;
            y[centre] -= 2.0 * factor;
            y[next] += factor;
        }
        return y;
    }

    /** The same weight for every sample. */
    private static double[] rowLambda(int count, double fit) {
        // Fills one value for every sample.
        double[] lambda = new double[count];
        Arrays.fill(lambda, fit);
        return lambda;
    }

    /** Unsigned curvature from second differences in the horizontal plane. */
    static double[] curvature(double[][] p, boolean closed, double step) {
        int count = p[0].length;
        double[] kappa = new double[count];
        for (int i = 0; i < count; i++) {
            // Ends of an open line have no neighbour and are left at zero.
            int previous = closed ? Math.floorMod(i - 1, count) : i - 1;
            int next = closed ? Math.floorMod(i + 1, count) : i + 1;
            if (previous < 0 || next >= count) {
                continue;
            }
            double ax = p[0][previous] - 2.0 * p[0][i] + p[0][next];
            double az = p[2][previous] - 2.0 * p[2][i] + p[2][next];
            // e.g. a difference of 0.02 blocks with step 1 gives curvature 0.02.
            kappa[i] = Math.sqrt(ax * ax + az * az) / (step * step);
        }
        return kappa;
    }

    /**
     * Assumes b is at least as long as a.
     */
    private static double dot(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * Compares sample by sample in x and z only.
     */
    private static double worst(double[][] a, double[][] b) {
        double w = 0.0;
        for (int i = 0; i < a[0].length; i++) {
            double dx = a[0][i] - b[0][i];
            double dz = a[2][i] - b[2][i];
            w = Math.max(w, Math.sqrt(dx * dx + dz * dz));
        }
        return w;
    }

    /**
     * Clones every axis, so later writes to the copy never change the source arrays.
     */
    private static double[][] copy(double[][] a) {
        double[][] out = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[i].clone();
        }
        return out;
    }

    /** Keep the anchored nodes, fill between them at a fixed spacing, then subdivide where the rebuilt
     * line has drifted off the solution. */
    private static List<PathNode> resample(Pathway pathway, PathSpline spline, double[][] solution,
                                           boolean[] fixed, int[] slot, boolean closed, double step) {
        int count = solution[0].length;
        /* Anchored nodes first. */
        List<Integer> slots = new java.util.ArrayList<>();
        List<PathNode> keep = new java.util.ArrayList<>();
        // Anchored nodes are taken in node order with the sample each was pinned to.
        for (int i = 0; i < pathway.nodes().size(); i++) {
            if (slot[i] >= 0) {
                slots.add(slot[i]);
                keep.add(pathway.nodes().get(i));
            }
        }
        List<Integer> samples = new java.util.ArrayList<>();
        List<PathNode> nodes = new java.util.ArrayList<>();
        // On a loop the last anchor connects back to the first.
        int segments = closed ? slots.size() : slots.size() - 1;
        /* Between anchors, new samples at most about 12 blocks apart. */
        int cap = Math.max(2, (int) Math.round(12.0 / step));
        // Between neighbouring anchors, extra samples go every cap steps, about 12 blocks.
        for (int segment = 0; segment < segments; segment++) {
            int first = slots.get(segment);
            int following = closed ? slots.get((segment + 1) % slots.size()) : slots.get(segment + 1);
            int span = closed ? Math.floorMod(following - first, count) : following - first;
            // A loop with one anchor spans the whole loop from that anchor back to itself.
            if (closed && slots.size() == 1) {
                span = count;
            }
            samples.add(first);
            nodes.add(keep.get(segment));
            // The last extra sample stays at least half a cap from the next anchor; e.g. span 30
            // and cap 12 gives one extra at 12, leaving gaps of 12 and 18.
            for (int extra = cap; extra < span - cap / 2; extra += cap) {
                samples.add(closed ? Math.floorMod(first + extra, count) : first + extra);
                nodes.add(null);
            }
        }
        // An open line ends at its last anchor, which the segment loop never adds.
        if (!closed) {
            samples.add(slots.get(slots.size() - 1));
            nodes.add(keep.get(keep.size() - 1));
        }
        // Each pass rebuilds the spline from the current nodes and adds at most one sample.
        for (int pass = 0; pass < 40; pass++) {
            PathSpline built = PathSpline.of(build(pathway, solution, samples, nodes, fixed), closed);
            int worstAt = -1;
            double worstGap = FIT;
            int worstSlot = -1;
            // A loop has a gap from the last sample back to the first.
            int gaps = closed ? samples.size() : samples.size() - 1;
            for (int gap = 0; gap < gaps; gap++) {
                int first = samples.get(gap);
                int following = samples.get((gap + 1) % samples.size());
                int span = closed ? Math.floorMod(following - first, count) : following - first;
                // Gaps with no sample between their ends have nothing to check.
                if (span < 2) {
                    continue;
                }
                double s0 = built.nodeS(gap);
                // The last gap, which has no following node, ends at the spline's length.
                double s1 = gap + 1 < built.nodeCount() ? built.nodeS(gap + 1) : built.length();
                double length0 = closed ? built.ahead(s0, s1) : s1 - s0;
                for (int interior = 1; interior < span; interior++) {
                    int slot0 = closed ? Math.floorMod(first + interior, count) : first + interior;
                    // Each skipped sample is projected onto the rebuilt line within 3 blocks of
                    // where it should lie.
                    PathProjection.Result hit = PathProjection.window(built, solution[0][slot0],
                            solution[1][slot0], solution[2][slot0], s0 + length0 * interior / span, 3.0, 3.0);
                    // A sample that cannot be projected counts as infinitely far and forces a
                    // split.
                    double gap0 = hit.found() ? Math.abs(hit.lateral()) : Double.POSITIVE_INFINITY;
                    if (gap0 > worstGap) {
                        worstGap = gap0;
                        worstAt = gap;
                        // The worst gap is split at its middle sample.
                        worstSlot = closed ? Math.floorMod(first + span / 2, count) : first + span / 2;
                    }
                }
            }
            // Stops when every gap is within tolerance or the list has reached 511 samples.
            if (worstAt < 0 || samples.size() >= 511) {
                break;
            }
            // Inserting right after the gap keeps the samples in order along the route.
            samples.add(worstAt + 1, worstSlot);
            nodes.add(worstAt + 1, null);
        }
        return build(pathway, solution, samples, nodes, fixed);
    }

    /**
     * Builds nodes in sample order; a null entry in the anchor list means a new node.
     */
    private static List<PathNode> build(Pathway pathway, double[][] solution, List<Integer> samples,
                                        List<PathNode> anchor, boolean[] fixed) {
        List<PathNode> out = new java.util.ArrayList<>(samples.size());
        // Ids restart from nextNodeId on every call, so repeated builds number the same nodes
        // alike.
        int id = pathway.nextNodeId();
        for (int i = 0; i < samples.size(); i++) {
            PathNode node = anchor.get(i);
            int slot = samples.get(i);
            if (node != null) {
                // A kept node on a fixed sample is reused unchanged; otherwise it is moved to the
                // solved position.
                out.add(fixed[slot] ? node : node.at(solution[0][slot], solution[1][slot], solution[2][slot]));
            } else {
                out.add(new PathNode(id++, solution[0][slot], solution[1][slot], solution[2][slot],
                        "", 0.0, Corner.SMOOTH, null));
            }
        }
        return out;
    }
}
