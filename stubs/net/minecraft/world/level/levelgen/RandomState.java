// Stands in for Minecraft's net.minecraft.world.level.levelgen.RandomState.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler = Climate.empty();

    public RandomState() {
        DensityFunction depth = context -> (64 - context.blockY()) / 128.0;
        this.router = new NoiseRouter(depth, depth);
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
