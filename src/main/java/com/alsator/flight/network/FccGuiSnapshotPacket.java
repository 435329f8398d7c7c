package com.alsator.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S → C. Carries a fresh {@link FccGuiSnapshot} for the given container
 * to the client.
 *
 * <p>Wire-format only depends on {@link FccGuiSnapshot}, so this class
 * does not reference any client-only class directly.
 */
public record FccGuiSnapshotPacket(int containerId,
                                   FccGuiSnapshot snapshot) implements CustomPacketPayload {

    public static final Type<FccGuiSnapshotPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_gui_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccGuiSnapshotPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> encode(buf, p),
            FccGuiSnapshotPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, FccGuiSnapshotPacket p) {
        buf.writeVarInt(p.containerId);
        p.snapshot.encode(buf);
    }

    private static FccGuiSnapshotPacket decode(RegistryFriendlyByteBuf buf) {
        int cid = buf.readVarInt();
        FccGuiSnapshot snap = FccGuiSnapshot.decode(buf);
        return new FccGuiSnapshotPacket(cid, snap);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only acts on the client dist. {@link #invokeClient(FccGuiSnapshotPacket)}
     * reaches the client state class via reflection so it is never linked
     * on a dedicated server.
     */
    public static void handle(FccGuiSnapshotPacket pkt, IPayloadContext ctx) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        ctx.enqueueWork(() -> invokeClient(pkt));
    }

    private static void invokeClient(FccGuiSnapshotPacket pkt) {
        try {
            Class<?> cls = Class.forName(
                "com.alsator.flight.client.FccClientState");
            cls.getMethod("applySnapshot", FccGuiSnapshotPacket.class)
               .invoke(null, pkt);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // client state class or hook missing — silently no-op
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FCC snapshot client hook failed", e);
        }
    }
}
