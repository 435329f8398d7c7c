// Stands in for Create's com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper.
package com.simibubi.create.api.contraption.storage.fluid;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class MountedFluidStorageWrapper implements IFluidHandler {

    private final List<IFluidHandler> handlers = new ArrayList<>();

    public MountedFluidStorageWrapper(IFluidHandler... handlers) {
        this.handlers.addAll(List.of(handlers));
    }

    private IFluidHandler handlerFor(int[] tank) {
        for (IFluidHandler handler : handlers) {
            if (tank[0] < handler.getTanks())
                return handler;
            tank[0] -= handler.getTanks();
        }
        return null;
    }

    @Override
    public int getTanks() {
        int tanks = 0;
        for (IFluidHandler handler : handlers)
            tanks += handler.getTanks();
        return tanks;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        int[] index = {tank};
        IFluidHandler handler = handlerFor(index);
        return handler == null ? FluidStack.EMPTY : handler.getFluidInTank(index[0]);
    }

    @Override
    public int getTankCapacity(int tank) {
        int[] index = {tank};
        IFluidHandler handler = handlerFor(index);
        return handler == null ? 0 : handler.getTankCapacity(index[0]);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        int[] index = {tank};
        IFluidHandler handler = handlerFor(index);
        return handler != null && handler.isFluidValid(index[0], stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        int filled = 0;
        for (IFluidHandler handler : handlers) {
            if (filled >= resource.getAmount())
                break;
            filled += handler.fill(resource.copyWithAmount(resource.getAmount() - filled), action);
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        for (IFluidHandler handler : handlers) {
            FluidStack drained = handler.drain(resource, action);
            if (!drained.isEmpty())
                return drained;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        for (IFluidHandler handler : handlers) {
            FluidStack drained = handler.drain(maxDrain, action);
            if (!drained.isEmpty())
                return drained;
        }
        return FluidStack.EMPTY;
    }
}
