// Stands in for NeoForge's net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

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

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("server", payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("player " + player.getUUID(), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("dimension " + level.dimension(), payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("near " + x + "," + y + "," + z, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("all", payload, payloads);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("tracking entity " + entity.getId(), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("tracking entity and self " + entity.getId(), payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        record("tracking chunk " + chunkPos, payload, payloads);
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
