/*
 * Fits a least-squares line to a run of float samples, where x is each sample's position in the
 * run. It reports slope, intercept, R², residual standard error and the Sxx and xBar terms. The
 * other helpers reuse those terms for the prediction-interval width, invert the line to find where
 * it meets a target, and EMA-smooth a buffer before fitting. Every method is static and keeps no
 * state.
 */
package com.alsator.prediction;

/**
 * Pure-math linear regression on float buffers. No Minecraft dependencies.
 *
 * <p>Accumulates the sums of y, x*y and y^2 in a single loop; the sum of x^2 comes from a closed form.</p>
 */
public final class LinearRegression {

    private LinearRegression() {}

    /**
     * Run ordinary least squares on {@code samples[offset..offset+length)}
     * (x = index 0..n-1).
     *
     * @return coefficients, or {@code null} if {@code length < 3}, the range is invalid, or the fit
     *         is degenerate
     */
    public static RegressionCoefficients compute(float[] samples, int offset, int length) {
        final int n = length;
        // The n < 3 test also rejects zero and negative lengths before any array access.
        if (n < 3 || samples == null || offset < 0 || offset + length > samples.length) return null;

        // x runs 0..n-1, so its mean is the midpoint; for n = 5, xBar = 2.
        final double xBar = (n - 1) / 2.0;
        // Sum of x^2 for x = 0..n-1: n*(n-1)*(2n-1)/6
        final double sumX2 = (double) n * (n - 1) * (2 * n - 1) / 6.0;
        // Sxx is the sum of (x - xBar)²; for n = 5, sumX2 = 5·4·9/6 = 30 and Sxx = 30 − 5·4 = 10.
        // For any n ≥ 3 it is at least 2, so the later near-zero check cannot fire on input that
        // passed the range test.
        final double Sxx = sumX2 - n * xBar * xBar;

        double sumY = 0, sumXY = 0, sumY2 = 0;
        for (int i = 0; i < n; i++) {
            final double y = samples[offset + i];
            sumY += y;
            sumXY += i * y;
            sumY2 += y * y;
        }

        final double yBar = sumY / n;
        // These are centered sums via the shortcut sum − n·mean·mean. For y = 1,2,3: sumXY = 8,
        // xBar = 1, yBar = 2, Sxy = 8 − 6 = 2, Sxx = 2, so the slope is 1 and the intercept is 1.
        final double Sxy = sumXY - n * xBar * yBar;
        final double Syy = sumY2 - n * yBar * yBar;

        // Near-zero x variance: slope is undefined; bail.
        if (Sxx < 1e-12) return null;

        final double slope = Sxy / Sxx;
        final double intercept = yBar - slope * xBar;

        // Flat-line edge: if y barely varies, report R^2 as 0.
        final double rSquared;
        if (Syy < 1e-10) {
            rSquared = 0.0;
        } else {
            // R² = Sxy²/(Sxx·Syy); the clamp absorbs rounding that pushes the ratio slightly
            // outside 0..1.
            rSquared = Math.max(0.0, Math.min(1.0, (Sxy * Sxy) / (Sxx * Syy)));
        }

        // A second pass over the same samples sums the squared residuals against the fitted line.
        double sse = 0;
        for (int i = 0; i < n; i++) {
            final double y = samples[offset + i];
            final double yHat = slope * i + intercept;
            final double r = y - yHat;
            sse += r * r;
        }

        // Two parameters are fitted, leaving n − 2 degrees of freedom; n ≥ 3 here, so the divisor
        // is at least 1.
        final double sd = n > 2 ? Math.sqrt(sse / (n - 2)) : 0.0;
        return new RegressionCoefficients(slope, intercept, rSquared, sd, Sxx, xBar, n);
    }

    /**
     * Prediction interval half-width at data point {@code x}, in metric units.
     *
     * @param tCritical critical value (1.645 for 90%, 1.96 for 95%, 1.0 otherwise)
     */
    public static double predictionIntervalHalfWidth(RegressionCoefficients coefficients,
                                                     double x,
                                                     double tCritical) {
        if (coefficients == null || coefficients.standardError() < 1e-12) return 0.0;
        // This is the variance factor for a new observation at x, and it widens as x moves away
        // from the window's center; with n = 5, xBar = 2, Sxx = 10 and x = 4 it is 1 + 0.2 + 0.4 =
        // 1.6.
        final double var = 1.0 + 1.0 / coefficients.n()
                + Math.pow(x - coefficients.xBar(), 2) / coefficients.Sxx();
        return tCritical * coefficients.standardError() * Math.sqrt(var);
    }

    /**
     * Inverse: at what x does the fit line hit {@code targetY}?
     *
     * @return the x value, or {@code Double.NaN} when slope ~ 0 (target never crossed)
     */
    public static double solveForX(double slope, double intercept, double targetY) {
        if (Math.abs(slope) < 1e-10) return Double.NaN;
        // x is in the same index space as compute's samples, so 0 is the first sample and values
        // past n − 1 lie in the future.
        return (targetY - intercept) / slope;
    }

    /**
     * Exponential moving average into a new array.
     *
     * @param alpha EMA factor; {@code 1.0} leaves the data unchanged, lower values give
     *              heavier smoothing.
     * @return smoothed value for each input position.
     */
    public static float[] exponentialSmooth(float[] samples, int offset, int length, float alpha) {
        // The copy path also covers length 0, which returns an empty array.
        if (length <= 0 || alpha >= 1.0f) {
            // Quick copy.
            float[] copy = new float[length];
            System.arraycopy(samples, offset, copy, 0, length);
            return copy;
        }
        float[] out = new float[length];
        out[0] = samples[offset];
        for (int i = 1; i < length; i++) {
            // Each output blends the new sample with the previous smoothed value; with alpha 0.5
            // and inputs 0, 10, the second output is 5. An alpha of 0 holds every output at the
            // first sample.
            out[i] = alpha * samples[offset + i] + (1 - alpha) * out[i - 1];
        }
        return out;
    }

    /**
     * Snapshot of fitted line coefficients plus the summary numbers used by the
     * prediction-interval math. {@code Sxx}, {@code xBar} are kept here so callers
     * can build the interval without re-walking the buffer.
     */
    public record RegressionCoefficients(
            double slope,
            double intercept,
            double rSquared,
            double standardError,
            double Sxx,
            double xBar,
            int n
    ) {}
}
