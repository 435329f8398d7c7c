package com.alsator.prediction;

/**
 * Immutable result from a prediction computation.
 * All durations in seconds.
 *
 * Ephemeral, recomputed at most once per second unless new data arrives.
 *
 * @param slope                 Y change per sample
 * @param slopePerSecond        Y change per second
 * @param intercept             Y value at start of regression window
 * @param rSquared              goodness of fit [0, 1]
 * @param standardError         residual standard error
 * @param reliable              true if rSquared >= MIN_R_SQUARED AND N >= MIN_SAMPLES
 * @param sampleCount           number of samples used in regression (W)
 * @param hasThresholdPrediction  true if the trend line will cross the resolved threshold
 * @param thresholdLabel        human-readable threshold name
 * @param secondsToThreshold    seconds until trend line crosses threshold from NOW
 * @param thresholdValue        the resolved numeric threshold value
 * @param Sxx                   precomputed for prediction interval calculation
 * @param xBar                  precomputed mean x for prediction interval
 * @param regressionWindowStart offset into data buffer where regression started
 * @param regressionWindowLength number of samples regressed over
 * @param predictionSamples     number of samples to predict beyond data end (ratio-derived)
 * @param computedAtTick        game tick when this was computed
 * @param dataHashAtCompute     hash of latest samples for staleness detection
 */
public record PredictionResult(
    double slope,
    double slopePerSecond,
    double intercept,
    double rSquared,
    double standardError,
    boolean reliable,
    int sampleCount,
    boolean hasThresholdPrediction,
    String thresholdLabel,
    double secondsToThreshold,
    double thresholdValue,
    double Sxx,
    double xBar,
    int regressionWindowStart,
    int regressionWindowLength,
    int predictionSamples,
    long computedAtTick,
    int dataHashAtCompute
) {
    /**
     * Convenience: should the renderer draw the trend line?
     */
    public boolean isRenderable() {
        // Unlike hasTimeWarning, this also requires the fit to be reliable.
        return reliable && Math.abs(slope) > 1e-7 && sampleCount >= 10;
    }

    /**
     * Convenience: should the alert system fire based on time-to-threshold?
     */
    public boolean hasTimeWarning() {
        return hasThresholdPrediction
            && !Double.isNaN(secondsToThreshold)
            && secondsToThreshold >= 0
            && secondsToThreshold < 7200; // ignore warnings beyond 2 hours
    }
}
