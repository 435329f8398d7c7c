/*
 * Hands out a per-tick FE/t budget across legs, either as one pool or band by band. The public
 * split runs shareBand once with no bands, or once per FePriority ordinal, passing each band only
 * what earlier bands left unspent. shareBand writes into the shared grant array and returns how
 * much it gave. rotation only picks the leg each pass starts from, so varying it moves the
 * rounding advantage between legs.
 */
package com.alsator.power;

/**
 * Divides an FE/t budget across feed legs, capped by each leg's free capacity.
 *
 * <p>A leg with no headroom right now is skipped and its share goes to legs that
 * do have room.
 */
public final class PduLegShare {

    private PduLegShare() {}

    /**
     * Splits {@code budgetRate} FE/t across {@code legCapacity[i]} free-FE/t legs
     * in equal shares, never exceeding a leg's own headroom; what is left then
     * goes to legs that still have room, in the same order.
     *
     * @param legCapacity free FE/t a leg could still take ({@code <=0} = no headroom)
     * @param rotation    which leg the sharing starts at
     * @return granted FE/t per leg (mirrors {@code legCapacity.length})
     */
    public static int[] split(int[] legCapacity, int budgetRate, int rotation) {
        return split(legCapacity, null, budgetRate, rotation);
    }

    /**
     * @param tierLimit the band of each leg, an {@link FePriority} ordinal
     *                  ({@code null} or a different length = one band for every
     *                  leg). Bands are filled in ordinal order, band 0 first.
     */
    public static int[] split(int[] legCapacity, int[] tierLimit, int budgetRate, int rotation) {
        // A null or empty capacity array or a non-positive budget grants nothing.
        int n = legCapacity == null ? 0 : legCapacity.length;
        int[] grant = new int[n];
        if (n == 0 || budgetRate <= 0) return grant;
        if (tierLimit != null && tierLimit.length == n) {
            int remaining = budgetRate;
            for (int band = 0; band < FePriority.values().length && remaining > 0; band++) {
                // Stops early once the budget is spent; a leg whose band is not an ordinal in
                // range is never visited.
                remaining -= shareBand(legCapacity, grant, tierLimit, band, remaining, rotation);
            }
        } else {
            shareBand(legCapacity, grant, null, 0, budgetRate, rotation);
        }
        return grant;
    }

    /** Share one tier band (a {@code null} tierLimit treats every leg as band 0). */
    private static int shareBand(int[] legCapacity, int[] grant, int[] tierLimit,
                                 int band, int remaining, int rotation) {
        if (remaining <= 0) return 0;
        int open = 0;
        for (int i = 0; i < legCapacity.length; i++) {
            if (legCapacity[i] > 0 && (tierLimit == null || tierLimit[i] == band)) open++;
        }
        if (open == 0) return 0;

        int start = Math.floorMod(rotation, legCapacity.length);
        // At least 1, so a budget smaller than the open leg count goes out 1 FE/t at a time from
        // the rotation start. Worked example: capacities {10, 2, 0, 10}, budget 15, rotation 0:
        // fair 5 gives 5, 2, 0, 5 with 3 left, and the second pass tops leg 0 up to 8.
        int fair = Math.max(1, remaining / open);
        int left = remaining;
        for (int k = 0; k < legCapacity.length && left > 0; k++) {
            int i = (start + k) % legCapacity.length;
            if (legCapacity[i] <= 0 || (tierLimit != null && tierLimit[i] != band)) continue;
            int give = Math.min(Math.min(fair, legCapacity[i]), left);
            // Plain assignment works because each leg belongs to exactly one band and so is set by
            // only one first pass.
            grant[i] = give;
            left -= give;
        }
        for (int k = 0; k < legCapacity.length && left > 0; k++) {
            int i = (start + k) % legCapacity.length;
            if (legCapacity[i] <= grant[i] || (tierLimit != null && tierLimit[i] != band)) continue;
            int give = Math.min(legCapacity[i] - grant[i], left);
            grant[i] += give;
            left -= give;
        }
        return remaining - left;
    }

    /** Two FE/t values combined through {@link FeRates#plus}, negatives counted as 0. */
    public static int addRates(int a, int b) {
        return FeRates.plus(Math.max(0, a), Math.max(0, b));
    }
}
