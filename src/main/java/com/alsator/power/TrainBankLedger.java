/*
 * Keeps a bank of cells whose energies and capacities are copied and clamped on construction, and
 * sums them for totals, room and fraction. Filling and draining are delegated to shared stack
 * routines that work directly on the arrays. comparatorLevel maps any energy and capacity to a
 * redstone level without needing an instance.
 */
package com.alsator.power;

/**
 * A line of cells with their own capacities, filled and drained as one bank.
 */
public final class TrainBankLedger {

    private final int[] energies;
    private final int[] capacities;

    /**
     * @param initialEnergies what each cell holds
     * @param maxCapacities   what each cell can hold; negative values count as zero
     */
    public TrainBankLedger(int[] initialEnergies, int[] maxCapacities) {
        // Mismatched lengths throw IllegalArgumentException; a null array throws on the length
        // read.
        if (initialEnergies.length != maxCapacities.length) {
            throw new IllegalArgumentException("cells need one capacity each");
        }
        this.energies = new int[initialEnergies.length];
        this.capacities = new int[maxCapacities.length];
        for (int i = 0; i < initialEnergies.length; i++) {
            // Negative energies also count as zero, and the arrays are copies, so later changes to
            // the caller's arrays do not reach the ledger.
            energies[i] = Math.max(0, initialEnergies[i]);
            capacities[i] = Math.max(0, maxCapacities[i]);
        }
    }

    public int cells() {
        return energies.length;
    }

    public int energyAt(int cell) {
        return energies[cell];
    }

    public int stored() {
        int total = 0;
        for (int e : energies) total = FeRates.plus(total, e);
        return total;
    }

    /** The total capacity, counting an overfilled cell at what it holds. */
    public int capacity() {
        int total = 0;
        for (int i = 0; i < energies.length; i++) {
            // Counting an overfilled cell at what it holds keeps the stored amount at or below
            // capacity, so fraction() never exceeds 1 because of it.
            total = FeRates.plus(total, Math.max(capacities[i], energies[i]));
        }
        return total;
    }

    /** FE that will still fit, capped at {@link Integer#MAX_VALUE}. */
    public int room() {
        long room = 0;
        for (int i = 0; i < energies.length; i++) {
            // Summed in a long so many large cells cannot overflow, and overfilled cells add no
            // room.
            room += Math.max(0, capacities[i] - energies[i]);
        }
        return (int) Math.min(Integer.MAX_VALUE, room);
    }

    public int fill(int offered) {
        // The energies array is changed in place by the shared routine.
        return FeStackFill.fillBottomUp(energies, capacities, offered);
    }

    public int drain(int wanted) {
        return FeStackFill.drainTopDown(energies, wanted);
    }

    public double fraction() {
        int cap = capacity();
        return cap <= 0 ? 0.0 : Math.min(1.0, (double) stored() / cap);
    }

    /**
     * The comparator level for a bank: 0 without capacity, otherwise 1..15 by fill fraction.
     */
    public static int comparatorLevel(long totalEnergy, long totalCapacity) {
        if (totalCapacity <= 0) return 0;
        // Any capacity gives at least 1: empty gives 1, half full gives 1 + floor(7.0) = 8, and
        // full gives 15.
        return 1 + (int) Math.floor(Math.max(0.0, Math.min(1.0,
                (double) totalEnergy / totalCapacity)) * 14.0);
    }
}
