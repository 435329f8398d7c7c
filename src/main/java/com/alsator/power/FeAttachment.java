/*
 * Models a grid member that draws power through an energy handle and keeps no buffer of its own.
 * Its storage, capacity, flow and invalidation hooks all do nothing, and it is keyed by its block
 * position. Its only live value is the transfer rate. That rate is either fixed, or capped by a
 * referenced station node's rate, which is read afresh on every call.
 */
package com.alsator.power;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * A consumer attached to the grid through an energy handle. It takes power up to {@link #rate}
 * and never holds stored energy.
 *
 * <p>It may carry a {@link #rateOf()} reference to a station node, in which case the effective
 * transfer rate is {@code min(rate, max(0, rateOf.transferRate()))} via {@link #transferRate()}.</p>
 *
 * <p>Identity is the consumer's own block position.</p>
 */
public record FeAttachment(BlockPos machine, IEnergyStorage storage, int rate, @Nullable FeGridNode rateOf)
        implements FeGridMember {

    /** A direct-rate attachment (no reference to a station node). */
    public FeAttachment(BlockPos pos, IEnergyStorage storage, int rate) {
        this(pos, storage, rate, null);
    }

    /** Helper: build an attachment whose rate follows the given station node. */
    public static FeAttachment station(BlockPos pos, IEnergyStorage storage, FeGridNode stationNode) {
        // Passing Integer.MAX_VALUE as the own rate means the min in transferRate never binds. The
        // effective rate is then just the station's rate, floored at 0.
        return new FeAttachment(pos, storage, Integer.MAX_VALUE, stationNode);
    }

    /** Copy keeping the same position and rateOf reference but over a newer handle/rate. */
    public FeAttachment over(IEnergyStorage newStorage, int newRate) {
        // Since nodeKey derives from machine alone, the copy has the same key as the original
        // while its handle and rate change.
        return new FeAttachment(machine, newStorage, newRate, rateOf);
    }

    @Override
    public long nodeKey() {
        // BlockPos.asLong packs the coordinates into one long, so two attachments at the same
        // position share a key whatever their handle or rate.
        return machine.asLong();
    }

    // attachments never store energy
    @Override
    public int storedEnergy() {
        return 0;
    }

    @Override
    public void setStoredEnergy(int fe) {
        // no-op — attachments never store energy
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    /**
     * The effective per-tick transfer rate: {@code rate} for direct-rate attachments, otherwise
     * {@code rate} clamped to the station's non-negative transfer rate.
     */
    @Override
    public int transferRate() {
        // Example: rate 200 with a station reporting 150 gives 150. A station reporting -5 is
        // floored to 0, so the attachment takes nothing instead of a negative amount.
        return rateOf == null ? rate : Math.min(rate, Math.max(0, rateOf.transferRate()));
    }

    @Override
    @Nullable
    public IEnergyStorage attachedStorage() {
        return storage;
    }

    /** Attachments are never reported as gone. */
    @Override
    public boolean isGone(Level level) { return false; }

    /** No-op for attachments. */
    @Override
    public void setLastFlow(int fe) { }

    @Override
    public void invalidateNetwork() { }

    /** The station node this attachment tracks for its rate, or null if it is a direct-rate attachment. */
    @Nullable
    public FeGridNode rateOf() {
        return rateOf;
    }
}
