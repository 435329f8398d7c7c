// Stands in for Catnip's net.createmod.catnip.animation.AnimationTickHolder.
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public final class AnimationTickHolder {

    private static int ticks;
    private static float partialTicks;

    private AnimationTickHolder() {
    }

    public static void tick() {
        ticks++;
    }

    public static int getTicks() {
        return ticks;
    }

    public static int getTicks(LevelAccessor level) {
        return ticks;
    }

    public static float getPartialTicks() {
        return partialTicks;
    }

    public static float getPartialTicks(LevelAccessor level) {
        return partialTicks;
    }

    public static float getRenderTime() {
        return ticks + partialTicks;
    }

    public static float getRenderTime(LevelAccessor level) {
        return ticks + partialTicks;
    }
}
