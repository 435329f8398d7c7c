/*
 * Carries a cog's time series from the server to the client, where handle opens the cog dashboard
 * with it. Encoding and decoding are left entirely to the store's writeToBuf and readFromBuf, so
 * this packet adds no fields of its own.
 */
package com.alsator.network;

import com.alsator.data.TimeSeriesStore;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CogDataPacket implements CustomPacketPayload {

    public static final Type<CogDataPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "cog_data"));
    public static final StreamCodec<FriendlyByteBuf, CogDataPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> pkt.encode(buf),
        buf -> new CogDataPacket(buf)
    );

    /**
     * The sender passes this store in; the receiver builds a new one from the buffer.
     */
    private final TimeSeriesStore store;

    public CogDataPacket(TimeSeriesStore store) {
        this.store = store;
    }

    public CogDataPacket(FriendlyByteBuf buf) {
        this.store = TimeSeriesStore.readFromBuf(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        this.store.writeToBuf(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final CogDataPacket packet, final IPayloadContext context) {
        // Runs on the client main thread, so the dashboard is opened from the render side.
        context.enqueueWork(() -> StatsClientHooks.openCogDashboard(packet.store));
    }

    /**
     * Gives access to the carried store outside handle.
     */
    public TimeSeriesStore getStore() {
        return this.store;
    }
}
