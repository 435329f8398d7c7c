/*
 * Applies client edits to a power distribution unit: priority or lock on a list of positions, an
 * all-lighting tier, or one leg's breaker state. The packet carries the unit's position, an action
 * code, one int value and a target list capped at MAX_TARGETS both when written and when read. On
 * the server it is applied only if the unit's chunk is loaded, the player is within 64 blocks and
 * a PowerDistributionUnitBE is really there. The breaker action packs leg index and state into the
 * value with breakerValue, and the handler unpacks them the same way.
 */
package com.alsator.network;

import com.alsator.blockentity.PowerDistributionUnitBE;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: mutate PDU legs, or apply one of the bulk commands.
 * action: 0=set priority on the target positions, 1=set lock on the target positions,
 *         2=set ALL-lighting tier, 3=set breaker (value=legIdx in low 8 bits plus
 *         closed flag bit 8; targets unused).
 *
 * The decoder rejects target counts above MAX_TARGETS.
 */
public record PduSetPacket(BlockPos pduPos, int action, int value, List<BlockPos> targets)
        implements CustomPacketPayload {

    public static final int ACTION_PRIORITY = 0;
    public static final int ACTION_LOCK = 1;
    public static final int ACTION_ALL_LIGHTING = 2;
    public static final int ACTION_SET_BREAKER = 3;

    /**
     * Shared by encoder and decoder, so a packet this side writes always passes the decoder's
     * range check.
     */
    public static final int MAX_TARGETS = 512;

    public static final CustomPacketPayload.Type<PduSetPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pdu_set"));

    public static final StreamCodec<FriendlyByteBuf, PduSetPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.pduPos);
                buf.writeVarInt(pkt.action);
                buf.writeVarInt(pkt.value);
                // Extra targets are dropped without error: a list of 600 positions sends only the
                // first 512.
                int count = Math.min(pkt.targets.size(), MAX_TARGETS);
                buf.writeVarInt(count);
                for (int i = 0; i < count; i++) buf.writeBlockPos(pkt.targets.get(i));
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int action = buf.readVarInt();
                int value = buf.readVarInt();
                int count = buf.readVarInt();
                // A negative or oversized count fails the decode before any list is allocated, so
                // a bad count can't request a huge ArrayList capacity.
                if (count < 0 || count > MAX_TARGETS) {
                    throw new DecoderException("PDU bulk target count out of range: " + count);
                }
                List<BlockPos> targets = new ArrayList<>(count);
                for (int i = 0; i < count; i++) targets.add(buf.readBlockPos());
                return new PduSetPacket(pos, action, value, targets);
            }
    );

    /** Pack a breaker-set command: legIdx in the low 8 bits, closed flag in bit 8. */
    public static int breakerValue(int legIndex, boolean closed) {
        // Example: breakerValue(3, true) is 3 | 256 = 259; indices above 255 wrap, so 300 becomes
        // 44.
        return (legIndex & 0xFF) | (closed ? 0x100 : 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PduSetPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Unlike the history request, every action here requires a loaded chunk and a range of
            // 64 blocks, measured to the block's centre.
            if (!sp.level().isLoaded(pkt.pduPos)) return;
            double distSq = sp.distanceToSqr(pkt.pduPos.getX() + 0.5, pkt.pduPos.getY() + 0.5, pkt.pduPos.getZ() + 0.5);
            if (distSq > 64.0 * 64.0) return;
            if (!(sp.level().getBlockEntity(pkt.pduPos) instanceof PowerDistributionUnitBE pdu)) return;
            switch (pkt.action) {
                case ACTION_PRIORITY -> pdu.bulkSetPriority(pkt.targets, pkt.value);
                case ACTION_LOCK -> pdu.bulkSetLock(pkt.targets, pkt.value);
                case ACTION_ALL_LIGHTING -> pdu.setAllLightingTier(pkt.value);
                // Reverses breakerValue: 259 gives leg 259 & 0xFF = 3 and closed because bit 0x100
                // is set; the target list is not read for this action.
                case ACTION_SET_BREAKER -> pdu.setLegClosed(pkt.value & 0xFF, (pkt.value & 0x100) != 0);
                // Unknown action codes are ignored.
                default -> {}
            }
        });
    }
}
