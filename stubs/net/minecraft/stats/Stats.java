// Stands in for Minecraft's net.minecraft.stats.Stats.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
    public static final ResourceLocation LEAVE_GAME = ResourceLocation.withDefaultNamespace("leave_game");
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation TOTAL_WORLD_TIME = ResourceLocation.withDefaultNamespace("total_world_time");
    public static final ResourceLocation TIME_SINCE_DEATH = ResourceLocation.withDefaultNamespace("time_since_death");
    public static final ResourceLocation TIME_SINCE_REST = ResourceLocation.withDefaultNamespace("time_since_rest");
    public static final ResourceLocation WALK_ONE_CM = ResourceLocation.withDefaultNamespace("walk_one_cm");
    public static final ResourceLocation JUMP = ResourceLocation.withDefaultNamespace("jump");
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");
    public static final ResourceLocation SLEEP_IN_BED = ResourceLocation.withDefaultNamespace("sleep_in_bed");

    private Stats() {
    }
}
