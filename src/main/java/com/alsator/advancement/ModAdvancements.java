/*
 * Completes advancements in the create_stats namespace by their short id, either for one player or
 * for every non-spectator player near a block. awardNearby filters players by squared distance and
 * passes each one to award. award resolves the id on the server, skips advancements that are
 * already done and grants each remaining criterion.
 */
package com.alsator.advancement;

import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The award vocabulary. The achievement itself (icon, title, frame, description) lives in the
 * advancement JSON, so this file carries no user-facing text.
 *
 * <p>{@link #award} completes an advancement for one player. {@link #awardNearby} completes it
 * for every non-spectator player within a radius of a position.
 */
public final class ModAdvancements {

    public static final String BREAKER_TRIP = "power/breaker_trip";

    public static final String HAIL = "transport/hail";

    public static final String ACTION = "transport/action";

    public static final String MANIFEST_YAAA = "manifest_yaaa";

    /** Radius in blocks within which players are credited for a breaker trip. */
    public static final double TRIP_EARSHOT = 16.0;

    private ModAdvancements() {
    }

    /** Grant every remaining criterion of an achievement. Unknown ids are ignored. */
    public static void award(ServerPlayer player, String id) {
        // A player with no server has nothing to look the advancement up in, so the call does
        // nothing.
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        AdvancementHolder advancement = server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("create_stats", id));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // Returning on finished progress means repeated awards, such as several breaker trips,
        // grant nothing twice.
        if (progress.isDone()) {
            return;
        }
        // Granting every remaining criterion completes the advancement however its requirements
        // are grouped.
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(advancement, criterion);
        }
    }

    /** Award an achievement to every non-spectator player within {@code radius} of {@code source}. */
    public static void awardNearby(ServerLevel level, BlockPos source, double radius, String id) {
        // Comparing squared values avoids a square root per player; with TRIP_EARSHOT of 16 the
        // cutoff is 256, measured from the block centre.
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(source.getCenter()) <= radiusSq) {
                award(player, id);
            }
        }
    }
}
