/*
 * Carries a damage observer's full settings from a player together with a one-shot action. On the
 * server it stores those settings on the observer at the given position, then runs the action.
 * encode and the buffer constructor use the same order: position, settings, action. Requests from
 * more than 8 blocks away, or that name a position holding no damage observer, are dropped without
 * any message.
 */
package com.alsator.network;

import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.DamageObserverSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DamageObserverActionPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DamageObserverActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "damage_observer_action"));

    public static final StreamCodec<FriendlyByteBuf, DamageObserverActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.encode(buf), DamageObserverActionPacket::new);

    /**
     * Written by ordinal, so both sides need the same constant order; the switch in handle has a
     * case for each constant.
     */
    public enum Action {
        RECALIBRATE_BASELINE,
        SAVE_STRUCTURE_PRESET
    }

    private final BlockPos pos;
    private final DamageObserverSettings settings;
    private final Action action;

    public DamageObserverActionPacket(BlockPos pos, DamageObserverSettings settings, Action action) {
        this.pos = pos;
        this.settings = settings.copy();
        this.action = action;
    }

    public DamageObserverActionPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.settings = DamageObserverSettings.decode(buf);
        this.action = buf.readEnum(Action.class);
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        settings.encode(buf);
        buf.writeEnum(action);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DamageObserverActionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) {
                return;
            }
            // 64 is 8 squared, so the block centre must be within 8 blocks, which is tighter than
            // the 16 blocks allowed for battle screen actions.
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64.0) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
            if (!(blockEntity instanceof DamageObserverBE observer)) {
                return;
            }
            // Settings are applied before the action, so recalibration and preset saving work with
            // the values the player just sent.
            observer.setSettings(packet.settings);
            switch (packet.action) {
                case RECALIBRATE_BASELINE -> observer.recalibrateBaselineToCurrentStructure();
                case SAVE_STRUCTURE_PRESET -> observer.saveCurrentStructurePreset();
            }
        });
    }
}
