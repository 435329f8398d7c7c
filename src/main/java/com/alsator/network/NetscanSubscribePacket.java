/*
 * Lets a client start or stop watching the scan engine of the NetscanHost at a position. On the
 * wire it is the position followed by one boolean. On the server thread the handler needs a server
 * player, a loaded position, a sender within 64 blocks of the block centre, and a NetscanHost at
 * pos. It then calls watch or unwatch on that host's scan engine.
 */
package com.alsator.network;

import com.alsator.netscan.NetscanHost;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: marks ({@code active=true}) or unmarks
 * ({@code active=false}) the sending player as a watcher of the
 * {@link NetscanHost} at {@code pos}.
 */
public class NetscanSubscribePacket implements CustomPacketPayload {

    public static final Type<NetscanSubscribePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "netscan_subscribe"));

    public static final StreamCodec<FriendlyByteBuf, NetscanSubscribePacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.encode(b), NetscanSubscribePacket::new);

    private final BlockPos pos;
    private final boolean active;

    public NetscanSubscribePacket(BlockPos pos, boolean active) {
        this.pos = pos;
        this.active = active;
    }

    public NetscanSubscribePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.active = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(active);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NetscanSubscribePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Checked before the block entity lookup, so an unloaded position is refused without
            // reading the block entity there.
            if (!sp.level().isLoaded(pkt.pos)) return;
            // range gate: a client cannot subscribe from more than 64 blocks away
            if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5)
                    > 64.0 * 64.0) return;
            // Reached only when the squared distance is at most 64 × 64 = 4096. A sender 60 blocks
            // away gives 3600 and passes; one 65 blocks away gives 4225 and was dropped above.
            if (!(sp.level().getBlockEntity(pkt.pos) instanceof NetscanHost host)) return;
            // Any false value unwatches. Repeated packets simply call watch or unwatch again.
            if (pkt.active) host.scanEngine().watch(sp);
            else host.scanEngine().unwatch(sp);
        });
    }
}
