/*
 * Carries per-row override commands from the computer GUI to the server as three parallel arrays:
 * row indices, RPM values and active flags, one entry per row. The encoder writes one count taken
 * from the index array and then each array in full. The decoder reads that count, bounds it and
 * fills three arrays of that size in the same order. On the server thread, the handler takes the
 * sender's open menu, requires a computer menu with a matching container id, and passes the whole
 * packet to that menu's block entity.
 */
package com.alsator.flight.network;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.menu.FlightControlComputerMenu;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C → S. Pushes per-row override commands to the
 * {@code FlightControlComputerBE} behind the open FCC menu.
 *
 * <p>All three arrays are written with the length of
 * {@code bindingRowIndices}.
 */
public record FccOverrideCommandPacket(int containerId,
                                        int[] bindingRowIndices,
                                        int[] overrideRpmCommands,
                                        boolean[] overrideActive) implements CustomPacketPayload {

    public static final Type<FccOverrideCommandPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_override_command"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccOverrideCommandPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                // Only the index array's length is sent, and the decoder sizes all three arrays
                // from it. The RPM and flag arrays therefore must have the same length as the
                // index array for the stream to decode in step.
                buf.writeVarInt(p.bindingRowIndices.length);
                for (int i : p.bindingRowIndices) buf.writeVarInt(i);
                for (int i : p.overrideRpmCommands) buf.writeVarInt(i);
                for (boolean b : p.overrideActive) buf.writeBoolean(b);
            },
            buf -> {
                int containerId = buf.readVarInt();
                int n = buf.readVarInt();
                // A negative count, or one above the rows a computer can bind, fails the decode
                // before any array is allocated.
                if (n < 0 || n > FlightControlComputerBE.ROW_COUNT) {
                    throw new DecoderException("FCC override row count out of range: " + n);
                }
                int[] idx = new int[n];
                int[] rpm = new int[n];
                boolean[] act = new boolean[n];
                // Three separate loops mirror the encoder's three passes, so the stream is not
                // interleaved per row. For n = 2, the bytes after the count are idx0, idx1, rpm0,
                // rpm1, act0, act1.
                for (int i = 0; i < n; i++) idx[i] = buf.readVarInt();
                for (int i = 0; i < n; i++) rpm[i] = buf.readVarInt();
                for (int i = 0; i < n; i++) act[i] = buf.readBoolean();
                return new FccOverrideCommandPacket(containerId, idx, rpm, act);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FccOverrideCommandPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // With no player attached to the context, the work ends before any menu is read.
            if (player == null) return;
            AbstractContainerMenu menuObj = player.containerMenu;
            if (!(menuObj instanceof FlightControlComputerMenu m)) return;
            if (m.containerId != pkt.containerId()) return;
            FlightControlComputerBE be = m.getController();
            // The packet is handed over as decoded, and this handler inspects none of the three
            // arrays.
            be.applyOverrideCommands(pkt);
        });
    }
}
