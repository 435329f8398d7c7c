/*
 * A grid participant: its key, a readable and writable energy buffer, a rate cap, an optional
 * IEnergyStorage, and a per-tick delivery allowance that bookDelivery debits.
 */
package com.alsator.power;

import javax.annotation.Nullable;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A participant in the FE grid.
 */
public interface FeGridNode {

    /** Key identifying this node. */
    long nodeKey();

    int storedEnergy();

    void setStoredEnergy(int fe);

    int bufferCapacity();

    /** Transfer rate cap. */
    int transferRate();

    /** A direct energy storage handle on the node, or null if it has none. */
    @Nullable
    IEnergyStorage attachedStorage();

    /**
     * The delivery ceiling this tick. Unlimited by default.
     */
    default int deliveryAllowance() {
        // MAX_VALUE stands for no limit; because the default bookDelivery does nothing, this
        // allowance never shrinks.
        return Integer.MAX_VALUE;
    }

    /** Debit an accepted delivery against this tick's {@link #deliveryAllowance}. */
    default void bookDelivery(int fe) {
    }
}
