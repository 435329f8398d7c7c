/*
 * Sends a complete set of status tower light settings from client to server and hands them to the
 * block entity at a position. After the position, the settings serialize themselves through
 * StatusTowerLightSettings encode and decode. handle runs on the server thread and stops without
 * effect if there is no player, the player is too far away, or the block entity is of another
 * type.
 */
package com.alsator.network;

import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.StatusTowerLightSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class StatusTowerLightConfigPacket implements CustomPacketPayload {
    public static final Type<StatusTowerLightConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "status_tower_light_config"));
    public static final StreamCodec<FriendlyByteBuf, StatusTowerLightConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            StatusTowerLightConfigPacket::new
    );

    private final BlockPos pos;
    private final StatusTowerLightSettings settings;

    public StatusTowerLightConfigPacket(BlockPos pos, StatusTowerLightSettings settings) {
        this.pos = pos;
        this.settings = settings;
    }

    public StatusTowerLightConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // decode must read exactly what settings.encode wrote, or the packet fails to parse.
        this.settings = StatusTowerLightSettings.decode(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        settings.encode(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StatusTowerLightConfigPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) {
                return;
            }
            // The squared distance is compared with 64.0, so the player must be within 8 blocks of
            // the block centre: a player 9 blocks away gives 81 and is rejected.
            if (player.distanceToSqr(pkt.pos.getX() + 0.5D, pkt.pos.getY() + 0.5D, pkt.pos.getZ() + 0.5D) > 64.0D) {
                return;
            }
            // Any other block entity type, or none at all, ends the handler without a change.
            if (!(player.level().getBlockEntity(pkt.pos) instanceof StatusTowerLightBE be)) {
                return;
            }
            // The decoded settings object is passed on as it is, with no clamping in this class.
            be.setSettings(pkt.settings);
        });
    }
}
