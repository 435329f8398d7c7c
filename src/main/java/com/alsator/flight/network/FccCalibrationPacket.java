/*
 * Client-to-server request that starts or aborts auto-calibration on a flight control computer.
 * The codec writes the menu's container id as a varint and then the start flag. The handler acts
 * only if the sender still has that exact menu open on a controller that has not been removed.
 */
package com.alsator.flight.network;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.menu.FlightControlComputerMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Starts or aborts auto-calibration on the controller of the player's open
 * {@link FlightControlComputerMenu}.
 */
public record FccCalibrationPacket(int containerId, boolean start)
        implements CustomPacketPayload {

    public static final Type<FccCalibrationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_calibration"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccCalibrationPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeBoolean(p.start);
                    },
                    buf -> new FccCalibrationPacket(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FccCalibrationPacket pkt, IPayloadContext ctx) {
        // Queues the checks and the calibration change to run on the main game thread rather than
        // the network thread that receives the packet.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.containerMenu instanceof FlightControlComputerMenu menu)) return;
            // Drops stale packets sent for a menu the player has since closed or replaced, because
            // its id no longer matches.
            if (menu.containerId != pkt.containerId) return;
            FlightControlComputerBE fcc = menu.getController();
            // Ignores a removed controller block entity, and a player who fails the menu's
            // validity check.
            if (fcc.isRemoved()) return;
            if (!menu.stillValid(sp)) return;

            if (pkt.start) {
                // A start is skipped while a calibration is already active, so a repeated start
                // packet never restarts it. An abort is forwarded whatever the current state.
                if (!fcc.getCalibration().isActive()) {
                    fcc.startCalibration();
                }
            } else {
                fcc.abortCalibration("Player aborted");
            }
        });
    }
}
