/*
 * Sends battery controller history from the server to the client, where StatsClientHooks draws it.
 * A sample at index i is soc[i] with in[i] and out[i], and the three arrays are parallel. The wire
 * layout is: position, range, full flag, sample count, count state-of-charge bytes, count input
 * ints, then count output ints. A full packet replaces the client's series, and a delta adds one
 * newest sample built by delta.
 */
package com.alsator.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client packet carrying the controller's battery history.
 *
 * Each sample is a state-of-charge byte plus input and output values
 * (capped at 300 samples on decode).
 *
 * Full packets carry the whole history; delta packets carry a single
 * newest sample.
 */
public record BatteryControllerHistoryPacket(
        BlockPos controllerPos, int range, boolean full,
        byte[] soc, int[] in, int[] out) implements CustomPacketPayload {

    /**
     * Channel id for this payload.
     */
    public static final Type<BatteryControllerHistoryPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "battery_controller_history"));

    public static final StreamCodec<FriendlyByteBuf, BatteryControllerHistoryPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.controllerPos());
                buf.writeVarInt(p.range());
                buf.writeBoolean(p.full());
                // soc.length is the only count written, so in and out must have the same length or
                // the reader falls out of step.
                buf.writeVarInt(p.soc().length);
                buf.writeBytes(p.soc());
                for (int v : p.in()) buf.writeInt(v);
                for (int v : p.out()) buf.writeInt(v);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int range = buf.readVarInt();
                boolean full = buf.readBoolean();
                int count = buf.readVarInt();
                // The count is checked before any array is allocated, so a corrupt or hostile
                // length fails decoding instead of allocating memory. Counts from 0 to 300 are
                // accepted.
                if (count < 0 || count > 300)
                    throw new DecoderException(
                            "Battery Controller history sample count out of range: " + count);
                byte[] soc = new byte[count];
                buf.readBytes(soc);
                int[] in = new int[count];
                for (int i = 0; i < count; i++) in[i] = buf.readInt();
                int[] out = new int[count];
                for (int i = 0; i < count; i++) out[i] = buf.readInt();
                return new BatteryControllerHistoryPacket(pos, range, full, soc, in, out);
            });

    public static BatteryControllerHistoryPacket full(BlockPos pos, int range, byte[] soc, int[] in, int[] out) {
        return new BatteryControllerHistoryPacket(pos, range, true, soc, in, out);
    }

    /**
     * The (byte) cast keeps only the low 8 bits of displayedCharge. Values from 0 to 127 arrive
     * unchanged, but 200 is stored as -56 unless the reader masks the byte.
     */
    public static BatteryControllerHistoryPacket delta(
            BlockPos pos, int range, int displayedCharge, int in, int out) {
        return new BatteryControllerHistoryPacket(
                pos, range, false,
                new byte[]{(byte)displayedCharge},
                new int[]{in},
                new int[]{out});
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final BatteryControllerHistoryPacket packet, final IPayloadContext context) {
        // The handler runs on the client main thread and passes the arrays straight through,
        // without copying them.
        context.enqueueWork(() -> StatsClientHooks.handleBatteryControllerHistory(
                packet.controllerPos(), packet.range(), packet.full(),
                packet.soc(), packet.in(), packet.out()));
    }
}
