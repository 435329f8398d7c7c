// Stands in for Create's com.simibubi.create.api.boiler.BoilerHeater.
package com.simibubi.create.api.boiler;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BoilerHeater {

    int NO_HEAT = -1;
    int PASSIVE_HEAT = 0;

    SimpleRegistry<Block, BoilerHeater> REGISTRY = SimpleRegistry.create();

    BoilerHeater BLAZE_BURNER = (level, pos, state) -> {
        if (!state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL))
            return PASSIVE_HEAT;
        BlazeBurnerBlock.HeatLevel value = state.getValue(BlazeBurnerBlock.HEAT_LEVEL);
        if (value == BlazeBurnerBlock.HeatLevel.NONE)
            return NO_HEAT;
        if (value == BlazeBurnerBlock.HeatLevel.SEETHING)
            return 2;
        if (value.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING))
            return 1;
        return PASSIVE_HEAT;
    };

    float getHeat(Level level, BlockPos pos, BlockState state);

    static float findHeat(Level level, BlockPos pos, BlockState state) {
        BoilerHeater heater = REGISTRY.get(state.getBlock());
        return heater != null ? heater.getHeat(level, pos, state) : NO_HEAT;
    }
}
