// Stands in for Minecraft's net.minecraft.world.level.material.FlowingFluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    public FluidState getFlowing(int level, boolean falling) {
        FluidState state = getFlowing().defaultFluidState();
        if (state.hasProperty(LEVEL)) {
            state = state.setValue(LEVEL, Math.max(1, Math.min(8, level)));
        }
        return state.setValue(FALLING, falling);
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    @Override
    public boolean isSource(FluidState state) {
        return !state.hasProperty(LEVEL);
    }

    @Override
    public int getAmount(FluidState state) {
        return state.hasProperty(LEVEL) ? state.getValue(LEVEL) : 8;
    }
}
