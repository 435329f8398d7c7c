/*
 * Carries a panel position, an op code and a long argument from client to server, and applies it
 * to the seismic links of the panel's group controller. The handler runs on the server thread and
 * first finds a loaded display panel at the position. Op 0 is checked only against SEE_RANGE and
 * ends in onRequest. Every other op must also pass the panel's interaction-range check. After
 * that, op 4 also ends in onRequest and all remaining ops go to command.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a request to watch a seismic display panel (op 0) or a command aimed
 * at it (any other op). Server-authoritative. A request only has to be within
 * {@link #SEE_RANGE}; everything else needs the player in the panel's interaction range.
 * Op 4 is a request as well, but one held to that closer reach.
 */
public record SeismicPanelPacket(BlockPos panelPos, int op, long arg) implements CustomPacketPayload {

    /** How far away, in blocks, a player may ask to watch a panel. */
    static final double SEE_RANGE = 128.0;

    public static final Type<SeismicPanelPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_panel"));

    /**
     * The decoder must read fields in the same order the encoder writes them: position, var-int
     * op, then a fixed eight-byte argument.
     */
    public static final StreamCodec<FriendlyByteBuf, SeismicPanelPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.panelPos());
                buf.writeVarInt(pkt.op());
                buf.writeLong(pkt.arg());
            },
            buf -> new SeismicPanelPacket(buf.readBlockPos(), buf.readVarInt(), buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SeismicPanelPacket pkt, IPayloadContext ctx) {
        // The lambda is deferred onto the server's main thread, so it can read the level and block
        // entities; the packet's own fields are fixed once decoded.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !(player.level() instanceof ServerLevel level)) return;

            // A position in an unloaded chunk is dropped before any block entity lookup.
            if (!level.isLoaded(pkt.panelPos())) return;
            if (!(level.getBlockEntity(pkt.panelPos()) instanceof StatsDisplayPanelBE here)) return;
            // Every panel of a group acts for the whole group, through its controller.
            StatsDisplayPanelBE panel = here.getControllerBE() != null ? here.getControllerBE() : here;

            if (pkt.op() == 0) {
                // Range is measured to the panel's point in the world, which need not be its
                // block position.
                Vec3 atPanel = SableBridge.worldPointOf(panel, Vec3.atCenterOf(panel.getBlockPos()));
                // Squared distances are compared to skip a square root, so the limit is 128 × 128
                // = 16384. A null world point drops the request.
                if (atPanel != null && player.distanceToSqr(atPanel) <= SEE_RANGE * SEE_RANGE) {
                    // The false flag marks this as a far request; op 4 below passes true for the
                    // same call.
                    panel.seismicLinks().onRequest(player, pkt.arg(), false);
                }
                return;
            }

            // Everything after needs the player within the panel's interaction range.
            if (!panel.isPlayerInInteractionRange(player)) return;
            // Op 4 is only reached after the interaction-range check, so it is the close-range
            // form of the request.
            if (pkt.op() == 4) {
                panel.seismicLinks().onRequest(player, pkt.arg(), true);
                return;
            }
            // Every op other than 0 and 4 arrives here unchanged with the level, including values
            // no client factory produces.
            panel.seismicLinks().command(level, pkt.op(), pkt.arg());
        });
    }
}
