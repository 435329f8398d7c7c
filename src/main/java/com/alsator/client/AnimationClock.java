/*
 * Gives client renderers a fractional animation time by adding the frame's partial tick to the
 * level's game time. It comes either as a continuous double or as a float wrapped to a fixed
 * period, which keeps sub-tick precision that a large game time would lose in a float.
 */
package com.alsator.client;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 客户端动画时钟：返回用于驱动方块/BE 动画的小数动画时间（整数游戏刻 + partialTick），
 * 而非舍入到整数刻，使动画逐帧平滑。
 *
 * <ul>
 *   <li>{@link #time(Level, float)} — 连续小数时间。</li>
 *   <li>{@link #wrapped(Level, float)} — 游戏刻先对 {@link #WRAP_TICKS} 取模再加 partialTick，
 *       以 float 返回时保持精度。</li>
 * </ul>
 */
public final class AnimationClock {
    /**
     * 取模周期：720720 是 1..16 的最小公倍数，长度不超过 16 的周期都能在此无缝回绕。
     */
    public static final long WRAP_TICKS = 720720L; // = 2^4·3^2·5·7·11·13

    private AnimationClock() {}

    /** 小数动画时间：整数游戏刻 + partialTick；无关卡时退化为 partialTick。 */
    public static double time(@Nullable Level level, float partialTick) {
        return level == null ? partialTick : level.getGameTime() + (double) partialTick;
    }

    /** 由外部给定 tick 计数的版本。 */
    public static double time(long factoryTick, float partialTick) {
        return factoryTick + (double) partialTick;
    }

    /**
     * 取模时间：({@code gameTime mod WRAP_TICKS}) + partialTick；无关卡时退化为 partialTick。
     */
    public static float wrapped(@Nullable Level level, float partialTick) {
        // floorMod keeps the tick part in 0..720719; game time 720725 with partial 0.5 gives 5.5.
        return level == null ? partialTick : Math.floorMod(level.getGameTime(), WRAP_TICKS) + partialTick;
    }
}
