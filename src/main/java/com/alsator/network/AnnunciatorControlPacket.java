/*
 * Sends one runtime action for an Annunciator from client to server. The action is acknowledge,
 * reset, toggling the cycle, or clearing its log. The packet holds only a position and a Control
 * constant. The handler, queued on the main thread, checks the player's reach and the block entity
 * type, then calls the one matching method on AnnunciatorBE.
 */
package com.alsator.network;

import com.alsator.blockentity.AnnunciatorBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: runtime operation on the Annunciator's state
 * (acknowledge/reset/cycle/clear log). One packet, one enum.
 */
public class AnnunciatorControlPacket implements CustomPacketPayload {

    /**
     * Encoded by ordinal through writeEnum and readEnum, so the order of the constants is part of
     * the wire format.
     */
    public enum Control { ACKNOWLEDGE, RESET, CYCLE_TOGGLE, CLEAR_LOG }

    public static final Type<AnnunciatorControlPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "annunciator_control"));

    public static final StreamCodec<FriendlyByteBuf, AnnunciatorControlPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            AnnunciatorControlPacket::new
        );

    private final BlockPos pos;
    /**
     * The one operation this packet asks for. Nothing else accompanies it.
     */
    private final Control control;

    public AnnunciatorControlPacket(BlockPos pos, Control control) {
        this.pos = pos;
        this.control = control;
    }

    public AnnunciatorControlPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // readEnum rejects an ordinal outside the constants, so an unknown control fails at decode
        // and never reaches the handler.
        this.control = buf.readEnum(Control.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(control);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AnnunciatorControlPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;

            // Requests from more than 8 blocks away are dropped. 64 is that distance squared,
            // measured to the block centre.
            if (sp.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                    packet.pos.getZ() + 0.5) > 64) return;

            if (sp.level().getBlockEntity(packet.pos) instanceof AnnunciatorBE be) {
                // Each constant maps to exactly one block entity call. Adding a constant needs a
                // new case here, or the request does nothing.
                switch (packet.control) {
                    case ACKNOWLEDGE -> be.acknowledge();
                    case RESET -> be.reset();
                    case CYCLE_TOGGLE -> be.cycleToggle();
                    case CLEAR_LOG -> be.clearLog();
                }
            }
        });
    }
}
