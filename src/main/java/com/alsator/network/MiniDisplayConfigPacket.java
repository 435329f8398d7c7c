/*
 * Moves a display position and a rebuilt MiniDisplaySettings from client to server, and applies
 * the settings on the server thread. The codec writes the position first and the settings second,
 * and the buffer constructor reads them back in that order, so encode and the decoder must change
 * together. The handler stops unless the sender is a server player within eight blocks of the
 * block centre and a MiniDisplayBE sits at pos.
 */
package com.alsator.network;

import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: the player rebuilt a mini stats display's
 * {@link MiniDisplaySettings} in the config screen. The server applies them
 * to the display's controller only if the sender is within range of
 * {@code pos}.
 */
public class MiniDisplayConfigPacket implements CustomPacketPayload {

    public static final Type<MiniDisplayConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "mini_display_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MiniDisplayConfigPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.encode(b), MiniDisplayConfigPacket::new);

    private final BlockPos pos;
    private final MiniDisplaySettings settings;

    public MiniDisplayConfigPacket(BlockPos pos, MiniDisplaySettings settings) {
        this.pos = pos;
        this.settings = settings;
    }

    public MiniDisplayConfigPacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.settings = MiniDisplaySettings.decode(buf);
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        settings.encode(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MiniDisplayConfigPacket pkt, IPayloadContext ctx) {
        // Deferred to the main server thread because the level and block entities must not be
        // touched from the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;
            // validate: the sender must be within 8 blocks of the display,
            // pos is never trusted on its own
            if (sp.distanceToSqr(pkt.pos.getX() + .5, pkt.pos.getY() + .5, pkt.pos.getZ() + .5) > 64.0) return;
            // A missing or different block entity at pos ends the packet without any reply.
            if (!(sp.level().getBlockEntity(pkt.pos) instanceof MiniDisplayBE be)) return;
            // Settings go to whatever getControllerBE returns, which need not be the block at pos.
            be.getControllerBE().setSettings(pkt.settings);
        });
    }
}
