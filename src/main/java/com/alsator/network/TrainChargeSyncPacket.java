/*
 * Sends one train's charge summary from the server to the client. The handler passes it to
 * ClientTrainCharge only on the client. UUID, stored, capacity, lowestCar and lowestPct are
 * written in that order with netRate between them, and the decoder reads them back in the same
 * order.
 */
package com.alsator.network;

import com.alsator.client.train.ClientTrainCharge;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: a train's charge totals. */
public class TrainChargeSyncPacket implements CustomPacketPayload {

    public static final Type<TrainChargeSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "train_charge_sync"));

    public static final StreamCodec<FriendlyByteBuf, TrainChargeSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), TrainChargeSyncPacket::new);

    /** lowestCar may be -1; it is sent offset by one. */
    public record Summary(UUID train, int stored, int capacity, int netRate, int lowestCar, int lowestPct) {}

    private final Summary summary;

    public TrainChargeSyncPacket(Summary summary) {
        this.summary = summary;
    }

    public TrainChargeSyncPacket(FriendlyByteBuf buf) {
        this.summary = new Summary(
                buf.readUUID(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readInt(),
                buf.readVarInt() - 1,   // wire value 0 means -1
                buf.readVarInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(summary.train());
        // stored, capacity and lowestPct are clamped to at least 0 before being written as
        // varints, so a negative value arrives as 0.
        buf.writeVarInt(Math.max(0, summary.stored()));
        buf.writeVarInt(Math.max(0, summary.capacity()));
        // netRate is written as a fixed 4-byte int and is not clamped, so negative rates keep
        // their sign.
        buf.writeInt(summary.netRate());
        // Clamped to -1 and then shifted up by one. -1 goes out as 0 and decodes to -1, car 3 goes
        // out as 4 and decodes to 3, and -5 is clamped so it arrives as -1.
        buf.writeVarInt(Math.max(-1, summary.lowestCar()) + 1);
        buf.writeVarInt(Math.max(0, summary.lowestPct()));
    }

    public Summary summary() {
        return summary;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TrainChargeSyncPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The dist check keeps the client-only ClientTrainCharge class from being touched
            // anywhere except the client.
            if (FMLEnvironment.dist.isClient()) {
                ClientTrainCharge.accept(pkt.summary());
            }
        });
    }
}
