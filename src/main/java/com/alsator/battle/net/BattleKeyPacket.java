/*
 * Carries a battle key press, together with the client's current pick, to the server. On the
 * server thread it is handed to BattleCrew.handleKey for the sending player.
 */
package com.alsator.battle.net;

import com.alsator.battle.world.BattleCrew;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A battle key pressed, sent serverbound. The client's pick (an entity id or a
 * ship id) rides along with the key.
 */
public record BattleKeyPacket(int action, int entityId, String shipId, boolean spyglass)
        implements CustomPacketPayload {

    /**
     * Values for action, written as a varint, so each of these codes takes one byte on the wire.
     */
    public static final int FIRE = 0;
    public static final int TOGGLE_WEAPONS = 1;
    public static final int DESIGNATE = 2;

    public static final CustomPacketPayload.Type<BattleKeyPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "battle_key"));

    public static final StreamCodec<FriendlyByteBuf, BattleKeyPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.entityId);
                // A null shipId goes out as the empty string, so the server never decodes null; an
                // id longer than 40 characters fails to encode.
                buf.writeUtf(p.shipId == null ? "" : p.shipId, 40);
                buf.writeBoolean(p.spyglass);
            },
            buf -> new BattleKeyPacket(buf.readVarInt(), buf.readVarInt(), buf.readUtf(40), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleKeyPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Packets whose sender is not a server player are dropped without effect.
            if (ctx.player() instanceof ServerPlayer player) BattleCrew.handleKey(player, pkt);
        });
    }
}
