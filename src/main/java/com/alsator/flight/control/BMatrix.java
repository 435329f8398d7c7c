/*
 * Immutable result of one control-matrix build, pairing a 6×N wrench matrix with per-prop vertical
 * authority, row norms, a fingerprint and per-prop diagnostics. The constructor checks array
 * lengths and copies the arrays and list it receives, and the array getters return copies, so
 * callers cannot change the stored state through them; the matrix itself is kept by reference. A
 * failed build uses the same type with a non-null reason and zero columns, which usable() rejects.
 */
package com.alsator.flight.control;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Detached view of the effective control matrix produced by {@link BMatrixBuilder}. Holds:
 * <ul>
 *   <li>{@link #matrix()} — the {@link Matrix6xN} (6 wrench rows, one column per prop).</li>
 *   <li>{@link #verticalAuthorityPerRpm()} — per prop, the dot product of its force column with
 *       the body-frame up vector.</li>
 *   <li>{@link #maxLiftAuthority(double)} — {@code Σ_i |va[i]| · scale}.</li>
 *   <li>{@link #rowNorms()} — per-row L2 norms of the matrix.</li>
 *   <li>{@link #fingerprint()} — deterministic 64-bit hash over the binding inputs.</li>
 *   <li>{@link #gravityFallbackUsed()} / {@link #perPropDiagnostics()} — telemetry showing which
 *       props contribute and whether the body-up vector fell back to {@code +Y}.</li>
 * </ul>
 *
 * <p>An "unable" marker (constructor with {@code unable != null}) signals that the matrix is
 * degenerate; use {@link #usable()} for a one-line check.</p>
 */
public final class BMatrix {

    private final Matrix6xN matrix;
    private final double[] verticalAuthorityPerRpm;
    private final double[] rowNorms;
    private final long fingerprint;
    private final boolean gravityFallbackUsed;
    private final List<Diagnostic> perPropDiagnostics;
    @Nullable private final String unable;

    public BMatrix(Matrix6xN matrix, double[] verticalAuthorityPerRpm, double[] rowNorms,
                   long fingerprint, boolean gravityFallbackUsed,
                   List<Diagnostic> perPropDiagnostics, @Nullable String unable) {
        // Six norms are required even for an unable instance; unable() passes a fresh length-six
        // array to meet this.
        if (rowNorms.length != 6) throw new IllegalArgumentException("rowNorms length != 6");
        // Entry va[i] belongs to column i, so the two lengths must match.
        if (verticalAuthorityPerRpm.length != matrix.cols()) {
            throw new IllegalArgumentException("verticalAuthority length != matrix.cols()");
        }
        this.matrix = matrix;
        this.verticalAuthorityPerRpm = verticalAuthorityPerRpm.clone();
        this.rowNorms = rowNorms.clone();
        this.fingerprint = fingerprint;
        this.gravityFallbackUsed = gravityFallbackUsed;
        // List.copyOf gives an unmodifiable copy, so perPropDiagnostics() can hand out the list
        // itself; it throws on null elements.
        this.perPropDiagnostics = List.copyOf(perPropDiagnostics);
        this.unable = unable;
    }

    public Matrix6xN matrix() { return matrix; }
    public int cols() { return matrix.cols(); }
    public double[] verticalAuthorityPerRpm() { return verticalAuthorityPerRpm.clone(); }
    /**
     * Indexes the stored array directly, avoiding the copy made by verticalAuthorityPerRpm();
     * throws for i outside 0..cols()-1.
     */
    public double verticalAuthorityFor(int i) { return verticalAuthorityPerRpm[i]; }
    public double[] rowNorms() { return rowNorms.clone(); }
    public long fingerprint() { return fingerprint; }
    public boolean gravityFallbackUsed() { return gravityFallbackUsed; }
    public List<Diagnostic> perPropDiagnostics() { return perPropDiagnostics; }
    @Nullable public String unable() { return unable; }
    /**
     * Both checks are needed because a matrix with no columns produces no wrench even when no
     * reason is set.
     */
    public boolean usable() { return unable == null && matrix.cols() > 0; }

    /** {@code Σ_i |va[i]| · scale} — lift headroom. */
    public double maxLiftAuthority(double scale) {
        double sum = 0.0;
        // Example: va = [2, -3] with scale 10 gives 20 + 30 = 50; a prop whose force points
        // against body-up adds as much as one pointing along it.
        for (double v : verticalAuthorityPerRpm) sum += Math.abs(v) * scale;
        return sum;
    }

    /** Sum of absolute entries in {@code row}, times {@code scale}. */
    public double maxRowAuthority(int row, double scale) {
        double sum = 0.0;
        // Example: row FY with entries [2, -3] and scale 10 gives (2 + 3)·10 = 50; row must be
        // 0..5 or get throws.
        for (int col = 0; col < matrix.cols(); col++) sum += Math.abs(matrix.get(row, col));
        return sum * scale;
    }

    /**
     * Per-prop telemetry row. Records the gain decision for each column, including whether the
     * calibrated value or the static fallback was used.
     */
    public record Diagnostic(int col, boolean valid, @Nullable String reason,
                             double effectiveK, boolean usedStaticFallback,
                             boolean usedCalibration, double yawFactor,
                             double reactionTorquePerRpm) {
        @Nullable public String reason() { return reason; }
    }

    /** Empty / unavailable matrix carrying the given reason. */
    public static BMatrix unable(String reason) {
        return new BMatrix(Matrix6xN.empty(), new double[0], new double[6], 0L, false,
                List.of(), reason);
    }
}
