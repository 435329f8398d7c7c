/*
 * Builds display text from a prediction result: a warning sentence, a short compact label, an R²
 * percentage, a rounded duration, and a colour chosen by R² band. Each method that takes a result
 * returns an empty string for null. Reliability is checked before threshold data, so an unreliable
 * fit never shows a countdown.
 */
package com.alsator.prediction;

/** Turns a {@link PredictionResult} into short player-facing text for warnings, compact labels, and tooltips. */
public final class PredictionFormatter {

    private PredictionFormatter() { }

    /** The warning line, with the confidence in parentheses. */
    public static String formatWarning(PredictionResult result) {
        if (result == null) return "";
        if (!result.reliable()) return "(" + formatReliability(result) + ")";
        if (!result.hasThresholdPrediction()) return "(Holding steady)";
        if (result.secondsToThreshold() <= 0.0) return "\u26a0 " + result.thresholdLabel() + " now";
        return "\u26a0 " + result.thresholdLabel() + " in " + formatDuration(result.secondsToThreshold())
                + " (" + formatReliability(result) + ")";
    }

    /** Short label for compact display. */
    public static String formatCompact(PredictionResult result) {
        if (result == null) return "";
        if (!result.reliable()) return "Forecast hazy";
        if (!result.hasTimeWarning()) return "Holding steady";
        final String dur = formatDuration(result.secondsToThreshold());
        final String label = result.thresholdLabel();
        // Labels over 16 characters are cut to 14 plus "..", so the label part stays at 16;
        // "Energy flow stops" (17) becomes "Energy flow st..".
        if (label.length() > 16) {
            final String short16 = label.substring(0, 14) + "..";
            return short16 + " in " + dur;
        }
        return label + " in " + dur;
    }

    public static String formatRSquared(PredictionResult result) {
        if (result == null) return "";
        final double rSquared = Math.max(0, Math.min(1, result.rSquared()));
        return "Confidence " + Math.round(rSquared * 100) + "%";
    }

    public static String formatDuration(double seconds) {
        if (seconds < 0) return "now";
        if (seconds < 60) return "~" + (int) seconds + " sec";
        if (seconds < 600) {
            final double m = seconds / 60.0;
            // From one to ten minutes, a fractional minute above 0.2 shows one decimal, and
            // otherwise the value rounds to whole minutes: 150 s gives "~2.5 min" and 126 s gives
            // "~2 min".
            return (m % 1.0 > 0.2 && m < 10) ? String.format("~%.1f min", m) : "~" + (int) (m + 0.5) + " min";
        }
        if (seconds < 3600) return "~" + (int) (seconds / 60.0 + 0.5) + " min";
        // From 3600 to 7199 s the value shows hours with one decimal, so 5400 s gives "~1.5 hr".
        // String.format uses the default locale for the decimal mark.
        if (seconds < 7200) return String.format("~%.1f hr", seconds / 3600.0);
        return ">2 hr";
    }

    public static int getRSquaredColor(double rSquared) {
        if (rSquared >= 0.75) return 0xFF00FF88;
        if (rSquared >= 0.45) return 0xFFFFCC00;
        return 0xFFFF4444;
    }

    private static String formatReliability(PredictionResult result) {
        // The clamped R² is rounded to a whole percent before banding, so 0.749 becomes 75 and
        // reads as good confidence.
        final int confidence = Math.round((float) (Math.max(0, Math.min(1, result.rSquared())) * 100));
        if (confidence >= 75) return "good confidence";
        if (confidence >= 45) return "fair confidence";
        return "low confidence";
    }
}
