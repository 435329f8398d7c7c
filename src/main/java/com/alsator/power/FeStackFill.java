package com.alsator.power;

import java.util.Arrays;

/**
 * Fill and drain ordering for a battery's stacked blocks: index {@code 0} is the lowest block,
 * {@code n-1} the top. Works on plain arrays only.
 */
public final class FeStackFill {
    private FeStackFill() {}

    /** Fills {@code amount} into a stack where every block holds {@code perStack}, lowest first.
     *  Returns the amount actually absorbed. */
    public static int fillBottomUp(int[] energies, int perStack, int amount) {
        int[] caps = new int[energies.length];
        Arrays.fill(caps, perStack);
        // Capacity is per block, not a stack total.
        return fillBottomUp(energies, caps, amount);
    }

    /** Fills {@code amount} into the stack lowest block first, each up to its capacity. Returns
     *  the amount actually absorbed. */
    public static int fillBottomUp(int[] energies, int[] capacities, int amount) {
        if (amount <= 0) return 0;
        int remaining = amount;
        for (int i = 0; i < energies.length && remaining > 0; i++) {
            // A block already over its capacity has negative room and is skipped, not drained.
            int room = capacityAt(capacities, i) - energies[i];
            if (room > 0) {
                int put = Math.min(room, remaining);
                energies[i] += put;
                remaining -= put;
            }
        }
        // What couldn't fit is left with the caller. The array is changed in place.
        return amount - remaining;
    }

    /** Drains {@code amount} from the stack top block first. Returns the amount actually taken. */
    public static int drainTopDown(int[] energies, int amount) {
        if (amount <= 0) return 0;
        int remaining = amount;
        for (int i = energies.length - 1; i >= 0 && remaining > 0; i--) {
            // Negative entries give a negative take and are skipped.
            int take = Math.min(energies[i], remaining);
            if (take > 0) {
                energies[i] -= take;
                remaining -= take;
            }
        }
        return amount - remaining;
    }

    /** A block without a listed capacity holds nothing. */
    private static int capacityAt(int[] capacities, int i) {
        return i < capacities.length ? Math.max(0, capacities[i]) : 0;
    }
}
