// Stands in for Minecraft's net.minecraft.world.level.biome.Climate.
package net.minecraft.world.level.biome;

public class Climate {
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    @FunctionalInterface
    public interface Sampler {
        TargetPoint sample(int x, int y, int z);
    }

    public static Sampler empty() {
        return (x, y, z) -> new TargetPoint(0L, 0L, 0L, 0L, 0L, 0L);
    }
}
