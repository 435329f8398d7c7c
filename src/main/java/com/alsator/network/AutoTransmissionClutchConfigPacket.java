/*
 * Carries a settings change from the clutch GUI to the server, which applies it to the clutch
 * block entity at the given position. On the wire the packet is the position, then the action
 * ordinal, then the settings body, which is written only for UPDATE_SETTINGS. The decoding
 * constructor reads the fields in the same order that encode writes them. On the server, handle
 * runs on the main thread and discards the packet if the player is more than 8 blocks from the
 * block centre or the block is not a clutch.
 */
package com.alsator.network;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.AutoTransmissionClutchSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server packet for the Auto Transmission Clutch GUI actions.
 *
 * An Action enum holds the intended action verb; the settings payload is only
 * carried for {@link Action#UPDATE_SETTINGS}.
 */
public class AutoTransmissionClutchConfigPacket implements CustomPacketPayload {

    /**
     * Channel id under which this payload is registered and matched on both sides.
     */
    public static final CustomPacketPayload.Type<AutoTransmissionClutchConfigPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "auto_transmission_clutch_config"));

    /**
     * The writer and reader must stay in step: encode and the buffer constructor share one field
     * order.
     */
    public static final StreamCodec<FriendlyByteBuf, AutoTransmissionClutchConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> packet.encode(buf),
                    buf -> new AutoTransmissionClutchConfigPacket(buf)
            );

    /**
     * writeEnum sends the ordinal, so reordering or inserting values changes what existing clients
     * decode.
     */
    public enum Action {
        UPDATE_SETTINGS,
    }

    private final BlockPos pos;
    private final Action action;
    private final AutoTransmissionClutchSettings settings;

    /**
     * Always tags the packet UPDATE_SETTINGS, so the settings body is sent.
     */
    public AutoTransmissionClutchConfigPacket(BlockPos pos, AutoTransmissionClutchSettings settings) {
        this.pos = pos;
        this.action = Action.UPDATE_SETTINGS;
        this.settings = settings;
    }

    /**
     * Builds an action-only packet with no settings body.
     */
    public AutoTransmissionClutchConfigPacket(BlockPos pos, Action action) {
        this.pos = pos;
        this.action = action;
        this.settings = null;
    }

    public AutoTransmissionClutchConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        // The settings body is read only for UPDATE_SETTINGS and only when encode wrote one.
        if (action == Action.UPDATE_SETTINGS && buf.isReadable()) {
            this.settings = AutoTransmissionClutchSettings.decode(buf);
        } else {
            this.settings = null;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        // A null settings object writes nothing beyond the action.
        if (action == Action.UPDATE_SETTINGS && settings != null) {
            settings.encode(buf);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final AutoTransmissionClutchConfigPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // The distance is squared and measured to the block centre, so the limit of 64 means 8
            // blocks. For example, 8 blocks away gives 64 and passes, while 9 blocks gives 81 and
            // is rejected.
            double distSq = player.distanceToSqr(
                    packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5);
            if (distSq > 64.0) return;

            if (!(player.level().getBlockEntity(packet.pos) instanceof AutoTransmissionClutchBE be)) return;

            switch (packet.action) {
                case UPDATE_SETTINGS -> {
                    // A packet without settings leaves the block entity unchanged.
                    if (packet.settings == null) return;
                    be.setSettings(packet.settings);
                }
            }
        });
    }
}
