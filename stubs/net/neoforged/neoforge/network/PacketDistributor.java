// Stands in for NeoForge's net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private static final int KEPT = 4096;
    private static final List<Sent> SENT = new ArrayList<>();

    private PacketDistributor() {
    }

    private static synchronized void record(String target, CustomPacketPayload payload, CustomPacketPayload... more) {
        SENT.add(new Sent(target, payload));
        for (CustomPacketPayload extra : more) {
            SENT.add(new Sent(target, extra));
        }
        while (SENT.size() > KEPT) {
            SENT.remove(0);
        }
    }

    /** Hands the payloads to the player's connection, which runs the client's handlers when its client joined here. */
    private static void toPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (player.connection != null) {
            player.connection.send(payload);
            for (CustomPacketPayload extra : more) {
                player.connection.send(extra);
            }
        }
    }

    /** To each player of the server that is in the level and named; one in the level tracks its chunks and entities. */
    private static void toPlayersIn(ServerLevel level, Predicate<ServerPlayer> named, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() == level && named.test(player)) {
                toPlayer(player, payload, more);
            }
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("server", payload, payloads);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.send(payload);
            for (CustomPacketPayload extra : payloads) {
                connection.send(extra);
            }
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("player " + player.getUUID(), payload, payloads);
        toPlayer(player, payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("dimension " + level.dimension(), payload, payloads);
        toPlayersIn(level, player -> true, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("near " + x + "," + y + "," + z, payload, payloads);
        toPlayersIn(level, player -> player != excluded && player.distanceToSqr(x, y, z) < radius * radius,
                payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("all", payload, payloads);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                toPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("tracking entity " + entity.getId(), payload, payloads);
        if (entity.level() instanceof ServerLevel level) {
            toPlayersIn(level, player -> player != entity, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("tracking entity and self " + entity.getId(), payload, payloads);
        if (entity.level() instanceof ServerLevel level) {
            toPlayersIn(level, player -> true, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("tracking chunk " + chunkPos, payload, payloads);
        toPlayersIn(level, player -> true, payload, payloads);
    }

    public static synchronized List<Sent> sent() {
        return Collections.unmodifiableList(new ArrayList<>(SENT));
    }

    public static synchronized void clearSent() {
        SENT.clear();
    }

    public record Sent(String target, CustomPacketPayload payload) {
    }
}
