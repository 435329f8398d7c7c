/*
 * Carries a player's label and cover value for a section to the server. On the server thread it is
 * applied to the DamageObserverBE at the given position.
 */
package com.alsator.battle.net;

import com.alsator.blockentity.DamageObserverBE;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Player edits a section's callout on a {@link DamageObserverBE}: {@link #name}
 *  labels it, {@link #cover} sets its cover. The receiver re-checks the BE type
 *  and the player's interaction range. */
public record SectionMarkerPacket(BlockPos pos, String name, int cover) implements CustomPacketPayload {

    /**
     * The name's wire cap is MAX_NAME * 4, which is 96 characters, on both encode and decode. A
     * longer name fails to encode and is rejected on decode.
     */
    public static final int MAX_NAME = 24;

    public static final CustomPacketPayload.Type<SectionMarkerPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "section_marker"));

    public static final StreamCodec<FriendlyByteBuf, SectionMarkerPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeUtf(p.name, MAX_NAME * 4);
                buf.writeVarInt(p.cover);
            },
            buf -> new SectionMarkerPacket(buf.readBlockPos(), buf.readUtf(MAX_NAME * 4), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SectionMarkerPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Packets whose sender is not a server player are dropped.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            BlockEntity be = SableBridge.getBlockEntityOnContraption(player.level(), pkt.pos);
            // configure runs only when the position holds a DamageObserverBE and SableBridge
            // reports the player within interaction range of it; otherwise the edit is ignored and
            // no reply is sent.
            if (be instanceof DamageObserverBE obs
                    && SableBridge.isPlayerInInteractionRangeFor(be, player))
                obs.configure(pkt.name, pkt.cover);
        });
    }
}
