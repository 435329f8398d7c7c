/*
 * Sends a damage observer's edited settings from a player to the server, which stores them on the
 * observer at the given position. The position and the settings are encoded and decoded in that
 * order. The handler runs on the main server thread and ignores the request if the player is more
 * than 8 blocks from the block centre or the position holds no damage observer.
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

public class DamageObserverConfigPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DamageObserverConfigPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "damage_observer_config"));

    public static final StreamCodec<FriendlyByteBuf, DamageObserverConfigPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.encode(buf), DamageObserverConfigPacket::new);

    private final BlockPos pos;
    private final DamageObserverSettings settings;

    /**
     * The position is stored as given, without immutable().
     */
    public DamageObserverConfigPacket(BlockPos pos, DamageObserverSettings settings) {
        this.pos = pos;
        this.settings = settings.copy();
    }

    public DamageObserverConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.settings = DamageObserverSettings.decode(buf);
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        settings.encode(buf);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DamageObserverConfigPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) {
                return;
            }
            // 64 is 8 squared, giving the same 8-block reach as the observer action packet.
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64.0) {
                return;
            }
            BlockEntity be = player.level().getBlockEntity(packet.pos);
            // Any other block entity, or none, is skipped silently. No category check applies, so
            // every observer category accepts new settings this way.
            if (be instanceof DamageObserverBE observer) {
                observer.setSettings(packet.settings);
            }
        });
    }
}
