/*
 * Sends a power meter's history samples from server to client, tagged with the meter position and
 * a range value, either as a whole series or as a single new sample. The full flag is true only
 * for packets built by full(...). delta(...) always sends exactly one sample with the flag false.
 * On the client, the handler passes all four fields unchanged to
 * StatsClientHooks.handlePowerMeterHistory on the main thread.
 */
package com.alsator.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PowerMeterHistoryPacket(BlockPos meterPos, int range, boolean full, int[] samples) implements CustomPacketPayload
{
    public static final Type<PowerMeterHistoryPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "power_meter_history"));

    public static final StreamCodec<FriendlyByteBuf, PowerMeterHistoryPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.meterPos());
                buf.writeVarInt(packet.range());
                buf.writeBoolean(packet.full());
                // The length goes ahead of the samples so the decoder knows how many fixed
                // four-byte ints follow.
                buf.writeVarInt(packet.samples().length);
                for(int sample : packet.samples())
                    buf.writeInt(sample);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int range = buf.readVarInt();
                boolean full = buf.readBoolean();
                int count = buf.readVarInt();
                // A negative count or one above 300 is rejected before the array is allocated, so
                // a corrupt length cannot force a huge allocation. A count of 0 decodes to an
                // empty array.
                if(count < 0 || count > 300)
                    throw new DecoderException("Power Meter history sample count out of range: " + count);

                int[] samples = new int[count];
                for(int i = 0; i < count; i++)
                    samples[i] = buf.readInt();
                return new PowerMeterHistoryPacket(pos, range, full, samples);
            }
    );

    public static PowerMeterHistoryPacket full(BlockPos pos, int range, int[] samples)
    {
        return new PowerMeterHistoryPacket(pos, range, true, samples);
    }

    /**
     * Wraps the one sample in a one-element array so a delta uses the same wire format as a full
     * packet.
     */
    public static PowerMeterHistoryPacket delta(BlockPos pos, int range, int sample)
    {
        return new PowerMeterHistoryPacket(pos, range, false, new int[]{ sample });
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(PowerMeterHistoryPacket packet, IPayloadContext context)
    {
        context.enqueueWork(() -> StatsClientHooks.handlePowerMeterHistory(
                packet.meterPos(), packet.range(), packet.full(), packet.samples()));
    }
}
