/*
 * Carries a clutch position and one action from client to server, along with a full set of
 * settings when the action is UPDATE_SETTINGS. The handler runs on the server thread. It ignores
 * players more than 8 blocks from the block centre, then applies the action to the SafetyClutchBE
 * at that position in the player's level. Other block entities are left alone.
 */
package com.alsator.network;

import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SafetyClutchSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from client to server to configure a safety clutch.
 * Also handles manual reset/trip commands.
 */
public class SafetyClutchConfigPacket implements CustomPacketPayload {
    public static final Type<SafetyClutchConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "safety_clutch_config")
    );

    public static final StreamCodec<FriendlyByteBuf, SafetyClutchConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf),
            SafetyClutchConfigPacket::new
    );

    /**
     * writeEnum and readEnum are used for this enum on the wire, so reordering or inserting
     * constants changes the encoding.
     */
    public enum Action {
        UPDATE_SETTINGS,
        MANUAL_RESET,
        MANUAL_TRIP
    }

    private final BlockPos pos;
    private final Action action;
    private final SafetyClutchSettings settings;

    /**
     * Builds an UPDATE_SETTINGS request; the other constructor builds a reset or trip with no
     * settings.
     */
    public SafetyClutchConfigPacket(BlockPos pos, SafetyClutchSettings settings) {
        this.pos = pos;
        this.action = Action.UPDATE_SETTINGS;
        this.settings = settings;
    }

    public SafetyClutchConfigPacket(BlockPos pos, Action action) {
        this.pos = pos;
        this.action = action;
        this.settings = null;
    }

    /**
     * Settings are read only for UPDATE_SETTINGS, matching the encoder, which writes them only in
     * that case.
     */
    public SafetyClutchConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        if (action == Action.UPDATE_SETTINGS) {
            this.settings = SafetyClutchSettings.decode(buf);
        } else {
            this.settings = null;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        if (action == Action.UPDATE_SETTINGS && settings != null) {
            settings.encode(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SafetyClutchConfigPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) {
                return;
            }

            // Verify player is close enough
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64) {
                return;
            }

            // Looked up in the player's current level, so the position refers to the dimension the
            // player is standing in.
            BlockEntity be = player.level().getBlockEntity(packet.pos);
            if (be instanceof SafetyClutchBE clutch) {
                switch (packet.action) {
                    case UPDATE_SETTINGS:
                        // A null settings object leaves the clutch unchanged.
                        if (packet.settings != null) {
                            clutch.setSettings(packet.settings);
                        }
                        break;
                    case MANUAL_RESET:
                        clutch.manualReset();
                        break;
                    case MANUAL_TRIP:
                        clutch.manualTrip();
                        break;
                }
            }
        });
    }
}
