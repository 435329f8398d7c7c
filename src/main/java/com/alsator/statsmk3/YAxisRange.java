/*
 * Describes a y-axis range that is either automatic or fixed to explicit bounds, and turns raw
 * data bounds into rounded axis limits. The compact constructor normalizes every instance, so a
 * record is always either AUTO with 0..1 or FIXED with finite min below max. fixed() and rounded()
 * are the factories; rounded() pads, steps and snaps bounds before handing them to fixed().
 */
package com.alsator.statsmk3;

public record YAxisRange(Mode mode, float min, float max) {

    public enum Mode {
        AUTO,
        FIXED
    }

    private static final YAxisRange AUTO = new YAxisRange(Mode.AUTO, 0.0F, 1.0F);

    /**
     * Null mode, AUTO, or bounds that fail validFixed all collapse to AUTO with the 0..1
     * placeholder bounds.
     */
    public YAxisRange {
        if (mode == null) mode = Mode.AUTO;

        if (mode == Mode.AUTO || !validFixed(min, max)) {
            mode = Mode.AUTO;
            min = 0.0F;
            max = 1.0F;
        }
    }

    public static YAxisRange auto() {
        return AUTO;
    }

    public static YAxisRange fixed(float min, float max) {
        return validFixed(min, max)
                ? new YAxisRange(Mode.FIXED, min, max)
                : AUTO;
    }

    public static boolean validFixed(float min, float max) {
        return Float.isFinite(min)
                && Float.isFinite(max)
                && max > min;
    }

    public boolean isFixed() {
        return mode == Mode.FIXED;
    }

    public static YAxisRange rounded(float min, float max) {
        if (!Float.isFinite(min) || !Float.isFinite(max)) {
            return fixed(0.0F, 1.0F);
        }

        float lo = Math.min(min, max);
        float hi = Math.max(min, max);

        // Equal bounds get padding of 10% of lo, with a minimum of 1; for example, 50..50 becomes
        // 45..55.
        if ((hi - lo) < 0.000001F) {
            float pad = Math.max(1.0F, Math.abs(lo) * 0.10F);
            lo -= pad;
            hi += pad;
        }

        float span = hi - lo;
        // For example, min 3 and max 17 give span 14 and step niceNumber(3.5) = 5, so the result
        // is 0..20.
        float step = niceNumber(span / 4.0F);

        float outMin = (float) Math.floor(lo / step) * step;
        float outMax = (float) Math.ceil(hi / step) * step;

        // Guards against the snapped bounds collapsing, for instance through float rounding.
        if (outMax <= outMin) {
            outMax = outMin + Math.max(1.0F, step);
        }

        return fixed(cleanZero(outMin), cleanZero(outMax));
    }

    private static float niceNumber(float value) {
        if (!Float.isFinite(value) || value <= 0.0F) return 1.0F;

        double exponent = Math.floor(Math.log10(value));
        double fraction = value / Math.pow(10.0D, exponent);

        double nice;
        // Rounds the leading digit up to 1, 2, 5 or 10; for example, 3.5 becomes 5 and 0.012
        // becomes 0.02.
        if (fraction <= 1.0D) nice = 1.0D;
        else if (fraction <= 2.0D) nice = 2.0D;
        else if (fraction <= 5.0D) nice = 5.0D;
        else nice = 10.0D;

        return (float) (nice * Math.pow(10.0D, exponent));
    }

    private static float cleanZero(float value) {
        // Negative zero compares equal to 0.0F, so it comes back as positive zero.
        return value == 0.0F ? 0.0F : value;
    }
}
