/*
 * Intercepts fill and drain calls on a fluid interface. Each transfer first binds the wrapper to
 * the train's current station through tryResolve and fetches a per-tick cached allowance. It then
 * clamps the request to the remaining quota and, on real transfers, books the moved amount into
 * both the shared visit ledger and the cached allowance. Tank count, contents and capacity pass
 * straight through. Binding happens once, after which the station and train stay fixed for the
 * life of the wrapper.
 */
package com.alsator.train.manifest;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Wraps a fluid interface's {@link IFluidHandler} so that fluid moved to or from a train stopped
 * at a station is limited by that station's manifest, as {@link ManifestAwareItemHandler} does for
 * items. Amounts are counted in mB.
 */
public class ManifestAwareFluidHandler implements IFluidHandler {
    private final IFluidHandler wrapped;
    private final BlockEntity blockEntity;
    /**
     * Only a carriage contraption can bind; with any other entity every call goes to the wrapped
     * handler unchanged.
     */
    private final AbstractContraptionEntity contraptionEntity;

    /**
     * Once true, tryResolve stops looking. A null stationId after that means the handler stays
     * pass-through for good.
     */
    private boolean resolved;
    private ServerLevel stationLevel;
    private UUID stationId;
    private Train train;

    private ManifestAllowance cachedUnload;
    private ManifestAllowance cachedLoad;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first allowance call always captures.
     */
    private long cachedAtTick = Long.MIN_VALUE;

    public ManifestAwareFluidHandler(IFluidHandler wrapped, BlockEntity blockEntity, AbstractContraptionEntity contraptionEntity) {
        this.wrapped = wrapped;
        this.blockEntity = blockEntity;
        this.contraptionEntity = contraptionEntity;
    }

    private boolean tryResolve() {
        if (resolved) {
            // After binding, the answer no longer depends on where the train is.
            return stationId != null;
        }
        if (!(contraptionEntity instanceof CarriageContraptionEntity cce)) {
            return false;
        }
        Carriage carriage = cce.getCarriage();
        // Both checks leave resolved false, so a later transfer can still bind.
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
            // A level that is not a ServerLevel marks the wrapper resolved without a station, so
            // later calls skip the train lookup.
            resolved = true;
            return false;
        }
        this.stationLevel = level;
        this.stationId = station.getId();
        this.train = currentTrain;
        this.resolved = true;
        // Records which station this interface block was bound to.
        ManifestUnloadTracker.registerInterface(blockEntity.getBlockPos(), stationId);
        return true;
    }

    @Nullable
    private ManifestAllowance allowance(ManifestOperation operation) {
        if (stationLevel == null || stationId == null) {
            return null;
        }
        long gameTime = stationLevel.getGameTime();
        // A new tick drops both allowances so the next capture sees ledger and manifest changes
        // from other interfaces. Within a tick, spend on the cached copy stops several transfers
        // from exceeding the quota.
        if (gameTime != cachedAtTick) {
            cachedAtTick = gameTime;
            cachedUnload = null;
            cachedLoad = null;
        }
        if (operation == ManifestOperation.UNLOAD) {
            if (cachedUnload == null) {
                cachedUnload = ManifestAllowance.capture(stationLevel, stationId, train, ManifestOperation.UNLOAD, ManifestCargoKind.FLUID);
            }
            return cachedUnload;
        }
        if (cachedLoad == null) {
            cachedLoad = ManifestAllowance.capture(stationLevel, stationId, train, ManifestOperation.LOAD, ManifestCargoKind.FLUID);
        }
        return cachedLoad;
    }

    private void recordMovement(ManifestAllowance allowance, FreightManifestResourceKey key, ManifestOperation operation, int amount) {
        if (stationId == null || train == null || amount <= 0) {
            return;
        }
        // The ledger entry reaches the next tick's capture as carry; the spend covers the
        // remaining transfers of this tick.
        ManifestUnloadTracker.getOrCreate(stationId, train.id).record(key, operation, amount);
        allowance.spend(key, amount);
    }

    @Nullable
    private static FreightManifestResourceKey keyOf(FluidStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        // A fluid without a registry id gets no key and is refused while restricted.
        return id == null ? null : new FreightManifestResourceKey(ManifestCargoKind.FLUID, id);
    }

    @Override
    public int getTanks() {
        return wrapped.getTanks();
    }

    @Override
    @Nonnull
    public FluidStack getFluidInTank(int tank) {
        return wrapped.getFluidInTank(tank);
    }

    @Override
    public int getTankCapacity(int tank) {
        return wrapped.getTankCapacity(tank);
    }

    @Override
    public boolean isFluidValid(int tank, @Nonnull FluidStack stack) {
        if (!wrapped.isFluidValid(tank, stack)) {
            return false;
        }
        // Empty stacks and unbound handlers are judged by the wrapped handler alone.
        if (stack.isEmpty() || !tryResolve()) {
            return true;
        }
        // Validity is checked against the LOAD quota, the same quota fill uses.
        ManifestAllowance allowance = allowance(ManifestOperation.LOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return true;
        }
        FreightManifestResourceKey key = keyOf(stack);
        // Valid only for a registered fluid that still has quota left.
        return key != null && allowance.allowanceFor(key) > 0;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !tryResolve()) {
            return wrapped.fill(resource, action);
        }
        ManifestAllowance allowance = allowance(ManifestOperation.LOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return wrapped.fill(resource, action);
        }

        FreightManifestResourceKey key = keyOf(resource);
        if (key == null) {
            // An unregistered fluid is refused outright while the load direction is restricted.
            return 0;
        }
        int allowed = allowance.allowanceFor(key);
        if (allowed <= 0) {
            return 0;
        }
        // Offering 3000 mB with 1000 left fills at most 1000. A simulated fill does not touch the
        // quota.
        int filled = wrapped.fill(resource.copyWithAmount(Math.min(resource.getAmount(), allowed)), action);
        // Only executed fills are booked, so simulations can be repeated freely.
        if (action.execute() && filled > 0) {
            recordMovement(allowance, key, ManifestOperation.LOAD, filled);
        }
        return filled;
    }

    @Override
    @Nonnull
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !tryResolve()) {
            return wrapped.drain(resource, action);
        }
        ManifestAllowance allowance = allowance(ManifestOperation.UNLOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return wrapped.drain(resource, action);
        }

        FreightManifestResourceKey key = keyOf(resource);
        if (key == null) {
            return FluidStack.EMPTY;
        }
        int allowed = allowance.allowanceFor(key);
        if (allowed <= 0) {
            return FluidStack.EMPTY;
        }
        // The same clamp applies: asking 2000 mB of a fluid with 500 left drains at most 500.
        FluidStack drained = wrapped.drain(resource.copyWithAmount(Math.min(resource.getAmount(), allowed)), action);
        if (action.execute() && !drained.isEmpty()) {
            recordMovement(allowance, key, ManifestOperation.UNLOAD, drained.getAmount());
        }
        return drained;
    }

    @Override
    @Nonnull
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (maxDrain <= 0 || !tryResolve()) {
            return wrapped.drain(maxDrain, action);
        }
        ManifestAllowance allowance = allowance(ManifestOperation.UNLOAD);
        if (allowance == null || !allowance.isRestricted()) {
            return wrapped.drain(maxDrain, action);
        }

        // Simulate the drain to learn which fluid would come out.
        FluidStack preview = wrapped.drain(maxDrain, FluidAction.SIMULATE);
        // The previewed fluid picks the quota; an empty preview gives no key and nothing is
        // drained.
        FreightManifestResourceKey key = keyOf(preview);
        if (key == null) {
            return FluidStack.EMPTY;
        }
        int allowed = allowance.allowanceFor(key);
        if (allowed <= 0) {
            return FluidStack.EMPTY;
        }
        // The real drain is limited by the previewed fluid's quota rather than maxDrain alone.
        FluidStack drained = wrapped.drain(Math.min(maxDrain, allowed), action);
        if (action.execute() && !drained.isEmpty()) {
            // The amount booked is keyed by the fluid that actually came out, not by the preview.
            FreightManifestResourceKey drainedKey = keyOf(drained);
            if (drainedKey != null) {
                recordMovement(allowance, drainedKey, ManifestOperation.UNLOAD, drained.getAmount());
            }
        }
        return drained;
    }
}
