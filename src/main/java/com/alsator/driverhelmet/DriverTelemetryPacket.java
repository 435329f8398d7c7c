/*
 * Carries one frame of driving telemetry as a network payload and keeps the newest frame that
 * arrives. The hand-written codec writes the sixteen scalar fields in declaration order and then a
 * count-prefixed wheel list, and the reader must consume them in the same order. On receipt,
 * handle queues a task that stores the frame and its arrival time in two static volatile fields.
 * current() reads those fields and returns the frame only while it is under one second old, so a
 * stalled stream makes the readout go blank rather than freeze.
 */
package com.alsator.driverhelmet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One frame of driving telemetry for the helmet HUD. Encoded by hand: the
 * field count is too large for {@code StreamCodec.composite}, and the wheel
 * list is capped at {@link #MAX_WHEELS} on both ends.
 */
public record DriverTelemetryPacket(
        float speed,
        float latG,
        float lonG,
        float vertG,
        float peakG,
        float impactG,
        int impactAge,
        float tripImpact,
        float airNow,
        float lastAir,
        float pitch,
        float roll,
        double odometer,
        float trip,
        int tripTicks,
        float topSpeed,
        List<Wheel> wheels) implements CustomPacketPayload {

    /**
     * Per-wheel readout, written as seven floats followed by two booleans per wheel; the reader
     * builds each Wheel from its arguments left to right, so this component order and the codec's
     * order must match.
     */
    public record Wheel(
            float lat,
            float lon,
            float applied,
            float actual,
            float slip,
            float grip,
            float load,
            boolean contact,
            boolean driven) {}

    /** Wheels beyond this count are neither written nor read. */
    public static final int MAX_WHEELS = 24;

    /**
     * Channel id for this payload; both sides must register the same namespace and path.
     */
    public static final Type<DriverTelemetryPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_telemetry"));

    // The latest frame received, and when it arrived.
    @Nullable private static volatile DriverTelemetryPacket latest;
    /**
     * System.nanoTime() stamp for latest; it is only compared by subtraction, never read as wall
     * time.
     */
    private static volatile long latestNanos;

    /**
     * Each written field must be read back in the same position and with the same width, so adding
     * a field means editing both lambdas at the same index.
     */
    public static final StreamCodec<FriendlyByteBuf, DriverTelemetryPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, p) -> {
                        buffer.writeFloat(p.speed());
                        buffer.writeFloat(p.latG());
                        buffer.writeFloat(p.lonG());
                        buffer.writeFloat(p.vertG());
                        buffer.writeFloat(p.peakG());
                        buffer.writeFloat(p.impactG());
                        // Shifted by one so the smallest expected value, -1, goes out as 0; a
                        // VarInt holding a negative number always takes five bytes. For example,
                        // -1 is written as 0 and read back as 0 - 1 = -1.
                        buffer.writeVarInt(p.impactAge() + 1);
                        buffer.writeFloat(p.tripImpact());
                        buffer.writeFloat(p.airNow());
                        buffer.writeFloat(p.lastAir());
                        buffer.writeFloat(p.pitch());
                        buffer.writeFloat(p.roll());
                        buffer.writeDouble(p.odometer());
                        buffer.writeFloat(p.trip());
                        buffer.writeVarInt(p.tripTicks());
                        buffer.writeFloat(p.topSpeed());
                        // Only the first MAX_WHEELS wheels are sent, and the count written is the
                        // number actually written, so the reader stays aligned. A list of 30
                        // wheels sends 24.
                        int n = Math.min(MAX_WHEELS, p.wheels().size());
                        buffer.writeVarInt(n);
                        for (int i = 0; i < n; i++) {
                            Wheel w = p.wheels().get(i);
                            buffer.writeFloat(w.lat());
                            buffer.writeFloat(w.lon());
                            buffer.writeFloat(w.applied());
                            buffer.writeFloat(w.actual());
                            buffer.writeFloat(w.slip());
                            buffer.writeFloat(w.grip());
                            buffer.writeFloat(w.load());
                            buffer.writeBoolean(w.contact());
                            buffer.writeBoolean(w.driven());
                        }
                    },
                    buffer -> {
                        float speed = buffer.readFloat();
                        float lat = buffer.readFloat();
                        float lon = buffer.readFloat();
                        float vert = buffer.readFloat();
                        float peak = buffer.readFloat();
                        float impact = buffer.readFloat();
                        // Undoes the +1 offset applied by the writer.
                        int impactAge = buffer.readVarInt() - 1;
                        float tripImpact = buffer.readFloat();
                        float airNow = buffer.readFloat();
                        float lastAir = buffer.readFloat();
                        float pitch = buffer.readFloat();
                        float roll = buffer.readFloat();
                        double odometer = buffer.readDouble();
                        float trip = buffer.readFloat();
                        int tripTicks = buffer.readVarInt();
                        float topSpeed = buffer.readFloat();
                        // Clamped on the way in as well, so a larger count is never allocated.
                        int n = Math.min(MAX_WHEELS, buffer.readVarInt());
                        // n is already at most MAX_WHEELS here, so a corrupt count cannot size a
                        // huge array.
                        List<Wheel> wheels = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            wheels.add(new Wheel(
                                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                                    buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean()));
                        }
                        // The wheel list is wrapped with List.copyOf, so the decoded packet holds
                        // an unmodifiable list.
                        return new DriverTelemetryPacket(speed, lat, lon, vert, peak, impact,
                                impactAge, tripImpact, airNow, lastAir, pitch, roll, odometer,
                                trip, tripTicks, topSpeed, List.copyOf(wheels));
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs the store through enqueueWork, so latest and latestNanos are written on the context's
     * main thread and not on the network thread that decoded the packet.
     */
    public static void handle(DriverTelemetryPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            latest = packet;
            latestNanos = System.nanoTime();
        });
    }

    /** The newest frame, if it arrived within the last second. */
    @Nullable
    public static DriverTelemetryPacket current() {
        // Read once into a local, so the null check and the returned value refer to the same frame
        // even if a new one lands in between.
        DriverTelemetryPacket p = latest;
        // Uses the nanoTime difference, not absolute values, so the comparison stays correct
        // across counter wrap-around. A frame stored 1.2 s ago gives 1_200_000_000 or more and
        // yields null.
        return p != null && System.nanoTime() - latestNanos < 1_000_000_000L ? p : null;
    }
}
