/*
 * Carries one block position, an open flag and a Vcc4Snapshot from server to client under the
 * create_stats:vcc4_snapshot id. The codec writes and reads the three fields in one fixed order,
 * and the handler passes delivery on to the client bridge.
 */
package com.alsator.vccmk4.network;

import com.alsator.vccmk4.Vcc4ClientBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: the VCC4's current state, handed to the client bridge on
 * the main thread.
 */
public record Vcc4SnapshotPacket(BlockPos pos, boolean open, Vcc4Snapshot snapshot) implements CustomPacketPayload {

    public static final Type<Vcc4SnapshotPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "vcc4_snapshot"));

    /**
     * The order on the wire is position, then flag, then snapshot. The reader must mirror the
     * writer exactly, or every later field is misread.
     */
    public static final StreamCodec<FriendlyByteBuf, Vcc4SnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeBoolean(p.open);
                Vcc4Snapshot.write(buf, p.snapshot);
            },
            buf -> new Vcc4SnapshotPacket(buf.readBlockPos(), buf.readBoolean(), Vcc4Snapshot.read(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Vcc4SnapshotPacket packet, IPayloadContext context) {
        // The handler only queues the work here, so the bridge is called later from the main
        // thread rather than from the receiving thread.
        context.enqueueWork(() -> Vcc4ClientBridge.snapshot(packet));
    }
}
