/*
 * Applies the same binding, per-tick caching and booking flow as the fluid wrapper, but to item
 * slots. Inserts count as LOAD and extracts as UNLOAD, each clamped to that item's remaining
 * quota. Only non-simulated moves are written to the visit ledger and deducted from the cached
 * allowance. Slot reads, slot limits and setStackInSlot go straight to the wrapped inventory with
 * no check.
 */
package com.alsator.train.manifest;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Wraps an item interface's inventory so that items moved to or from a train stopped at a station
 * are limited by that station's manifest: while the manifest restricts a direction, only resources
 * with remaining quota may move. Movements are booked in the shared visit ledger of
 * {@link ManifestUnloadTracker}.
 */
public class ManifestAwareItemHandler implements IItemHandlerModifiable {
    private final IItemHandlerModifiable wrapped;
    private final BlockEntity blockEntity;
    /**
     * Anything but a carriage contraption leaves this wrapper pass-through.
     */
    private final AbstractContraptionEntity contraptionEntity;

    /**
     * Set once binding succeeds or the level proves not to be a ServerLevel; afterwards tryResolve
     * returns the stored result.
     */
    private boolean resolved;
    private ServerLevel stationLevel;
    private UUID stationId;
    private Train train;

    /** Allowances are cached for one game tick; movements are deducted from them as they happen. */
    private ManifestAllowance cachedUnload;
    private ManifestAllowance cachedLoad;
    private long cachedAtTick = Long.MIN_VALUE;

    public ManifestAwareItemHandler(IItemHandlerModifiable wrapped, BlockEntity blockEntity, AbstractContraptionEntity contraptionEntity) {
        this.wrapped = wrapped;
        this.blockEntity = blockEntity;
        this.contraptionEntity = contraptionEntity;
    }

    private boolean tryResolve() {
        if (resolved) {
            return stationId != null;
        }
        if (!(contraptionEntity instanceof CarriageContraptionEntity cce)) {
            return false;
        }
        Carriage carriage = cce.getCarriage();
        // Neither early return sets resolved, so binding is retried on the next call.
        if (carriage == null || carriage.train == null) {
            // Not bound to a train yet; try again on the next transfer.
            return false;
        }
        Train currentTrain = carriage.train;
        GlobalStation station = currentTrain.getCurrentStation();
        if (station == null) {
            // Not stopped at a station; try again on the next transfer.
            return false;
        }
        if (!(blockEntity.getLevel() instanceof ServerLevel level)) {
            // Resolved without a station, so this wrapper never restricts.
            resolved = true;
            return false;
        }
        this.stationLevel = level;
        this.stationId = station.getId();
        this.train = currentTrain;
        this.resolved = true;
        ManifestUnloadTracker.registerInterface(blockEntity.getBlockPos(), stationId);
        return true;
    }

    @Nullable
    private ManifestAllowance allowance(ManifestOperation operation) {
        if (stationLevel == null || stationId == null) {
            return null;
        }
        long gameTime = stationLevel.getGameTime();
        // Both cached allowances expire together when the game time changes.
        if (gameTime != cachedAtTick) {
            cachedAtTick = gameTime;
            cachedUnload = null;
            cachedLoad = null;
        }
        if (operation == ManifestOperation.UNLOAD) {
            if (cachedUnload == null) {
                cachedUnload = ManifestAllowance.capture(stationLevel, stationId, train, ManifestOperation.UNLOAD, ManifestCargoKind.ITEM);
            }
            return cachedUnload;
        }
        if (cachedLoad == null) {
            cachedLoad = ManifestAllowance.capture(stationLevel, stationId, train, ManifestOperation.LOAD, ManifestCargoKind.ITEM);
        }
        return cachedLoad;
    }

    private void recordMovement(ManifestAllowance allowance, FreightManifestResourceKey key, ManifestOperation operation, int amount) {
        if (stationId == null || train == null || amount <= 0) {
            return;
        }
        ManifestUnloadTracker.getOrCreate(stationId, train.id).record(key, operation, amount);
        // Ledger first, then the cached allowance; the spend covers later moves in this tick and
        // the ledger covers later ticks through carry.
        allowance.spend(key, amount);
    }

    @Nullable
    private static FreightManifestResourceKey keyOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // An item without a registry id produces no key and is blocked while restricted.
        return id == null ? null : new FreightManifestResourceKey(ManifestCargoKind.ITEM, id);
    }

    @Override
    public int getSlots() {
        return wrapped.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return wrapped.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !tryResolve()) {
            return wrapped.insertItem(slot, stack, simulate);
        }
        ManifestAllowance allowance = allowance(ManifestOperation.LOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return wrapped.insertItem(slot, stack, simulate);
        }

        FreightManifestResourceKey key = keyOf(stack);
        if (key == null) {
            // Returning the input stack unchanged tells the caller nothing went in.
            return stack;
        }
        int allowed = allowance.allowanceFor(key);
        if (allowed <= 0) {
            return stack;
        }
        // Example: 64 items with 20 allowed gives an attempt of 20 and an overflow of 44. If the
        // wrapped slot leaves 5, then 15 are inserted and 49 are returned.
        int attemptAmount = Math.min(stack.getCount(), allowed);
        int overflow = stack.getCount() - attemptAmount;
        ItemStack remainder = wrapped.insertItem(slot, stack.copyWithCount(attemptAmount), simulate);
        int inserted = attemptAmount - remainder.getCount();
        if (!simulate && inserted > 0) {
            recordMovement(allowance, key, ManifestOperation.LOAD, inserted);
        }
        int returned = remainder.getCount() + overflow;
        // A fresh stack of the returned count is handed back rather than the caller's stack.
        return returned <= 0 ? ItemStack.EMPTY : stack.copyWithCount(returned);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // No empty-slot check is needed here, because the key lookup below handles it.
        if (!tryResolve()) {
            return wrapped.extractItem(slot, amount, simulate);
        }
        ManifestAllowance allowance = allowance(ManifestOperation.UNLOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return wrapped.extractItem(slot, amount, simulate);
        }

        // The slot's item is read before extracting to choose the quota. An empty slot gives no
        // key and yields EMPTY.
        FreightManifestResourceKey key = keyOf(wrapped.getStackInSlot(slot));
        if (key == null) {
            return ItemStack.EMPTY;
        }
        int allowed = allowance.allowanceFor(key);
        if (allowed <= 0) {
            return ItemStack.EMPTY;
        }
        // Asking for 64 with 8 left extracts at most 8.
        ItemStack extracted = wrapped.extractItem(slot, Math.min(amount, allowed), simulate);
        if (!simulate && !extracted.isEmpty()) {
            recordMovement(allowance, key, ManifestOperation.UNLOAD, extracted.getCount());
        }
        return extracted;
    }

    @Override
    public int getSlotLimit(int slot) {
        return wrapped.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // A rejection by the wrapped inventory always wins.
        if (!wrapped.isItemValid(slot, stack)) {
            return false;
        }
        if (stack.isEmpty() || !tryResolve()) {
            return true;
        }
        ManifestAllowance allowance = allowance(ManifestOperation.LOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return true;
        }
        FreightManifestResourceKey key = keyOf(stack);
        // Valid only when the item is registered and still has load quota.
        return key != null && allowance.allowanceFor(key) > 0;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        // Writes directly, bypassing both the manifest and the ledger.
        wrapped.setStackInSlot(slot, stack);
    }
}
