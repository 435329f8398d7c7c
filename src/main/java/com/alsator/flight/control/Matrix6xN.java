/*
 * Stores a dense 6-row matrix in one column-major array, where each column is a prop's wrench [Fx,
 * Fy, Fz, Tx, Ty, Tz]. Builder fills columns and passes its array on without copying, while of()
 * copies the caller's array; both paths go through the private constructor, which requires exactly
 * 6·cols entries. Reads are bounds-checked, and multiply and transposeMultiply map between N
 * per-prop inputs and a 6-component wrench using arrays the caller supplies.
 */
package com.alsator.flight.control;

/**
 * Dense matrix of shape {@code 6 × N} for the wrench vector
 * {@code [Fx, Fy, Fz, Tx, Ty, Tz]ᵀ}, one column per prop.
 *
 * <p>Instances are created via {@link Builder}, {@link #of(int, double[])} or {@link #empty()}.
 * The data array is column-major: {@code data[col*6 + ROW]} holds the entry at
 * {@code (ROW, col)}.</p>
 */
public final class Matrix6xN {

    public static final int ROWS = 6;
    /**
     * Row offsets within a column; for example, (FY, column 2) is stored at data[2·6 + 1] =
     * data[13].
     */
    public static final int FX = 0;
    public static final int FY = 1;
    public static final int FZ = 2;
    public static final int TX = 3;
    public static final int TY = 4;
    public static final int TZ = 5;

    private final int cols;
    /** Column-major. {@code data[col*ROWS + row]}. */
    private final double[] data;

    /**
     * When trusted is true the array is adopted as is; the length check runs on every path, so
     * cols = 0 needs an empty array.
     */
    private Matrix6xN(int cols, double[] data, boolean trusted) {
        if (cols < 0) throw new IllegalArgumentException("cols < 0");
        if (data.length != cols * ROWS) {
            throw new IllegalArgumentException(
                    "data length mismatch: " + data.length + " != " + (cols * ROWS));
        }
        this.cols = cols;
        this.data = trusted ? data : data.clone();
    }

    /** Creates a matrix from a copy of the given column-major data. */
    public static Matrix6xN of(int cols, double[] data) {
        return new Matrix6xN(cols, data, /*trusted*/ false);
    }

    public static Matrix6xN empty() {
        return new Matrix6xN(0, new double[0], true);
    }

    public int cols() { return cols; }

    public double get(int row, int col) {
        check(row, col);
        return data[col * ROWS + row];
    }

    /** Copy column {@code col} into {@code out6} (must be length 6). */
    public void copyColumn(int col, double[] out6) {
        if (col < 0 || col >= cols) throw new IndexOutOfBoundsException("col=" + col);
        if (out6.length != ROWS) throw new IllegalArgumentException("out6 length != 6");
        // A column is six consecutive doubles, so one arraycopy starting at col·6 copies it.
        System.arraycopy(data, col * ROWS, out6, 0, ROWS);
    }

    /** Per-row L2 norm. */
    public double rowNorm(int row) {
        if (row < 0 || row >= ROWS) throw new IndexOutOfBoundsException("row=" + row);
        double s = 0.0;
        // Example: row FX with entries 3 and 4 in two columns gives √(9 + 16) = 5; with no columns
        // the norm is 0.
        for (int c = 0; c < cols; c++) {
            double v = data[c * ROWS + row];
            s += v * v;
        }
        return Math.sqrt(s);
    }

    public double[] rowNorms() {
        double[] n = new double[ROWS];
        for (int r = 0; r < ROWS; r++) n[r] = rowNorm(r);
        return n;
    }

    /** Per-column L2 norm. */
    public double columnNorm(int col) {
        if (col < 0 || col >= cols) throw new IndexOutOfBoundsException("col=" + col);
        double s = 0.0;
        int base = col * ROWS;
        for (int r = 0; r < ROWS; r++) {
            double v = data[base + r];
            s += v * v;
        }
        return Math.sqrt(s);
    }

    /**
     * Matrix-vector multiply {@code y = B · x} for x ∈ ℝ^N, y ∈ ℝ^6.
     * The caller supplies the destination so this is allocation-free.
     */
    public void multiply(double[] x, double[] y6) {
        if (x.length != cols) throw new IllegalArgumentException("x length != cols");
        if (y6.length != ROWS) throw new IllegalArgumentException("out6 length != 6");
        // y6 is cleared first because the loop adds into it; otherwise values left in the caller's
        // buffer would be added to the result.
        for (int r = 0; r < ROWS; r++) y6[r] = 0.0;
        for (int c = 0; c < cols; c++) {
            double xc = x[c];
            // Columns with a zero input are skipped, so their entries, even non-finite ones, never
            // reach y6.
            if (xc == 0.0) continue;
            int base = c * ROWS;
            for (int r = 0; r < ROWS; r++) {
                y6[r] += data[base + r] * xc;
            }
        }
    }

    /** {@code x = Bᵀ · w} for w ∈ ℝ^6, x ∈ ℝ^N. */
    public void transposeMultiply(double[] w6, double[] xN) {
        if (w6.length != ROWS) throw new IllegalArgumentException("w6 length != 6");
        if (xN.length != cols) throw new IllegalArgumentException("outN length != cols");
        // Each output is the dot product of column c with w6: column [1, 0, 0, 0, 0, 2] and w6 [3,
        // 0, 0, 0, 0, 1] give xN[c] = 5.
        for (int c = 0; c < cols; c++) {
            int base = c * ROWS;
            double s = 0.0;
            for (int r = 0; r < ROWS; r++) s += data[base + r] * w6[r];
            xN[c] = s;
        }
    }

    /** Returns a copy of the column-major backing array. */
    public double[] toArrayColumnMajor() { return data.clone(); }

    private void check(int row, int col) {
        if (row < 0 || row >= ROWS) throw new IndexOutOfBoundsException("row=" + row);
        if (col < 0 || col >= cols) throw new IndexOutOfBoundsException("col=" + col);
    }

    /** Builder — sets per-column wrench vectors then finalizes the {@code Matrix6xN}. */
    public static final class Builder {
        private final int cols;
        private final double[] data;
        /**
         * Records which columns were set, so build can zero the rest and isWritten can report
         * them.
         */
        private final boolean[] written;

        public Builder(int cols) {
            if (cols < 0) throw new IllegalArgumentException("cols < 0");
            this.cols = cols;
            this.data = new double[cols * ROWS];
            this.written = new boolean[cols];
        }

        /** Set the 6-DOF wrench column for prop {@code col}. */
        public Builder setColumn(int col, double fx, double fy, double fz,
                                 double tx, double ty, double tz) {
            if (col < 0 || col >= cols) throw new IndexOutOfBoundsException("col=" + col);
            int base = col * ROWS;
            data[base + FX] = fx;
            data[base + FY] = fy;
            data[base + FZ] = fz;
            data[base + TX] = tx;
            data[base + TY] = ty;
            data[base + TZ] = tz;
            written[col] = true;
            return this;
        }

        /** Explicitly zero a column (also marks it written = true). */
        public Builder zeroColumn(int col) {
            return setColumn(col, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /** Number of columns sized at construction. */
        public int cols() { return cols; }

        /**
         * Has {@code col} been touched by a {@code setColumn} or {@code zeroColumn} call?
         * Unwritten columns default to a zero column on {@link #build()}.
         */
        public boolean isWritten(int col) {
            if (col < 0 || col >= cols) throw new IndexOutOfBoundsException("col=" + col);
            return written[col];
        }

        public Matrix6xN build() {
            // Any unwritten column is explicitly zeroed before building.
            for (int c = 0; c < cols; c++) if (!written[c]) zeroColumn(c);
            return new Matrix6xN(cols, data, /*trusted*/ true);
        }
    }
}
