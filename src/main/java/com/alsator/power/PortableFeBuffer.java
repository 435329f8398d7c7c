/*
 * An energy buffer that acts either as a load, accepting energy while chargeOpen, or as a source,
 * giving energy while offering. configure forbids being both. configure also sets the capacity
 * from the rate cap and a trainRoom limit on how full the buffer may get. Every real change
 * through add, remove, receive or extract runs onChanged.
 */
package com.alsator.power;

import net.neoforged.neoforge.energy.IEnergyStorage;

public final class PortableFeBuffer implements IEnergyStorage {

    private final Runnable onChanged;
    private int energy;
    /**
     * Starts at the smallest capacity bufferCapacity allows.
     */
    private int capacity = PortableFeTransfer.bufferCapacity(0);
    private boolean chargeOpen;
    private boolean offering;
    private int trainRoom;

    public PortableFeBuffer(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public void configure(int ratePerTick, boolean chargeOpen, boolean offering, int trainRoom) {
        if (chargeOpen && offering)
            throw new IllegalArgumentException("a portable interface is a load or a source, never both");
        this.capacity = PortableFeTransfer.bufferCapacity(ratePerTick);
        this.chargeOpen = chargeOpen;
        this.offering = offering;
        this.trainRoom = Math.max(0, trainRoom);
    }

    public void close() {
        chargeOpen = false;
        offering = false;
    }

    public int energy() { return energy; }

    /**
     * Unlike add and remove, this does not run onChanged.
     */
    public void setEnergy(int value) { this.energy = Math.max(0, value); }

    public void add(int amount) { if (amount > 0) { energy += amount; onChanged.run(); } }

    public void remove(int amount) { if (amount > 0) { energy = Math.max(0, energy - amount); onChanged.run(); } }

    @Override
    public int receiveEnergy(int offered, boolean simulate) {
        if (!chargeOpen || offered <= 0) return 0;
        // Limited by both buffer room and trainRoom. For example, capacity 1000, energy 200 and
        // trainRoom 500 accept at most 300. A negative room becomes 0.
        int accepted = Math.max(0, Math.min(offered,
                Math.min(capacity - energy, trainRoom - energy)));
        if (!simulate && accepted > 0) { energy += accepted; onChanged.run(); }
        return accepted;
    }

    @Override
    public int extractEnergy(int requested, boolean simulate) {
        if (!offering || requested <= 0) return 0;
        int out = Math.min(requested, energy);
        if (!simulate && out > 0) { energy -= out; onChanged.run(); }
        return out;
    }

    @Override public int getEnergyStored() { return energy; }

    /**
     * Never reports less than the stored energy, even after a reconfigure shrinks capacity.
     */
    @Override public int getMaxEnergyStored() { return Math.max(capacity, energy); }

    @Override public boolean canExtract() { return offering; }

    @Override public boolean canReceive() { return chargeOpen; }
}
