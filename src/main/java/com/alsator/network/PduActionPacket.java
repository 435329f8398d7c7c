/*
 * Carries one admin command from the power distribution unit screen to the server as a PDU
 * position, a device position and an action number. The handler checks the sender, chunk loading
 * and distance, then switches on the action to call the matching PowerDistributionUnitBE method.
 * Mode and auto actions ignore the device position, while the leg action reuses its X to carry a
 * leg index.
 */
package com.alsator.network;

import com.alsator.blockentity.PowerDistributionUnitBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client->server: an admin action from the PDU GUI:
 *  - ACTION_CYCLE_PRIORITY: cycle the priority of the device at {@link #devicePos}.
 *  - ACTION_CYCLE_MODE: cycle the PDU's mode.
 *  - ACTION_AUTO: assign automatic priorities.
 */
public record PduActionPacket(BlockPos pduPos, BlockPos devicePos, int action) implements CustomPacketPayload {
    /**
     * Action numbers travel as varints and are matched in handle's switch, so each value must stay
     * unique.
     */
    public static final int ACTION_CYCLE_PRIORITY = 0;
    public static final int ACTION_CYCLE_MODE = 1;
    public static final int ACTION_AUTO = 2;
    /** Cycle the lock of the device at {@link #devicePos}. */
    public static final int ACTION_CYCLE_LOCK = 3;
    /** Cycle a leg's priority; the leg rides in {@link #devicePos}'s X. */
    public static final int ACTION_CYCLE_LEG_PRIORITY = 4;

    public static final Type<PduActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pdu_action"));

    public static final StreamCodec<FriendlyByteBuf, PduActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pduPos());
                buf.writeBlockPos(p.devicePos());
                // Both positions are written for every action, so devicePos must be non-null even
                // for the mode and auto actions, which never read it.
                buf.writeVarInt(p.action());
            },
            buf -> new PduActionPacket(buf.readBlockPos(), buf.readBlockPos(), buf.readVarInt())
    );

    /** Cycle one leg's priority; the leg rides in X. */
    public static PduActionPacket cycleLegPriority(BlockPos pdu, int leg) {
        // Y and Z stay zero. For example, cycleLegPriority(pdu, 2) sends device position (2, 0,
        // 0), and handle then calls pdu.cycleLegPriority(2).
        return new PduActionPacket(pdu, new BlockPos(leg, 0, 0), ACTION_CYCLE_LEG_PRIORITY);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PduActionPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!player.level().isLoaded(p.pduPos())) return;
            // The limit is 64 blocks to the PDU's centre, compared squared against 4096.
            if (player.distanceToSqr(p.pduPos().getX() + 0.5, p.pduPos().getY() + 0.5, p.pduPos().getZ() + 0.5) > 64 * 64) {
                return;
            }
            BlockEntity be = player.level().getBlockEntity(p.pduPos());
            if (!(be instanceof PowerDistributionUnitBE pdu)) return;
            switch (p.action()) {
                case ACTION_CYCLE_PRIORITY -> pdu.cyclePriority(p.devicePos());
                case ACTION_CYCLE_MODE -> pdu.cycleMode();
                case ACTION_AUTO -> pdu.assignAutoPriorities();
                case ACTION_CYCLE_LOCK -> pdu.cycleLock(p.devicePos());
                case ACTION_CYCLE_LEG_PRIORITY -> pdu.cycleLegPriority(p.devicePos().getX());
                // Unknown action numbers do nothing.
                default -> {}
            }
        });
    }
}
