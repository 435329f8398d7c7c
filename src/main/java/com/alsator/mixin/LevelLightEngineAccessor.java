/*
 * Gives outside code read access to LevelLightEngine's private block-light engine through a
 * generated accessor.
 */
package com.alsator.mixin;

import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private {@code blockEngine} {@link LightEngine} of {@link LevelLightEngine}.
 */
@Mixin(LevelLightEngine.class)
public interface LevelLightEngineAccessor {
    @Accessor("blockEngine")
    LightEngine<?, ?> createstats$blockEngine();
}
