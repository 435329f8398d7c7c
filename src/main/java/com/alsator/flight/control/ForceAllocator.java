package com.alsator.flight.control;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

/**
 * Static linear-algebra allocator that converts per-axis target wrenches into a per-propeller RPM
 * vector via a priority-respecting weighted-least-squares solve.
 *
 * <h2>Algorithm</h2>
 *
 * <ol>
 *   <li><b>Per-axis projection.</b> Each {@link ProjectedAxis} direction is projected onto every
 *       prop column of the authority matrix, {@code (d_a · B)[c]}. The projections of one priority
 *       group form that group's matrix {@code G_g}.
 *
 *   <li><b>Joint bounded LS per group.</b> All axes of a group are solved together as one
 *       least-squares problem via active-set bounded LS:
 *       <ul>
 *         <li>Inner solve is the normal-equations LS {@code d = (Aᵀ A + λ I)⁻¹ Aᵀ b} with a small
 *             ridge {@code λ = max(1e-6, 1e-3 · trace_current / n_free)}, which keeps the inner
 *             solve well-conditioned when rows are near-parallel.
 *         <li>If any free prop's {@code rpm[c] + d[c]} violates its bounds, the most-violating
 *             column is pinned at the violated bound and the remaining free columns are
 *             re-solved.
 *         <li>The loop runs at most {@code N + 1} times.
 *       </ul>
 *
 *   <li><b>Frozen-projection penalty.</b> After a group is solved, its projection rows are
 *       frozen. Every lower-priority group solve carries those rows, scaled by
 *       {@link #FROZEN_PRESERVATION_WEIGHT}, with a zero right-hand side, so a lower-priority
 *       group may only spend the part of the column space that leaves higher-priority axes
 *       (nearly) unchanged.
 *
 *   <li><b>Final RPM clamp.</b> The result is rounded to integer RPM and clamped into the
 *       per-column bounds.
 * </ol>
 *
 * <p>With no columns, an unusable matrix or no groups, {@link #allocate} returns an all-zero RPM
 * vector, {@link Wrench6#ZERO} as achieved wrench, and every axis marked saturated when its
 * target exceeds the tolerance.
 */
public final class ForceAllocator {

  /** Ridge λ for the inner bounded-LS solve: λ = max(LAMBDA_FLOOR, LAMBDA_SCALE · trace / nFree). */
  private static final double LAMBDA_FLOOR = 1.0e-6;
  /**
   * The ridge never drops below the floor, so even a group whose projected rows are all zero still
   * gets a positive-definite inner system.
   */
  private static final double LAMBDA_SCALE = 1.0e-3;

  /**
   * Weight {@code μ} of the frozen-projection rows that keep higher-priority groups'
   * contributions preserved in the lower-priority solve. Larger μ → stricter preservation;
   * smaller μ → lower-priority groups can use more of the frozen columns to chase their own
   * residual.
   */
  private static final double FROZEN_PRESERVATION_WEIGHT = 1.0e6;

  /**
   * Per-axis saturation tolerance floors. The tolerance is
   * {@code max(floor, AXIS_TOL_RELATIVE · |target|, quantizationFloor)} where
   * {@code quantizationFloor} accounts for the {@link Math#round(double)} snap to integer RPM.
   * The force floor applies to translational axes, the torque floor to rotational ones.
   */
  public static final double AXIS_TOL_FORCE_FLOOR = 1.0;

  /**
   * Both floors are 1.0, so a force axis and a torque axis with the same target get the same
   * absolute tolerance today.
   */
  public static final double AXIS_TOL_TORQUE_FLOOR = 1.0;
  public static final double AXIS_TOL_RELATIVE = 1.0e-3;

  private ForceAllocator() {}

  // =====================================================================
  //  Public entry point
  // =====================================================================

  /**
   * Solve {@code B · rpm} against the priority groups via the frozen-projection LS cascade, then
   * round to integer RPM and apply a final range clamp. See the "Algorithm" section of the class
   * Javadoc for the math.
   *
   * @param bMatrix the physical authority matrix.
   * @param groups priority groups in descending priority order (index 0 = highest priority). An
   *     empty list yields the all-zero allocation.
   * @param maxAbsRpm per-prop absolute RPM ceiling; non-positive values throw.
   * @return the allocation result with a fresh {@link AxisSaturation} per channel.
   */
  public static AllocResult allocate(BMatrix bMatrix, List<PriorityGroup> groups, int maxAbsRpm) {
    // A null baseline starts from zero RPM, and Integer.MAX_VALUE disables the slew clamp inside
    // boundedLs.
    return allocate(bMatrix, groups, maxAbsRpm, null, Integer.MAX_VALUE, 0, 0.0);
  }

  /**
   * Same as {@link #allocate(BMatrix, List, int)} but with per-prop baseline RPMs, a per-tick
   * slew limit and a minimum active RPM. The {@code maxStepRpm} clamp applies inside
   * {@link #boundedLs} alongside the absolute bounds, so the LS sees the slew-shaped range when
   * the most-violating column is detected.
   */
  public static AllocResult allocate(
      BMatrix bMatrix,
      List<PriorityGroup> groups,
      int maxAbsRpm,
      int[] currentAppliedRpm,
      int maxStepRpm,
      int minActiveRpm,
      double thrustExpo) {
    if (bMatrix == null) throw new IllegalArgumentException("bMatrix == null");
    Objects.requireNonNull(groups, "groups");
    if (maxAbsRpm <= 0) throw new IllegalArgumentException("maxAbsRpm <= 0");

    // Null matrix and groups and a non-positive ceiling are rejected before any work, so the fast
    // path below never sees them.
    Matrix6xN B = bMatrix.matrix();
    final int n = B.cols();

    // Fast-path: no columns, unusable matrix or empty group set → all-zero allocation.
    if (n == 0 || !bMatrix.usable() || groups.isEmpty()) {
      // The fast path still reports saturation per axis, so callers always get a feedback entry
      // for every channel named in the groups.
      return zeroResult(groups, n);
    }

    // Baseline: current applied RPMs (or zeros if missing/length-mismatched).
    double[] rpm = new double[n];
    // A baseline of the wrong length is ignored entirely rather than partly used, so every column
    // starts from zero.
    final boolean haveBaseline = currentAppliedRpm != null && currentAppliedRpm.length == n;
    for (int c = 0; c < n; c++) {
      double base = haveBaseline ? (double) currentAppliedRpm[c] : 0.0;
      // clamp baseline into ±maxAbsRpm so an out-of-range value does not bias the LS start point.
      if (!Double.isFinite(base)) base = 0.0;
      // Example: with maxAbsRpm 256 a baseline of 300 starts at 256 and one of -400 starts at
      // -256.
      if (base > maxAbsRpm) base = maxAbsRpm;
      else if (base < -maxAbsRpm) base = -maxAbsRpm;
      rpm[c] = base;
    }

    // Per-column absolute bounds (fixed across the whole cascade).
    int[] minRpmPerProp = new int[n];
    int[] maxRpmPerProp = new int[n];
    // Bounds are computed once from all groups, so ALTITUDE in any group also splits the bounds
    // used by higher-priority groups.
    computeColumnBounds(bMatrix, groups, maxAbsRpm, minRpmPerProp, maxRpmPerProp);
    // Solve-time bounds: the absolute bounds, tightened to the slew range around the baseline so
    // the whole cascade together moves each column by at most maxStepRpm per tick.
    int[] solveMinRpm = minRpmPerProp.clone();
    int[] solveMaxRpm = maxRpmPerProp.clone();
    if (maxStepRpm > 0 && maxStepRpm < Integer.MAX_VALUE) {
      for (int c = 0; c < n; c++) {
        solveMinRpm[c] = (int) Math.max(solveMinRpm[c], rpm[c] - maxStepRpm);
        solveMaxRpm[c] = (int) Math.min(solveMaxRpm[c], rpm[c] + maxStepRpm);
      }
    }

    // Frozen-column projection matrix: starts empty; each solved priority group's axes contribute
    // their projection rows here.
    List<double[]> frozenProjections = new ArrayList<>();

    // Pre-compute all per-axis projections once.
    List<double[][]> projectedGroups = new ArrayList<>(groups.size());
    // Projections are computed before the cascade because both the solve and the later saturation
    // feedback reuse the same rows.
    for (PriorityGroup g : groups) {
      double[][] proj = new double[g.axes().size()][n];
      for (int k = 0; k < g.axes().size(); k++) {
        ProjectedAxis axis = g.axes().get(k);
        projectAxis(axis, B, proj[k]);
      }
      projectedGroups.add(proj);
    }

    // Frozen-projection cascade.
    for (int gi = 0; gi < groups.size(); gi++) {
      PriorityGroup group = groups.get(gi);
      double[][] proj = projectedGroups.get(gi);
      final int m = group.axes().size();

      // Residual from current rpm: target − B · rpm (rows).
      double[] residual = new double[m];
      for (int k = 0; k < m; k++) {
        double s = 0.0;
        for (int c = 0; c < n; c++) s += proj[k][c] * rpm[c];
        // The residual uses the rpm after every higher-priority group has been applied, so each
        // group only asks for what is still missing.
        residual[k] = group.axes().get(k).target() - s;
      }

      // Solve a single bounded LS for the whole group over the full column set, with the frozen
      // rows as penalty terms keeping G^frozen · d ≈ 0.
      double[] dRpm = boundedLs(proj, residual, frozenProjections, rpm, solveMinRpm,
          solveMaxRpm, maxStepRpm);

      // Apply + freeze.
      for (int c = 0; c < n; c++) rpm[c] += dRpm[c];
      // The rows are frozen after the solve, so a group never penalises its own rows.
      for (double[] row : proj) {
        frozenProjections.add(row);
      }
    }

    // Round to integer RPM. A non-zero result that rounds to zero snaps to ±1, non-zero values
    // below minActiveRpm are raised to it, and the per-column bounds apply last.
    int[] intRpm = new int[n];
    for (int c = 0; c < n; c++) {
      double r = rpm[c];
      if (!Double.isFinite(r)) r = 0.0;
      long rounded = Math.round(r);
      // Example: 0.4 RPM rounds to 0 but becomes 1, and -0.4 becomes -1, so a column the solve
      // wanted active is not dropped to exactly zero.
      if (rounded == 0 && Math.abs(r) > LAMBDA_FLOOR) {
        rounded = r >= 0 ? 1L : -1L;
      }
      // Dead-zone clamp (no-op when minActiveRpm <= 0).
      if (minActiveRpm > 0 && rounded != 0 && Math.abs(rounded) < minActiveRpm) {
        // Example: with minActiveRpm 20 a rounded 7 becomes 20 and -7 becomes -20; zero stays
        // zero.
        rounded = rounded > 0 ? (long) minActiveRpm : (long) (-minActiveRpm);
      }
      // The bounds clamp runs after the dead-zone raise, so a split-bound column with max 0 can
      // still end at 0 even if the raise pushed it past.
      if (rounded > maxRpmPerProp[c]) rounded = maxRpmPerProp[c];
      else if (rounded < minRpmPerProp[c]) rounded = minRpmPerProp[c];
      intRpm[c] = (int) rounded;
    }

    // Achieved wrench + saturation feedback (per axis, from the ORIGINAL group targets — not
    // the residual chain above, because saturation reports the *requested* demand).
    double[] doubleRpm = new double[n];
    for (int c = 0; c < n; c++) doubleRpm[c] = (double) intRpm[c];
    double[] ach = new double[6];
    // The achieved wrench is taken from the rounded and clamped integers, so it reflects what is
    // actually commanded, not the continuous solve.
    B.multiply(doubleRpm, ach);
    Wrench6 achieved = Wrench6.fromArray(ach);

    EnumMap<PidChannel, AxisSaturation> feedback = new EnumMap<>(PidChannel.class);
    for (int gi = 0; gi < groups.size(); gi++) {
      PriorityGroup group = groups.get(gi);
      double[][] proj = projectedGroups.get(gi);
      for (int k = 0; k < group.axes().size(); k++) {
        ProjectedAxis axis = group.axes().get(k);
        double t = axis.target();
        // achieved-on-axis = (axis · B) · rpm
        double a = 0.0;
        for (int c = 0; c < n; c++) a += proj[k][c] * doubleRpm[c];
        // A positive residual means the demand was not reached on the positive side, which is
        // reported as POSITIVE_LIMIT.
        double res = t - a;
        // Tolerance: max(absolute floor, 0.1 % of |target|, quantization residual).
        double tol = axisTolerance(axis, proj[k], t);
        AxisSaturation sat;
        if (Math.abs(res) > tol) {
          AxisSaturation.Direction dir = res > 0.0
              ? AxisSaturation.Direction.POSITIVE_LIMIT
              : AxisSaturation.Direction.NEGATIVE_LIMIT;
          sat = new AxisSaturation(true, dir, t, a);
        } else {
          sat = new AxisSaturation(false, AxisSaturation.Direction.NONE, t, a);
        }
        AxisSaturation prev = feedback.get(axis.channel());
        // When one channel appears on several axes, the first result is kept unless a later axis
        // saturates and the kept one did not.
        if (prev == null || (sat.saturated() && !prev.saturated())) {
          feedback.put(axis.channel(), sat);
        }
      }
    }

    return new AllocResult(intRpm, achieved, feedback);
  }

  // =====================================================================
  //  Per-axis projection
  // =====================================================================

  /** Per-axis column projection: {@code out[c] = axis.direction · B[:, c]}. */
  private static void projectAxis(ProjectedAxis axis, Matrix6xN B, double[] out) {
    Wrench6 d = axis.direction();
    final int n = B.cols();
    for (int c = 0; c < n; c++) {
      // Components map to matrix rows as 0–2 forces fx, fy, fz and 3–5 torques tx, ty, tz.
      out[c] = d.fx() * B.get(0, c) + d.fy() * B.get(1, c) + d.fz() * B.get(2, c)
          + d.tx() * B.get(3, c) + d.ty() * B.get(4, c) + d.tz() * B.get(5, c);
    }
  }

  /**
   * Per-column absolute RPM bounds, split-direction aware. The default is symmetric
   * ±{@code maxAbsRpm} on every column. When any axis targets the ALTITUDE channel, the
   * per-column bounds are split by the sign of their
   * {@link BMatrix#verticalAuthorityFor(int) vertical-authority component}:
   *
   * <ul>
   *   <li>Positive vertical authority → {@code minRpm = 0}, {@code maxRpm = maxAbsRpm}.</li>
   *   <li>Negative vertical authority → {@code minRpm = -maxAbsRpm}, {@code maxRpm = 0}.</li>
   *   <li>Vertical authority within ±1e-9 → symmetric.</li>
   * </ul>
   *
   * Without this split, the bounded LS may reverse-spin vertical props to satisfy other axes.
   */
  private static void computeColumnBounds(BMatrix bMatrix, List<PriorityGroup> groups,
      int maxAbsRpm, int[] minRpmPerProp, int[] maxRpmPerProp) {
    // The split-direction bounds apply whenever any group targets ALTITUDE.
    boolean altitudeActive = false;
    // One ALTITUDE axis anywhere is enough; the early breaks only stop the scan.
    for (PriorityGroup g : groups) {
      for (ProjectedAxis axis : g.axes()) {
        if (axis.channel() == PidChannel.ALTITUDE) {
          altitudeActive = true;
          break;
        }
      }
      if (altitudeActive) break;
    }
    for (int c = 0; c < bMatrix.cols(); c++) {
      int lo = -maxAbsRpm;
      int hi = maxAbsRpm;
      if (altitudeActive) {
        double verticalAuthority = bMatrix.verticalAuthorityFor(c);
        // Example: vertical authority 0.5 gives [0, maxAbsRpm], -0.5 gives [-maxAbsRpm, 0], and
        // 1e-12 stays symmetric.
        if (verticalAuthority > 1.0e-9) {
          lo = 0;
        } else if (verticalAuthority < -1.0e-9) {
          hi = 0;
        }
        // verticalAuthority ∈ [-1e-9, 1e-9] — leave symmetric.
      }
      minRpmPerProp[c] = lo;
      maxRpmPerProp[c] = hi;
    }
  }

  /**
   * Per-axis saturation tolerance: {@code max(AXIS_TOL_FORCE_FLOOR | AXIS_TOL_TORQUE_FLOOR,
   * AXIS_TOL_RELATIVE · |target|, 0.5 · Σ|B row|)}. The third term covers the case where
   * integer-RPM rounding noise alone exceeds the absolute floor.
   *
   * <p>The absolute floor is chosen by whether the axis direction is mostly rotational or
   * translational.
   */
  private static double axisTolerance(ProjectedAxis axis, double[] projectedRow, double target) {
    Wrench6 d = axis.direction();
    // L1 magnitudes decide the axis kind; on a tie the force floor is used.
    double forceMag = Math.abs(d.fx()) + Math.abs(d.fy()) + Math.abs(d.fz());
    double torqueMag = Math.abs(d.tx()) + Math.abs(d.ty()) + Math.abs(d.tz());
    // Floor by axis kind: rotational (torque) vs translational (force).
    double absFloor = torqueMag > forceMag ? AXIS_TOL_TORQUE_FLOOR : AXIS_TOL_FORCE_FLOOR;
    double rel = AXIS_TOL_RELATIVE * Math.abs(target);
    double quant = 0.0;
    for (double v : projectedRow) quant += Math.abs(v);
    // Half the row's L1 norm bounds the on-axis error when every column is off by at most 0.5 RPM
    // from rounding. Example: row (2, -3, 1) gives quant 3.
    quant *= 0.5;
    double t = absFloor;
    if (rel > t) t = rel;
    if (quant > t) t = quant;
    return t;
  }

  /** Empty-input fast-path result — every axis reported saturated when its target exceeds the tolerance. */
  private static AllocResult zeroResult(List<PriorityGroup> groups, int n) {
    // Mirrors the saturation logic of allocate with achieved 0, so the residual equals the target.
    EnumMap<PidChannel, AxisSaturation> fb = new EnumMap<>(PidChannel.class);
    for (PriorityGroup g : groups) {
      for (ProjectedAxis a : g.axes()) {
        // No LS solve → no round() snap, so only the floor and relative terms apply.
        Wrench6 d = a.direction();
        double torqueMag = Math.abs(d.tx()) + Math.abs(d.ty()) + Math.abs(d.tz());
        double forceMag = Math.abs(d.fx()) + Math.abs(d.fy()) + Math.abs(d.fz());
        double absFloor = torqueMag > forceMag ? AXIS_TOL_TORQUE_FLOOR : AXIS_TOL_FORCE_FLOOR;
        double tol = Math.max(absFloor, AXIS_TOL_RELATIVE * Math.abs(a.target()));
        AxisSaturation sat;
        if (Math.abs(a.target()) > tol) {
          AxisSaturation.Direction dir = a.target() > 0
              ? AxisSaturation.Direction.POSITIVE_LIMIT
              : AxisSaturation.Direction.NEGATIVE_LIMIT;
          sat = new AxisSaturation(true, dir, a.target(), 0.0);
        } else {
          sat = new AxisSaturation(false, AxisSaturation.Direction.NONE, a.target(), 0.0);
        }
        AxisSaturation prev = fb.get(a.channel());
        if (prev == null || (sat.saturated() && !prev.saturated())) {
          fb.put(a.channel(), sat);
        }
      }
    }
    // The zero RPM array has length n, which may be zero.
    return new AllocResult(new int[n], Wrench6.ZERO, fb);
  }

  // =====================================================================
  //  Bounded LS — per-group with frozen-projection cross-penalty
  // =====================================================================

  /**
   * Solve a single bounded LS for the group's axes:
   * <pre>
   *   min_Δv  ‖ [G; μ·G_frozen] · Δv  −  [r_g ; 0] ‖_2
   *   s.t.    minRpm[c] ≤ rpm[c] + Δv[c] ≤ maxRpm[c]   ∀ c
   *           −maxStepRpm ≤ Δv[c] ≤ +maxStepRpm        ∀ c   (per-tick slew limit)
   * </pre>
   *
   * <p>The frozen-projection rows are multiplied by {@code μ}, so the LS pulls the group's
   * residual toward zero while keeping the higher-priority groups' projections nearly unchanged.
   *
   * <p>Algorithm: active-set projection. Each iteration solves the ridge-regularised inner LS on
   * the free (un-pinned) columns via a normal-equations solve, finds the worst bound violation
   * among free columns, pins it at the violated bound, and re-iterates with the residual
   * <em>updated</em> by the pinned columns' contribution. Terminates when no free column has a
   * violation, no column is free, the inner solve is singular, or after {@code n + 1} iterations.
   *
   * @param currentProj per-row, per-col projection of each group-axis onto B (shape: m × n)
   * @param residual per-row target − projected rpm (length m)
   * @param frozenProj list of frozen projections from higher-priority groups (each length n)
   * @param rpmCurrent per-col current rpm vector (starting point)
   * @param minRpmPerProp per-prop lower bound
   * @param maxRpmPerProp per-prop upper bound
   * @param maxStepRpm per-tick slew limit shared across all columns; constrains each
   *     Δv[c] to [-maxStepRpm, +maxStepRpm]. Non-positive values or Integer.MAX_VALUE disable it.
   * @return Δv (per-col delta vector, length n); add to rpm to get new rpm
   */
  private static double[] boundedLs(double[][] currentProj, double[] residual,
      List<double[]> frozenProj, double[] rpmCurrent,
      int[] minRpmPerProp, int[] maxRpmPerProp, int maxStepRpm) {
    final int n = rpmCurrent.length;
    final int currentRowCount = currentProj.length;
    // The frozen list grows with every solved group, so later groups solve taller systems.
    final int totalRows = currentRowCount + frozenProj.size();

    // Combined A (rows × n) and b: current group rows then frozen μ-weighted rows (b = 0).
    double[][] A = new double[totalRows][n];
    double[] b = new double[totalRows];
    int idx = 0;
    for (int i = 0; i < currentRowCount; i++) {
      System.arraycopy(currentProj[i], 0, A[idx], 0, n);
      b[idx] = residual[i];
      idx++;
    }
    for (double[] frozen : frozenProj) {
      for (int c = 0; c < n; c++) A[idx][c] = FROZEN_PRESERVATION_WEIGHT * frozen[c];
      b[idx] = 0.0;
      idx++;
    }

    // Pins are never released, so each iteration fixes at most one new column and the loop cannot
    // cycle.
    int[] pinned = new int[n];        // 0 = free, -1 = pinned at min, +1 = pinned at max
    double[] dRpm = new double[n];    // current Δv per col

    // Iteration cap: each pass either pins ≥1 column or finishes; max pins = n.
    for (int iter = 0; iter <= n; iter++) {
      int nf = 0;
      int[] freeIdx = new int[n];
      for (int i = 0; i < n; i++) if (pinned[i] == 0) freeIdx[nf++] = i;

      if (nf == 0) break;

      // Effective residual: residual minus pinned-column contribution.
      double[] bEff = b.clone();
      for (int c = 0; c < n; c++) {
        if (pinned[c] != 0) {
          double dval = dRpm[c];
          // Pinned columns keep their pinned delta, and their effect on every row, including
          // frozen ones, is moved to the right-hand side.
          for (int row = 0; row < totalRows; row++) bEff[row] -= A[row][c] * dval;
        }
      }

      // Normal equations on free subset: (F^T F + λI) · ΔvF = F^T · bEff.
      double[][] AtA = new double[nf][nf];
      double[] Atb = new double[nf];
      double traceCurrent = 0.0;
      for (int i = 0; i < nf; i++) {
        int ci = freeIdx[i];
        for (int j = 0; j <= i; j++) {
          int cj = freeIdx[j];
          double s = 0.0;
          for (int row = 0; row < totalRows; row++) s += A[row][ci] * A[row][cj];
          AtA[i][j] = s;
          AtA[j][i] = s;
        }
        double s2 = 0.0;
        for (int row = 0; row < totalRows; row++) s2 += A[row][ci] * bEff[row];
        Atb[i] = s2;
        // Current-group-only trace for λ scaling (frozen rows excluded).
        double curDiag = 0.0;
        for (int row = 0; row < currentRowCount; row++) {
          double v = A[row][ci];
          curDiag += v * v;
        }
        traceCurrent += curDiag;
      }
      // Only current-group rows feed the trace, because the μ-weighted frozen rows would otherwise
      // inflate λ by up to about 1e12 times and swamp the group's own fit.
      double lambda = Math.max(LAMBDA_FLOOR, LAMBDA_SCALE * traceCurrent / Math.max(1, nf));
      for (int i = 0; i < nf; i++) AtA[i][i] += lambda;

      double[] y = solveSpd(AtA, Atb);
      // On a singular solve the deltas from the previous iteration are returned; on the first
      // iteration that is all zeros.
      if (y == null) break; // numerically singular — keep current dRpm

      // Project onto Δv: free columns take the solved value, pinned keep their forced bound.
      for (int i = 0; i < n; i++) if (pinned[i] == 0) dRpm[i] = 0.0;
      for (int i = 0; i < nf; i++) dRpm[freeIdx[i]] = y[i];

      // Find worst free-column bound violation (clamped bounds when maxStepRpm bites).
      int worstIdx = -1;
      int worstSign = 0;
      double worstViolation = 0.0;
      for (int i = 0; i < nf; i++) {
        int c = freeIdx[i];
        double newRpm = rpmCurrent[c] + dRpm[c];
        // Slew-tightened bounds: per-tick change cannot exceed maxStepRpm in either direction.
        double lo = minRpmPerProp[c];
        double hi = maxRpmPerProp[c];
        // Non-positive or MAX_VALUE slew disables tightening; otherwise the range shrinks.
        // Example: rpm 100, step 10, bounds [0, 256] become [90, 110].
        if (maxStepRpm > 0 && maxStepRpm < Integer.MAX_VALUE) {
          lo = Math.max(lo, rpmCurrent[c] - maxStepRpm);
          hi = Math.min(hi, rpmCurrent[c] + maxStepRpm);
        }
        if (newRpm > hi) {
          double v = newRpm - hi;
          if (v > worstViolation) {
            worstViolation = v; worstIdx = c; worstSign = 1;
          }
        } else if (newRpm < lo) {
          double v = lo - newRpm;
          if (v > worstViolation) {
            worstViolation = v; worstIdx = c; worstSign = -1;
          }
        }
      }

      // Only the single worst violation is pinned per pass; other violators may become feasible
      // after the re-solve.
      if (worstIdx < 0) break; // all free columns feasible — converged

      pinned[worstIdx] = worstSign;
      // The pinned bound is the absolute bound, tightened by the slew range when it applies.
      double pinnedBound = (worstSign > 0) ? (double) maxRpmPerProp[worstIdx] : minRpmPerProp[worstIdx];
      if (maxStepRpm > 0 && maxStepRpm < Integer.MAX_VALUE) {
        if (worstSign > 0) pinnedBound = Math.min(pinnedBound, rpmCurrent[worstIdx] + maxStepRpm);
        else pinnedBound = Math.max(pinnedBound, rpmCurrent[worstIdx] - maxStepRpm);
      }
      // The pinned delta lands exactly on the bound, so this column is feasible from now on.
      dRpm[worstIdx] = pinnedBound - rpmCurrent[worstIdx];
    }

    return dRpm;
  }

  // =====================================================================
  //  Symmetric positive-definite solve via Gauss-Jordan
  // =====================================================================

  /**
   * Solve {@code A · x = b} for symmetric positive-definite {@code A} via Gauss-Jordan
   * elimination with partial pivoting. Returns {@code null} on numerical singularity (pivot
   * magnitude below {@code 1e-14}). Caller treats null as "no progress, keep prior dRpm".
   */
  private static double[] solveSpd(double[][] A, double[] b) {
    int n = A.length;
    double[][] M = new double[n][n + 1];
    for (int i = 0; i < n; i++) {
      System.arraycopy(A[i], 0, M[i], 0, n);
      M[i][n] = b[i];
    }
    for (int col = 0; col < n; col++) {
      int pivotRow = col;
      double maxAbs = Math.abs(M[col][col]);
      for (int r = col + 1; r < n; r++) {
        double v = Math.abs(M[r][col]);
        if (v > maxAbs) {
          maxAbs = v; pivotRow = r;
        }
      }
      // A pivot below 1e-14 counts as singular; with the ridge added this needs a tiny λ and
      // near-zero rows.
      if (maxAbs < 1e-14) return null;
      if (pivotRow != col) {
        double[] tmp = M[col]; M[col] = M[pivotRow]; M[pivotRow] = tmp;
      }
      double piv = M[col][col];
      // Normalising the pivot row first lets the elimination below leave the solution directly in
      // the last column.
      for (int j = col; j <= n; j++) M[col][j] /= piv;
      for (int r = 0; r < n; r++) {
        if (r != col) {
          double factor = M[r][col];
          if (factor != 0.0) {
            for (int j = col; j <= n; j++) M[r][j] -= factor * M[col][j];
          }
        }
      }
    }
    double[] x = new double[n];
    for (int i = 0; i < n; i++) x[i] = M[i][n];
    return x;
  }
}
