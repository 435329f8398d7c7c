// Stands in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction depth, DensityFunction finalDensity) {
}
