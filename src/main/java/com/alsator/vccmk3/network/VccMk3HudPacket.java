/*
 * Carries a snapshot of the controller's cockpit state from server to client for the HUD. Each
 * avionics channel is flattened into a float plus a byte holding its SensorSource ordinal, with
 * NaN when the channel is absent. The of method builds the packet from an AvionicsState, and
 * channel rebuilds an AvionicsChannel from a float and byte on the client. The codec writes fields
 * in record order, and the reader must read them in exactly that order. handle passes the packet
 * to VccMk3HudState on the client thread and does nothing outside the client.
 */
package com.alsator.vccmk3.network;

import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.avionics.AvionicsState;
import com.alsator.vccmk3.avionics.SensorSource;
import com.alsator.vccmk3.client.VccMk3HudState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Clientbound: the controller's live cockpit state for the HUD (raw channels, NaN = not present).
 */
public record VccMk3HudPacket(
        BlockPos controllerPos, String craftName, boolean armed, boolean autoEngaged,
        byte alertLevel, String alertCode, String alertMessage,
        float altitude, byte altitudeSource,
        float airspeed, byte airspeedSource,
        float groundSpeed, byte groundSpeedSource,
        float climbRate, byte climbSource,
        float headingDeg, byte headingSource,
        float pitchDeg, float rollDeg, byte attitudeSource,
        float terrainClearance, byte terrainSource) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VccMk3HudPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "vcc_mk3_hud"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VccMk3HudPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.controllerPos);
                // Strings are capped at 64, 8 and 128 characters, and encoding a longer one fails,
                // so craftName, alertCode and alertMessage must stay within these limits.
                buf.writeUtf(p.craftName, 64);
                buf.writeBoolean(p.armed);
                buf.writeBoolean(p.autoEngaged);
                // alertLevel is one byte, because of narrows its int argument; 300 would arrive as
                // 44.
                buf.writeByte(p.alertLevel);
                buf.writeUtf(p.alertCode, 8);
                buf.writeUtf(p.alertMessage, 128);
                buf.writeFloat(p.altitude);
                buf.writeByte(p.altitudeSource);
                buf.writeFloat(p.airspeed);
                buf.writeByte(p.airspeedSource);
                buf.writeFloat(p.groundSpeed);
                buf.writeByte(p.groundSpeedSource);
                buf.writeFloat(p.climbRate);
                buf.writeByte(p.climbSource);
                buf.writeFloat(p.headingDeg);
                buf.writeByte(p.headingSource);
                // Pitch and roll are written back to back and share the single attitudeSource byte
                // that follows.
                buf.writeFloat(p.pitchDeg);
                buf.writeFloat(p.rollDeg);
                buf.writeByte(p.attitudeSource);
                buf.writeFloat(p.terrainClearance);
                buf.writeByte(p.terrainSource);
            },
            buf -> new VccMk3HudPacket(
                    buf.readBlockPos(), buf.readUtf(64), buf.readBoolean(), buf.readBoolean(),
                    buf.readByte(), buf.readUtf(8), buf.readUtf(128),
                    buf.readFloat(), buf.readByte(),
                    buf.readFloat(), buf.readByte(),
                    buf.readFloat(), buf.readByte(),
                    buf.readFloat(), buf.readByte(),
                    buf.readFloat(), buf.readByte(),
                    buf.readFloat(), buf.readFloat(), buf.readByte(),
                    buf.readFloat(), buf.readByte()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Narrows alertLevel to a byte and flattens each channel of the state with value and source.
     */
    public static VccMk3HudPacket of(BlockPos pos, String craftName, boolean armed, boolean autoEngaged,
                                     int alertLevel, String alertCode, String alertMessage,
                                     AvionicsState s) {
        return new VccMk3HudPacket(pos, craftName, armed, autoEngaged, (byte) alertLevel, alertCode, alertMessage,
                value(s.altitude()), source(s.altitude()),
                value(s.airspeed()), source(s.airspeed()),
                value(s.groundSpeed()), source(s.groundSpeed()),
                value(s.climbRate()), source(s.climbRate()),
                value(s.headingDeg()), source(s.headingDeg()),
                value(s.pitchDeg()), value(s.rollDeg()), source(s.pitchDeg()),
                value(s.terrainClearance()), source(s.terrainClearance()));
    }

    private static float value(AvionicsChannel c) {
        // An absent channel becomes NaN, which channel later turns back into AvionicsChannel.NONE.
        return c.present() ? (float) c.value() : Float.NaN;
    }

    private static byte source(AvionicsChannel c) {
        // Sends the enum ordinal, so both sides need the same SensorSource order.
        return (byte) c.source().ordinal();
    }

    public static AvionicsChannel channel(float value, byte source) {
        // An out-of-range byte, including a negative one, falls back to NONE instead of throwing.
        SensorSource s = source >= 0 && source < SensorSource.values().length
                ? SensorSource.values()[source] : SensorSource.NONE;
        // Either a NONE source or a NaN value gives AvionicsChannel.NONE. For example, NaN with
        // any source, or 12.0 with an out-of-range source, both give NONE; only a number with a
        // real source builds a new channel.
        return s == SensorSource.NONE || Float.isNaN(value) ? AvionicsChannel.NONE
                : new AvionicsChannel(value, s);
    }

    public static void handle(VccMk3HudPacket packet, IPayloadContext context) {
        // Returns early unless running on the physical client, so VccMk3HudState is only reached
        // where client classes are loaded.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> VccMk3HudState.accept(packet));
    }
}
