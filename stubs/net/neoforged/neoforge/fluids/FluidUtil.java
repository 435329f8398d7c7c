// Stands in for NeoForge's net.neoforged.neoforge.fluids.FluidUtil.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) {
            return Optional.empty();
        }
        IFluidHandlerItem handler = Capabilities.FluidHandler.ITEM.getCapability(container.copyWithCount(1), null);
        if (handler == null) {
            return Optional.empty();
        }
        FluidStack drained = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        return drained.isEmpty() ? Optional.empty() : Optional.of(drained);
    }

    public static ItemStack getFilledBucket(FluidStack fluidStack) {
        if (fluidStack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (fluidStack.getFluid() == Fluids.WATER) {
            return new ItemStack(Items.WATER_BUCKET);
        }
        if (fluidStack.getFluid() == Fluids.LAVA) {
            return new ItemStack(Items.LAVA_BUCKET);
        }
        return new ItemStack(fluidStack.getFluid().getBucket());
    }
}
