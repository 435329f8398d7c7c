/*
 * Decides whether a block may be lifted, and turns its hardness into a lift duration and a crack
 * stage for rendering. ticksToLift takes the shorter of a linear hold time and a simulated dig
 * loop. Both are capped at MAX_LIFT_TICKS, so no lift ever takes more than 100 ticks.
 */
package com.alsator.vacuum;

/**
 * Which blocks the sniffer is willing to pry up, and how long that takes.
 *
 * <p>A block qualifies if it is <b>tagged</b>, or if it <b>falls</b> and is
 * no harder than {@link #MAX_GRAIN_HARDNESS}. Blocks with a block entity,
 * unbreakable blocks and blocks with an undefined hardness are always
 * refused.
 */
public final class LooseBlocks {
    private LooseBlocks() {}

    /** Hardest falling block that qualifies without the tag. */
    public static final float MAX_GRAIN_HARDNESS = 1.0F;

    /** Base lift time before hardness is added. */
    public static final int MIN_LIFT_TICKS = 4;

    /** Extra lift ticks per point of hardness. */
    public static final int TICKS_PER_HARDNESS = 8;

    /** Upper bound on the lift time and on the dig tick count. */
    public static final int MAX_LIFT_TICKS = 100;

    /** Tool speed assumed when the block can be harvested. */
    public static final float NETHERITE_SHOVEL_SPEED = 9.0F;

    /**
     * Whether a block may be lifted at all. Pure, so it is testable without
     * a world.
     */
    public static boolean isLoose(boolean tagged, boolean falls, boolean hasBlockEntity,
                                  float hardness) {
        // Negative hardness marks an unbreakable block. NaN is refused explicitly because
        // comparisons with NaN are false, so a tagged block with NaN hardness would otherwise
        // qualify.
        if (hasBlockEntity || hardness < 0.0F || Float.isNaN(hardness)) return false;
        return tagged || (falls && hardness <= MAX_GRAIN_HARDNESS);
    }

    /** What the crack overlay should show: stage 0-9 after {@code done}
     *  ticks of {@code total}, and 0 before the first tick or without a
     *  positive total. */
    public static int crackStage(int done, int total) {
        // Multiplying as a long keeps done × 10 from overflowing. For example, 5 of 12 ticks gives
        // 50 / 12 = 4, and any done at or past total clamps to 9.
        return total <= 0 || done <= 0 ? 0 : (int) Math.min(9, done * 10L / total);
    }

    /**
     * How long the sniffer takes to lift this block: the lesser of its
     * hardness-based hold time and its dig time. A harvestable block is dug
     * at {@link #NETHERITE_SHOVEL_SPEED}; the correct-tool rate applies when
     * the block is harvestable or needs no tool.
     */
    public static int ticksToLift(float hardness, boolean canHarvest, boolean needsTool) {
        // Example: hardness 0.5 on a harvestable block holds for 4 + 4 = 8 ticks, but digs at 9 /
        // 0.5 / 30 = 0.6 per tick. Progress goes 0.6, then 1.2, so it digs in 2 ticks, and 2 is
        // returned.
        return Math.min(ticksBefore(hardness),
                digTicks(hardness, canHarvest ? NETHERITE_SHOVEL_SPEED : 1.0F, canHarvest || !needsTool));
    }

    /**
     * Hold time from hardness: {@link #MIN_LIFT_TICKS} plus
     * {@link #TICKS_PER_HARDNESS} per point, capped at {@link #MAX_LIFT_TICKS}.
     */
    static int ticksBefore(float hardness) {
        float h = hardness > 0 ? hardness : 0;
        // Negative hardness counts as 0, giving 4 ticks. Hardness 12 gives 4 + 96 = 100, and
        // anything harder is held at 100.
        return Math.min(MAX_LIFT_TICKS, MIN_LIFT_TICKS + Math.round(h * TICKS_PER_HARDNESS));
    }

    /**
     * Ticks until accumulated break progress reaches 1 at the given speed,
     * capped at {@link #MAX_LIFT_TICKS}. A block without positive hardness
     * takes one tick.
     */
    static int digTicks(float hardness, float speed, boolean correctTool) {
        if (!(hardness > 0)) return 1;
        // The divisor is 30 with the correct tool and 100 without. The loop counts how many
        // additions of perTick reach 1. It stops at MAX_LIFT_TICKS when perTick is too small to
        // get there sooner.
        float perTick = speed / hardness / (correctTool ? 30.0F : 100.0F);
        int ticks = 0;
        for (float progress = 0; progress < 1.0F && ticks < MAX_LIFT_TICKS;
             progress += perTick, ticks++) {
            // accumulate until the block would break this tick
        }
        return ticks;
    }
}
