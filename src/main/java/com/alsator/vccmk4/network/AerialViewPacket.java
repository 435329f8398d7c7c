/*
 * Sends the flying console's view from server to client. The codec writes the position and open
 * flag itself and leaves the view's body to AerialView.write and AerialView.read, which must
 * consume exactly what the other produced. handle defers to Vcc4ClientBridge.aerialView on the
 * client's main thread.
 */
package com.alsator.vccmk4.network;

import com.alsator.vccmk4.Vcc4ClientBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the flying-side console's view, with an open flag. */
public record AerialViewPacket(BlockPos pos, boolean open, AerialView view)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AerialViewPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "vcc4_aerial_view"));
    public static final StreamCodec<FriendlyByteBuf, AerialViewPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.pos());
                        buf.writeBoolean(p.open());
                        // The view goes last, after the fixed-size fields, so its length never
                        // shifts where pos and open are read.
                        AerialView.write(buf, p.view());
                    },
                    buf -> new AerialViewPacket(
                            buf.readBlockPos(), buf.readBoolean(), AerialView.read(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AerialViewPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Vcc4ClientBridge.aerialView(msg));
    }
}
