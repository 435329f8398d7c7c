/*
 * Lays snap targets out around a 300° arc. angleOf turns a dial fraction into an angle. place
 * gives each target ring 0 or ring 1 and calls spread to push neighbours at least a minimum gap
 * apart. pick finds the target on a ring nearest a pointer angle. Angles are radians running from
 * 120° up to 420°, past 2π, so pick compares them modulo 2π through wrap.
 */
package com.alsator.tuner;

/**
 * The arc the pointer sweeps, and the rings the reticle locks onto.
 *
 * <p>Targets sit on the arc; when there are too many to space on one ring, every other one drops to a
 * second ring.
 *
 * <p>Pure maths and no rendering.
 */
public final class TunerDial {

    /** The arc opens at 120° and sweeps 300° clockwise (screen). */
    public static final double START = Math.toRadians(120.0);
    public static final double SWEEP = Math.toRadians(300.0);

    private static final double TAU = 2.0 * Math.PI;

    private TunerDial() {}

    /** Angle of a fraction along the arc, starting at {@link #START} and sweeping clockwise (screen). */
    public static double angleOf(double fraction) {
        // Fraction 0.5 gives 120° + 150° = 270°. Fractions outside 0..1 stick at the arc ends.
        return START + Math.max(0.0, Math.min(1.0, fraction)) * SWEEP;
    }

    /** A snap target after it has been given a ring: which circle, and where it now sits. */
    public record Chip(int ring, double angle) {}

    /**
     * Where every target sits, spreading over two rings only when one ring cannot space them.
     *
     * <p>The check is against {@link #SWEEP}, the whole arc. If the targets fit at their chosen spacing
     * they all stay on the first ring.
     */
    public static Chip[] place(double[] fractions, double spacing, double spacingOdd) {
        // Chips come back in input order, so result index i belongs to fractions[i]. An empty
        // input returns an empty array.
        Chip[] out = new Chip[fractions.length];
        if (fractions.length == 0) return out;

        double[] ideal = new double[fractions.length];
        for (int i = 0; i < ideal.length; i++) ideal[i] = angleOf(fractions[i]);

        // Span, not an allowance: n targets need (n−1) gaps to sit in.
        if ((ideal.length - 1) * spacing <= SWEEP) {
            // Six targets at 60° spacing need exactly 300°, the whole sweep, so they still stay on
            // ring 0.
            double[] placed = spread(ideal, START, START + SWEEP, spacing);
            for (int i = 0; i < out.length; i++) out[i] = new Chip(0, placed[i]);
            return out;
        }

        // Deal alternately, so each ring keeps an even share.
        double[] even = new double[(ideal.length + 1) / 2];
        double[] odd = new double[ideal.length / 2];
        for (int i = 0; i < ideal.length; i++) {
            if (i % 2 == 0) even[i / 2] = ideal[i]; else odd[i / 2] = ideal[i];
        }
        double[] evenPlaced = spread(even, START, START + SWEEP, spacing);
        // Each ring is spread on its own, ring 1 with its own spacing, so chips on different rings
        // may share an angle.
        double[] oddPlaced = spread(odd, START, START + SWEEP, spacingOdd);
        for (int i = 0; i < out.length; i++) {
            // i / 2 maps back into the even or odd array because the targets were dealt
            // alternately.
            out[i] = i % 2 == 0 ? new Chip(0, evenPlaced[i / 2]) : new Chip(1, oddPlaced[i / 2]);
        }
        return out;
    }

    /**
     * Targets' preferred angles, nudged until each is at least {@code gap} from the one before, held
     * inside {@code [lo, hi]}.
     *
     * <p>This is the pool-adjacent-violators projection for minimum separations: subtract
     * {@code i·gap} from each angle and it becomes an ordinary isotonic regression, which cannot invert
     * the order of the targets.
     */
    public static double[] spread(double[] preferred, double lo, double hi, double gap) {
        int n = preferred.length;
        double[] out = new double[n];
        if (n == 0) return out;
        // A lone target only needs clamping into range.
        if (n == 1) { out[0] = Math.max(lo, Math.min(hi, preferred[0])); return out; }
        // More than fits gives up on the gap rather than on the range.
        if ((n - 1) * gap > hi - lo) gap = (hi - lo) / (n - 1);

        // Blocks of pooled values; a block whose mean is above the next one's is merged into it.
        double[] sumWeights = new double[n];
        int[] blocks = new int[n];
        int depth = 0;
        for (int i = 0; i < n; i++) {
            // Shifting by i·gap turns the rule out[i] ≥ out[i−1] + gap into plain non-decreasing
            // order on the shifted values.
            sumWeights[depth] = preferred[i] - i * gap;
            blocks[depth] = 1;
            depth++;
            // Merging keeps walking back down the stack, because a merged block's lower mean can
            // now undercut the block before it. Shifted values 3 then 1 pool into one block with
            // mean 2.
            while (depth > 1 && sumWeights[depth - 2] / blocks[depth - 2]
                    > sumWeights[depth - 1] / blocks[depth - 1]) {
                sumWeights[depth - 2] += sumWeights[depth - 1];
                blocks[depth - 2] += blocks[depth - 1];
                depth--;
            }
        }

        // Re-walk, clamping each block's mean to [lo, hi − (n−1)·gap] so the last target stays inside.
        double top = hi - (n - 1) * gap;
        int at = 0;
        for (int b = 0; b < depth; b++) {
            // Clamping is monotone, so the non-decreasing block means stay ordered and the gaps
            // survive. With lo 0 and gap 1.0, preferred 1.0 and 1.2 shift to 1.0 and 0.2, pool to
            // 0.6, and come out at 0.6 and 1.6.
            double z = Math.max(lo, Math.min(top, sumWeights[b] / blocks[b]));
            // at counts targets across all blocks, so each output adds back its own shift.
            for (int j = 0; j < blocks[b]; j++, at++) out[at] = z + at * gap;
        }
        return out;
    }

    /**
     * The nearest target of a ring, or -1 when none lies within {@code within} of the angle.
     */
    public static int pick(Chip[] targets, int ring, double angle, double within) {
        // Only chips on the requested ring are compared. With none on that ring, or none close
        // enough, the result is -1.
        int best = -1;
        double fewest = Double.MAX_VALUE;
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].ring() != ring) continue;
            // wrap, then the minimum with 2π − d, gives the shortest way around the circle. So
            // 350° and 10° are 20° apart, not 340°.
            double d = Math.abs(wrap(angle - targets[i].angle()));
            d = Math.min(d, TAU - d);
            // Ties keep the earlier index, since only a strictly smaller distance replaces best.
            if (d < fewest) { fewest = d; best = i; }
        }
        return fewest <= within ? best : -1;
    }

    /** An angle wrapped into {@code [0, 2π)}. */
    public static double wrapAngle(double a) { return wrap(a); }

    /** Wrap into {@code [0, 2π)} — Java's remainder keeps the sign, which is exactly the wrong half. */
    static double wrap(double a) {
        // For example, −π/2 % 2π stays −π/2, and adding 2π gives 3π/2.
        double r = a % TAU;
        return r < 0 ? r + TAU : r;
    }
}
