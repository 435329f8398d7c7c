package com.alsator.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/** The advancement files reach the server at start, and ModAdvancements completes them by id. */
class ModAdvancementsTest {

    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        Loader.Report report = Loader.start(false);
        server = report.server;
        level = report.level;
    }

    @Test
    void awardCompletesTheNamedAdvancementAndIgnoresUnknownIds() {
        for (String id : new String[] {ModAdvancements.BREAKER_TRIP, ModAdvancements.HAIL, ModAdvancements.ACTION,
                ModAdvancements.MANIFEST_YAAA}) {
            assertNotNull(holder(id), id);
        }
        assertEquals(Optional.of(ResourceLocation.fromNamespaceAndPath("create_stats", "transport/hail")),
                holder(ModAdvancements.ACTION).value().parent());

        ServerPlayer player = player("Conductor", 0, 64, 0);
        ModAdvancements.award(player, "transport/no_such_thing");
        ModAdvancements.award(player, ModAdvancements.HAIL);

        assertTrue(done(player, ModAdvancements.HAIL));
        assertFalse(done(player, ModAdvancements.ACTION));
        assertFalse(done(player, ModAdvancements.BREAKER_TRIP));
    }

    @Test
    void awardNearbyCreditsOnlyNonSpectatorsWithinTheRadius() {
        BlockPos breaker = new BlockPos(1000, 64, 0);
        ServerPlayer near = player("near", 1010.5, 64.5, 0.5);
        ServerPlayer far = player("far", 1017.5, 64.5, 0.5);
        ServerPlayer watcher = player("watcher", 1000.5, 65.5, 0.5);
        watcher.setGameMode(GameType.SPECTATOR);

        ModAdvancements.awardNearby(level, breaker, ModAdvancements.TRIP_EARSHOT, ModAdvancements.BREAKER_TRIP);

        assertTrue(done(near, ModAdvancements.BREAKER_TRIP));
        assertFalse(done(far, ModAdvancements.BREAKER_TRIP));
        assertFalse(done(watcher, ModAdvancements.BREAKER_TRIP));
    }

    private static AdvancementHolder holder(String id) {
        return server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("create_stats", id));
    }

    private static boolean done(ServerPlayer player, String id) {
        return player.getAdvancements().getOrStartProgress(holder(id)).isDone();
    }

    private static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(x, y, z);
        level.addNewPlayer(player);
        return player;
    }
}
