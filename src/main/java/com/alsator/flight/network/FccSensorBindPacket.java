/*
 * Carries a sensor bind request from the computer GUI to the server, where it either triggers a
 * sensor rescan or sets one manual sensor position on the block entity. The sensor and the
 * position are both optional and each travels behind a presence flag. The handler runs on the
 * server thread and checks the sender, the open menu's container id, that the block entity is not
 * removed, and that the menu is still valid. A null sensor means rescan and rebroadcast, and any
 * position is ignored. Otherwise a null or loaded position goes to that sensor's setter.
 */
package com.alsator.flight.network;

import com.alsator.flight.SensorRequirement;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.menu.FlightControlComputerMenu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent when the player attempts to bind a sensor in the FCC's GUI.
 *
 * <p>A {@code null} sensor requests a forced rescan and a fresh snapshot.
 * Otherwise {@code pos} (which may be {@code null}) is handed to the
 * matching manual position setter of the FCC.
 */
public record FccSensorBindPacket(int containerId,
                                   @Nullable SensorRequirement sensor,
                                   @Nullable BlockPos pos) implements CustomPacketPayload {

    public static final Type<FccSensorBindPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_sensor_bind"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccSensorBindPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                // Each optional value is preceded by a presence boolean. For example, GIMBAL with
                // no position encodes as the container id, true, the GIMBAL ordinal, then false.
                buf.writeBoolean(p.sensor != null);
                if (p.sensor != null) buf.writeEnum(p.sensor);
                buf.writeBoolean(p.pos != null);
                if (p.pos != null) buf.writeBlockPos(p.pos);
            },
            buf -> {
                int containerId = buf.readVarInt();
                SensorRequirement s = buf.readBoolean() ? buf.readEnum(SensorRequirement.class) : null;
                // Each value is read only when its flag is true, matching the encoder's two-step
                // writes, so a null sensor or position stays null after the round trip.
                BlockPos pos = buf.readBoolean() ? buf.readBlockPos() : null;
                return new FccSensorBindPacket(containerId, s, pos);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FccSensorBindPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            AbstractContainerMenu menuObj = sp.containerMenu;
            if (!(menuObj instanceof FlightControlComputerMenu m)) return;
            if (m.containerId != pkt.containerId) return;
            FlightControlComputerBE be = m.getController();
            if (be.isRemoved()) return;
            if (!m.stillValid(sp)) return;

            SensorRequirement s = pkt.sensor;
            BlockPos pos = pkt.pos;

            // For a rescan, forceScanNow is called first and then maybeScan with the current game
            // time. The snapshot is broadcast even when the block entity returns no discovery
            // object.
            if (s == null) {
                SensorDiscovery discovery = be.sensors();
                if (discovery != null) {
                    discovery.forceScanNow();
                    discovery.maybeScan(sp.serverLevel().getGameTime());
                }
                be.broadcastSnapshot();
                return;
            }

            // Ignore binds to positions that are not loaded.
            if (pos != null && (sp.level() == null || !sp.level().isLoaded(pos))) return;

            // Only these four sensor kinds reach a setter; any other value falls into the empty
            // default branch and the request changes nothing.
            switch (s) {
                case GIMBAL -> be.setManualGimbalPos(pos);
                case ALTITUDE -> be.setManualAltitudePos(pos);
                case VELOCITY -> be.setManualVelocityPos(pos);
                case NAV_TABLE -> be.setManualNavTablePos(pos);
                default -> { /* other sensors are not bindable here */ }
            }
        });
    }
}
