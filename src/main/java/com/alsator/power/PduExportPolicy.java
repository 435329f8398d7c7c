/*
 * Turns stored energy between low and high percentage marks into an export rate and a reserve
 * stance, and computes spare generation after deductions.
 */
package com.alsator.power;

public final class PduExportPolicy {

    private PduExportPolicy() {
    }

    /**
     * Example: capacity 1000, low 20, high 80, base 10, max 50 give marks at 200 and 800. Stored
     * 500 scales base by 300/600 to 5. Stored 900 moves halfway from 10 to 50, giving 30. The
     * result never exceeds maxRate or the energy above the low mark.
     */
    public static int allowance(int stored, int capacity,
                                int lowPct, int highPct, int baseRate, int maxRate) {
        if (maxRate <= 0 || stored <= 0 || capacity <= 0) {
            return 0;
        }
        float lowF = clampPct(lowPct) / 100f;
        float highF = clampPct(Math.max(highPct, lowPct)) / 100f;
        int low = Math.round(capacity * lowF);
        // Only the energy above the low mark may be exported.
        int exportable = stored - low;
        if (exportable <= 0) {
            return 0;
        }
        // Forcing high above low keeps the divisor below from being zero.
        int high = Math.max(low + 1, Math.round(capacity * highF));

        int base = Math.max(0, baseRate);
        int granted;
        if (stored < high) {
            float t = Math.min(1f, Math.max(0f, (float) (stored - low) / (high - low)));
            granted = Math.round(base * t);
        } else {
            int span = Math.max(1, capacity - high);
            float t = Math.min(1f, Math.max(0f, (float) (stored - high) / span));
            int boosted = Math.max(base, maxRate);
            granted = Math.round(base + (boosted - base) * t);
        }

        return Math.max(0, Math.min(Math.min(granted, maxRate), exportable));
    }

    /**
     * Unlike allowance, high may equal low here. Stored at or below low is CRITICAL, below high is
     * CONSERVE, and at or above high is NOMINAL when steady, else SURPLUS.
     */
    public static FeReserveReport.Stance stanceOf(int stored, int capacity, int lowPct, int highPct, boolean steady) {
        if (capacity <= 0) {
            return FeReserveReport.Stance.CONSERVE;
        }
        int low = Math.round(capacity * (clampPct(lowPct) / 100f));
        if (stored <= low) {
            return FeReserveReport.Stance.CRITICAL;
        }
        int high = Math.round(capacity * (clampPct(Math.max(highPct, lowPct)) / 100f));
        if (stored < high) {
            return FeReserveReport.Stance.CONSERVE;
        }
        return steady ? FeReserveReport.Stance.NOMINAL : FeReserveReport.Stance.SURPLUS;
    }

    /**
     * Each deduction counts only when positive, and the result is floored at 0.
     */
    public static int spareGeneration(int sourced, int boardReserved, int netDrain, int gridOwed) {
        return Math.max(0, sourced - Math.max(0, boardReserved) - Math.max(0, netDrain) - Math.max(0, gridOwed));
    }

    private static int clampPct(int p) {
        return Math.max(0, Math.min(100, p));
    }
}
