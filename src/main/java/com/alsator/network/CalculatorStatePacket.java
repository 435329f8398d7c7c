/*
 * Sends a calculator's serialized state from the client to the server as a block position and an
 * NBT compound. handle runs on the server thread. It requires the sender to be within 8 blocks of
 * the block centre and the block to be a calculator. It then passes the tag to the block entity
 * returned by getControllerBE, not to the block entity at the given position.
 */
package com.alsator.network;

import com.alsator.blockentity.CalculatorBE;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CalculatorStatePacket implements CustomPacketPayload {

    /**
     * Position of the calculator block the client was editing.
     */
    private final BlockPos pos;
    /**
     * May be null after decoding, because readNbt can yield null.
     */
    private final CompoundTag stateTag;

    public static final Type<CalculatorStatePacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "calculator_state"));

    public static final StreamCodec<FriendlyByteBuf, CalculatorStatePacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> pkt.encode(buf),
        buf -> new CalculatorStatePacket(buf)
    );

    public CalculatorStatePacket(BlockPos pos, CompoundTag stateTag) {
        this.pos = pos;
        this.stateTag = stateTag;
    }

    public CalculatorStatePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.stateTag = buf.readNbt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(stateTag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final CalculatorStatePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            double distSq = player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5);
            // A squared distance above 64 means more than 8 blocks from the block centre.
            if (distSq > 64.0) return;
            if (player.level().getBlockEntity(packet.pos) instanceof CalculatorBE be) {
                if (packet.stateTag != null) {
                    // The state goes to the controller, so it reaches whichever block entity
                    // getControllerBE returns for this calculator.
                    be.getControllerBE().applyClientState(packet.stateTag);
                }
            }
        });
    }
}
