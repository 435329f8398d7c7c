/*
 * Sends a flight mode request from the computer GUI to the server, where the sender is checked and
 * the numeric targets are bounded before they reach the block entity. Fields are written and read
 * in declaration order. Both enums travel as their ordinal through writeEnum/readEnum, so client
 * and server must share the same constant order. The handler runs on the server thread and
 * requires the sender's open menu to match the container id and still be valid. It drops any
 * request holding NaN or an infinite value, then clamps altitude and floor to ±1024 and climb rate
 * to ±16.
 */
package com.alsator.flight.network;

import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.menu.FlightControlComputerMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C → S. Requests a new flight mode from the FCC GUI. The server
 * clamps the targets and forwards them into
 * {@link FlightControlComputerBE#requestModeChange}.
 */
public record FccModeChangePacket(int containerId,
                                  FlightMode mode,
                                  NoseAxis noseAxis,
                                  double targetAlt,
                                  double climbRate,
                                  double descendFloor) implements CustomPacketPayload {

    public static final Type<FccModeChangePacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_mode_change"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccModeChangePacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeEnum(p.mode);
                buf.writeEnum(p.noseAxis);
                buf.writeDouble(p.targetAlt);
                buf.writeDouble(p.climbRate);
                buf.writeDouble(p.descendFloor);
            },
            buf -> new FccModeChangePacket(
                buf.readVarInt(),
                buf.readEnum(FlightMode.class),
                buf.readEnum(NoseAxis.class),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FccModeChangePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.containerMenu instanceof FlightControlComputerMenu m)) return;
            if (m.containerId != pkt.containerId) return;
            FlightControlComputerBE be = m.getController();
            if (be.isRemoved()) return;
            if (!m.stillValid(sp)) return;
            // Reject non-finite or absurd targets.
            if (!Double.isFinite(pkt.targetAlt)
                    || !Double.isFinite(pkt.climbRate)
                    || !Double.isFinite(pkt.descendFloor)) return;
            // Example: a requested altitude of 3000 becomes 1024, -2000 becomes -1024, and 250
            // passes through unchanged.
            double targetAlt = clamp(pkt.targetAlt, -1024.0, 1024.0);
            // Climb rate has a narrower band, so 20 becomes 16 and -30 becomes -16.
            double climbRate = clamp(pkt.climbRate, -16.0, 16.0);
            double descendFloor = clamp(pkt.descendFloor, -1024.0, 1024.0);
            be.requestModeChange(pkt.mode, pkt.noseAxis, targetAlt, climbRate, descendFloor);
        });
    }

    /**
     * Math.min caps the value at hi and Math.max then raises it to lo, so for lo ≤ hi the result
     * lies in [lo, hi]. NaN would come out of both calls as NaN, which is why the finiteness check
     * runs before clamping.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
