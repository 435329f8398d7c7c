/*
 * Carries a block position and a 9-bit held-key mask from client to server, and hands the mask to
 * the VehicleControlUnitBE found there, on the server's main thread. The codec writes the
 * position, then the mask as a var-int. handle drops the packet when the sender is not a server
 * player or the lookup through SableBridge finds no VCU.
 */
package com.alsator.vcu.network;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vcu.VehicleControlUnitBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: player held-key state for one VCU block, as a 9-bit mask.
 */
public record VcuInputPacket(BlockPos pos, int bits) implements CustomPacketPayload {

    public static final Type<VcuInputPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "vcu_input"));

    public static final StreamCodec<FriendlyByteBuf, VcuInputPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeBlockPos(packet.pos());
                        // The mask is cut to its low 9 bits on both write and read, so higher bits
                        // never reach acceptInput.
                        buf.writeVarInt(packet.bits() & 0x1FF);
                    },
                    buf -> new VcuInputPacket(buf.readBlockPos(), buf.readVarInt() & 0x1FF));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VcuInputPacket packet, IPayloadContext context) {
        // enqueueWork moves the lookup and the input onto the main game thread, off the network
        // thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer serverPlayer)) {
                return;
            }
            if (SableBridge.getBlockEntityOnContraption(serverPlayer.level(), packet.pos())
                    instanceof VehicleControlUnitBE vcu) {
                vcu.acceptInput(serverPlayer, packet.bits());
            }
        });
    }
}
