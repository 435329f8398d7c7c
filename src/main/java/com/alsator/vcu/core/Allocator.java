/*
 * Turns a per-axis demand into actuator commands: fly converts the demand into a target wrench and
 * axis weights, then solve runs a bounded weighted least-squares active-set loop that calls
 * solveFree, and through it gauss, for each free subset. All work happens on arrays local to the
 * call, so no state is shared between calls. The effect matrix is indexed effect[axis][actuator],
 * and lo and hi each hold one bound per actuator.
 */
package com.alsator.vcu.core;

/**
 * The QP kernel and the flight allocator.
 *
 * {@link #solve}: minimize (u−d)ᵀ W (u−d) over u ∈ box via an active-set method.
 * {@link #fly} scales the demand by each axis's authority and weights axes by the
 * inverse square of that authority, with moment axes given priority.
 */
public final class Allocator {

    /** Weight multiplier for moment axes over force axes. */
    public static final double MOMENT_PRIORITY = 1000.0;

    private Allocator() {}

    /** Solved per-actuator commands, the wrench they produce, and how many sit on a bound. */
    public record Result(double[] commands, double[] achieved, int pinned) {}

    /** Allocates a normalized per-axis demand across all effectors. */
    public static Result fly(double[][] effect, double[] demand, double[] gains,
                             double[] lo, double[] hi) {
        // Authorities are measured at the actuator bounds, so the demand is a fraction of what the
        // effectors can physically reach in each direction.
        double[] authP = authorityPositive(effect, lo, hi);
        double[] authN = authorityNegative(effect, lo, hi);
        int naxes = Axis6.COUNT;
        // Target wrench: the clamped, gained demand scaled by the axis's authority in that direction.
        double[] d = new double[naxes];
        double[] w = new double[naxes];
        for (Axis6 a : Axis6.values()) {
            int i = a.index();
            double dd = clamp(demand[i], -1.0, 1.0) * gains[i];
            // Example: demand -0.5, gain 1 and negative authority 2 give a target of -1.
            d[i] = dd >= 0 ? dd * authP[i] : dd * authN[i];
            // Weight by inverse squared authority so axes compete on normalized terms.
            double ambition = Math.max(authP[i], authN[i]);
            // Example: authorities 4 and 2 give ambition 4 and weight 1/16. An axis no effector
            // can move gets weight 0 and is ignored.
            w[i] = ambition > 1e-9 ? 1.0 / (ambition * ambition) : 0.0;
            // The 1000 factor means a unit of normalized moment error costs far more than the same
            // force error, so moments are satisfied first when bounds bite.
            if (a.isMoment()) w[i] *= MOMENT_PRIORITY;
        }
        return solve(effect, d, w, lo, hi);
    }

    /** Minimize (u−d)ᵀ W (u−d), u ∈ [lo,hi] — subset least squares to exhaustion. */
    public static Result solve(double[][] effect, double[] d, double[] w,
                               double[] lo, double[] hi) {
        // The actuator count comes from lo; d and w set the axis count used below.
        int n = lo.length;
        double[] u = new double[n];
        if (n == 0) return new Result(u, new double[d.length], 0);
        // Gram + linear term of f(u) = ½uᵀGu − bᵀu
        double[][] g = new double[n][n];
        double[] b = new double[n];
        double trace = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double s = 0;
                // g = effectᵀ·W·effect and b = effectᵀ·W·d, so f(u) differs from ½ times the
                // weighted wrench error (effect·u − d) only by a constant.
                for (int k = 0; k < d.length; k++) s += w[k] * effect[k][i] * effect[k][j];
                g[i][j] = s;
            }
            double s = 0;
            for (int k = 0; k < d.length; k++) s += w[k] * effect[k][i] * d[k];
            b[i] = s;
            trace += g[i][i];
        }
        // Ridge for rank-deficient sets (redundant / coplanar effectors): breaks ties
        // toward the minimum-norm split instead of dumping everything on one actuator.
        double ridge = trace > 0 ? 1e-9 * trace / n : 1e-12;
        for (int i = 0; i < n; i++) g[i][i] += ridge;

        // Every actuator starts free; the loop pins an actuator only when it is blocked at a
        // bound.
        int[] state = new int[n]; // 0 free, +1 at hi, -1 at lo
        for (int i = 0; i < n; i++) u[i] = clamp(0, lo[i], hi[i]); // start feasible
        // The iteration cap bounds the work on cycling input; after it runs out, whatever u holds
        // is clamped and returned.
        for (int iter = 0, limit = 8 * n + 8; iter < limit; iter++) {
            // Minimize over the free set with the pinned variables held fixed.
            int[] free = indicesWithState(state, 0);
            // solveFree holds pinned actuators at their bound values and solves the unconstrained
            // optimum for the free ones.
            double[] xf = free.length == 0 ? new double[0] : solveFree(g, b, u, free);
            boolean feasible = true;
            for (int i = 0; i < free.length; i++) {
                int j = free[i];
                // A 1e-12 tolerance keeps rounding noise at a bound from counting as a violation.
                if (xf[i] < lo[j] - 1e-12 || xf[i] > hi[j] + 1e-12) { feasible = false; break; }
            }
            if (feasible) {
                for (int i = 0; i < free.length; i++) u[free[i]] = xf[i];
                // Release the pinned variable whose gradient pulls hardest away from its bound
                int release = -1;
                double bestTension = 1e-12;
                for (int j = 0; j < n; j++) {
                    if (state[j] == 0) continue;
                    // lambda is component j of the gradient G·u − b.
                    double lambda = -b[j];
                    for (int k = 0; k < n; k++) lambda += g[j][k] * u[k];
                    // An actuator at lo is worth releasing when the gradient is negative, since
                    // increasing it lowers f. At hi the sign flips.
                    double tension = state[j] < 0 ? -lambda : lambda; // want >0 when leaving
                    if (tension > bestTension) { bestTension = tension; release = j; }
                }
                // No pinned actuator pulls inward, so the KKT conditions hold and u is optimal.
                if (release < 0) break; // KKT optimal
                state[release] = 0;
            } else {
                // Free slide toward xf; clamp at blockers, who then join the pinned set.
                double t = 1.0;
                for (int i = 0; i < free.length; i++) {
                    int j = free[i];
                    double dxj = xf[i] - u[j];
                    if (xf[i] < lo[j] && dxj < 0) t = Math.min(t, (lo[j] - u[j]) / dxj);
                    if (xf[i] > hi[j] && dxj > 0) t = Math.max(0, Math.min(t, (hi[j] - u[j]) / dxj));
                }
                // The lo branch above has no floor at zero, so this clamp keeps t in [0,1].
                t = clamp(t, 0, 1);
                for (int i = 0; i < free.length; i++) {
                    int j = free[i];
                    u[j] += t * (xf[i] - u[j]);
                    // Only actuators whose target lies beyond the bound get pinned; one that
                    // merely touches the bound on its way stays free.
                    if (u[j] <= lo[j] + 1e-12 && xf[i] < lo[j]) { u[j] = lo[j]; state[j] = -1; }
                    else if (u[j] >= hi[j] - 1e-12 && xf[i] > hi[j]) { u[j] = hi[j]; state[j] = 1; }
                }
            }
        }
        int pinned = 0;
        // The final clamp removes tolerance-sized overshoot and covers the case where the
        // iteration cap was reached.
        for (int i = 0; i < n; i++) { u[i] = clamp(u[i], lo[i], hi[i]); if (state[i] != 0) pinned++; }
        return new Result(u, multiply(effect, u), pinned);
    }

    /** Maximum achievable positive wrench per axis: Σ max(0, effect·lo, effect·hi). */
    public static double[] authorityPositive(double[][] effect, double[] lo, double[] hi) {
        double[] out = new double[effect.length];
        for (int k = 0; k < effect.length; k++)
            for (int i = 0; i < lo.length; i++)
                out[k] += Math.max(0, Math.max(effect[k][i] * lo[i], effect[k][i] * hi[i]));
        return out;
    }

    /** Maximum achievable negative wrench per axis, as a positive magnitude. */
    public static double[] authorityNegative(double[][] effect, double[] lo, double[] hi) {
        double[] out = new double[effect.length];
        for (int k = 0; k < effect.length; k++)
            for (int i = 0; i < lo.length; i++)
                out[k] += Math.max(0, -Math.min(effect[k][i] * lo[i], effect[k][i] * hi[i]));
        return out;
    }

    /** effect·u → achieved wrench. */
    public static double[] multiply(double[][] effect, double[] u) {
        double[] out = new double[effect.length];
        for (int k = 0; k < effect.length; k++)
            for (int i = 0; i < u.length; i++) out[k] += effect[k][i] * u[i];
        return out;
    }

    /** Solve G[F,F] x = b[F] − G[F,P] u[P] over the free index set (partial pivot). */
    private static double[] solveFree(double[][] g, double[] b, double[] u, int[] free) {
        int m = free.length;
        boolean[] isFree = new boolean[u.length];
        for (int j : free) isFree[j] = true;
        double[][] a = new double[m][m + 1];
        for (int i = 0; i < m; i++) {
            int fi = free[i];
            for (int j = 0; j < m; j++) a[i][j] = g[fi][free[j]];
            double rhs = b[fi];
            // Pinned actuators are moved to the right-hand side with their current u values.
            for (int j = 0; j < u.length; j++) if (!isFree[j]) rhs -= g[fi][j] * u[j];
            a[i][m] = rhs;
        }
        return gauss(a, m);
    }

    /**
     * Gaussian elimination with partial pivoting on the m×(m+1) augmented matrix, which is
     * modified in place. An unknown whose pivot is below 1e-15 comes out as 0, so a singular
     * system still yields finite numbers.
     */
    private static double[] gauss(double[][] a, int m) {
        for (int col = 0; col < m; col++) {
            int pivot = col;
            for (int r = col + 1; r < m; r++) if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            double[] tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp;
            double p = a[col][col];
            if (Math.abs(p) < 1e-15) continue; // near-singular pivot: skip to keep the result finite
            for (int r = col + 1; r < m; r++) {
                double f = a[r][col] / p;
                if (f == 0) continue;
                for (int c = col; c <= m; c++) a[r][c] -= f * a[col][c];
            }
        }
        double[] out = new double[m];
        for (int row = m - 1; row >= 0; row--) {
            double p = a[row][row];
            if (Math.abs(p) < 1e-15) { out[row] = 0; continue; }
            double s = a[row][m];
            for (int c = row + 1; c < m; c++) s -= a[row][c] * out[c];
            out[row] = s / p;
        }
        return out;
    }

    /**
     * Indices come out in ascending order.
     */
    private static int[] indicesWithState(int[] state, int value) {
        int count = 0;
        for (int s : state) if (s == value) count++;
        int[] out = new int[count];
        int k = 0;
        for (int j = 0; j < state.length; j++) if (state[j] == value) out[k++] = j;
        return out;
    }

    /**
     * NaN falls through both comparisons and is returned as NaN.
     */
    public static double clamp(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }
}
