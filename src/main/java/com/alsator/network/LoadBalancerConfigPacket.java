/*
 * Sends a full LoadBalancerSettings object for the load balancer at a position from a client to
 * the server. Encoding writes the position and then delegates to the settings' own encode, and the
 * buffer constructor reads both back in the same order. On the server thread the handler needs the
 * player within 8 blocks of the block centre (squared distance 64) and a LoadBalancerBE there. It
 * then replaces that block entity's settings with the decoded object.
 */
package com.alsator.network;

import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.LoadBalancerSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LoadBalancerConfigPacket implements CustomPacketPayload {
    public static final Type<LoadBalancerConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "load_balancer_config"));
    public static final StreamCodec<FriendlyByteBuf, LoadBalancerConfigPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), LoadBalancerConfigPacket::new);

    private final BlockPos pos;
    private final LoadBalancerSettings settings;

    public LoadBalancerConfigPacket(BlockPos pos, LoadBalancerSettings settings) {
        this.pos = pos;
        this.settings = settings;
    }

    public LoadBalancerConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.settings = LoadBalancerSettings.decode(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // settings must be non-null here, since there is no settings-free form of this packet.
        settings.encode(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LoadBalancerConfigPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;
            if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) return;
            if (sp.level().getBlockEntity(pkt.pos) instanceof LoadBalancerBE be) {
                // Any other block entity at the position, or none, leaves the packet without
                // effect.
                be.setSettings(pkt.settings);
            }
        });
    }
}
