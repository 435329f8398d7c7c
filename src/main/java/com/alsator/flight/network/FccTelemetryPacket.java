/*
 * Carries one snapshot of flight-controller telemetry from server to client: scalar flight state,
 * per-propeller arrays, a gyro mask and per-wheel vehicle arrays. The compact constructor replaces
 * null propeller arrays with empty ones and forces the three wheel arrays to exactly six entries,
 * so the codec and the client always see non-null arrays. STREAM_CODEC writes every field in a
 * fixed order and its decoder reads them back in that same order. On receipt, handle queues work
 * only on a physical client, where invokeClient passes the packet to a client-side hook found by
 * reflection.
 */
package com.alsator.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FccTelemetryPacket(
        int containerId,
        long controllerPosLong,
        double altitude,
        float climbRate,
        float headingDeg,
        float pitchDeg,
        float rollDeg,
        float velX,
        float velZ,
        float velY,
        float autoTargetDistance,
        int propBoundCount,
        int propResolvedCount,
        int[] bindingRows,
        int[] commandedRpm,
        int[] actualRpm,
        float[] thrustSigned,
        float[] thrustVertical,
        float[] thrustHorizontal,
        float[] sailPower,
        float[] tiltAngleDeg,
        int gyroMask,
        int[] vehicleWheelRpm,
        int[] vehicleWheelSteer,
        int[] actualWheelRpm,
        int vehicleSteerModeOrdinal
) implements CustomPacketPayload {
    /**
     * This namespace and path pair is the payload id both sides use to route incoming bytes to
     * STREAM_CODEC.
     */
    public static final CustomPacketPayload.Type<FccTelemetryPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_telemetry"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccTelemetryPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                // Small non-negative ints take one byte as a VarInt, and negative ones take five.
                buf.writeVarInt(packet.containerId);
                // The controller position travels as a raw 64-bit long. Its packing is left to
                // whoever builds and reads the packet.
                buf.writeLong(packet.controllerPosLong);
                buf.writeDouble(packet.altitude);
                buf.writeFloat(packet.climbRate);
                buf.writeFloat(packet.headingDeg);
                buf.writeFloat(packet.pitchDeg);
                buf.writeFloat(packet.rollDeg);
                buf.writeFloat(packet.velX);
                buf.writeFloat(packet.velZ);
                buf.writeFloat(packet.velY);
                buf.writeFloat(packet.autoTargetDistance);
                buf.writeVarInt(packet.propBoundCount);
                buf.writeVarInt(packet.propResolvedCount);
                // Each array is written as a VarInt length followed by its elements. For example,
                // [3, 7] becomes 2, 3, 7.
                writeIntArray(buf, packet.bindingRows);
                writeIntArray(buf, packet.commandedRpm);
                writeIntArray(buf, packet.actualRpm);
                writeFloatArray(buf, packet.thrustSigned);
                writeFloatArray(buf, packet.thrustVertical);
                writeFloatArray(buf, packet.thrustHorizontal);
                writeFloatArray(buf, packet.sailPower);
                writeFloatArray(buf, packet.tiltAngleDeg);
                buf.writeVarInt(packet.gyroMask);
                writeIntArray(buf, packet.vehicleWheelRpm);
                writeIntArray(buf, packet.vehicleWheelSteer);
                writeIntArray(buf, packet.actualWheelRpm);
                // The steer-mode ordinal goes out as a single byte.
                buf.writeByte(packet.vehicleSteerModeOrdinal);
            },
            buf -> {
                // Reads must mirror the writer exactly in order and type. One field read with the
                // wrong type or out of place shifts every field after it.
                int containerId = buf.readVarInt();
                long controllerPosLong = buf.readLong();
                double altitude = buf.readDouble();
                float climbRate = buf.readFloat();
                float headingDeg = buf.readFloat();
                float pitchDeg = buf.readFloat();
                float rollDeg = buf.readFloat();
                float velX = buf.readFloat();
                float velZ = buf.readFloat();
                float velY = buf.readFloat();
                float autoTargetDistance = buf.readFloat();
                int propBoundCount = buf.readVarInt();
                int propResolvedCount = buf.readVarInt();
                int[] bindingRows = readIntArray(buf);
                int[] commandedRpm = readIntArray(buf);
                int[] actualRpm = readIntArray(buf);
                float[] thrustSigned = readFloatArray(buf);
                float[] thrustVertical = readFloatArray(buf);
                float[] thrustHorizontal = readFloatArray(buf);
                float[] sailPower = readFloatArray(buf);
                float[] tiltAngleDeg = readFloatArray(buf);
                int gyroMask = buf.readVarInt();
                int[] vehicleWheelRpm = readIntArray(buf);
                int[] vehicleWheelSteer = readIntArray(buf);
                int[] actualWheelRpm = readIntArray(buf);
                // The byte widens to int when passed to the record constructor.
                byte vehicleSteerModeOrdinal = buf.readByte();
                return new FccTelemetryPacket(
                        containerId,
                        controllerPosLong,
                        altitude,
                        climbRate,
                        headingDeg,
                        pitchDeg,
                        rollDeg,
                        velX,
                        velZ,
                        velY,
                        autoTargetDistance,
                        propBoundCount,
                        propResolvedCount,
                        bindingRows,
                        commandedRpm,
                        actualRpm,
                        thrustSigned,
                        thrustVertical,
                        thrustHorizontal,
                        sailPower,
                        tiltAngleDeg,
                        gyroMask,
                        vehicleWheelRpm,
                        vehicleWheelSteer,
                        actualWheelRpm,
                        vehicleSteerModeOrdinal
                );
            }
    );

    /**
     * Runs for both server-built and decoded packets, so every instance holds non-null arrays.
     * Non-null arrays are kept as the same objects, not copied.
     */
    public FccTelemetryPacket {
        bindingRows = bindingRows == null ? new int[0] : bindingRows;
        commandedRpm = commandedRpm == null ? new int[0] : commandedRpm;
        actualRpm = actualRpm == null ? new int[0] : actualRpm;
        thrustSigned = thrustSigned == null ? new float[0] : thrustSigned;
        thrustVertical = thrustVertical == null ? new float[0] : thrustVertical;
        thrustHorizontal = thrustHorizontal == null ? new float[0] : thrustHorizontal;
        sailPower = sailPower == null ? new float[0] : sailPower;
        tiltAngleDeg = tiltAngleDeg == null ? new float[0] : tiltAngleDeg;
        // Wheel arrays are normalized to length six rather than just de-nulled. For example, a
        // decoded length-4 array gains two trailing zeros.
        vehicleWheelRpm = normalizeVehicleArray(vehicleWheelRpm);
        vehicleWheelSteer = normalizeVehicleArray(vehicleWheelSteer);
        actualWheelRpm = normalizeVehicleArray(actualWheelRpm);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FccTelemetryPacket packet, IPayloadContext context) {
        // On a dedicated server the packet is dropped, so the client hook lookup is only ever
        // attempted on a physical client.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // Defers the hook call to the receiving side's main thread instead of running it on the
        // network thread.
        context.enqueueWork(() -> invokeClient(packet));
    }

    // The client hook is looked up reflectively; a missing hook is silently ignored.
    private static void invokeClient(FccTelemetryPacket packet) {
        // The hook must be a public static applyTelemetry(FccTelemetryPacket) method, because it
        // is invoked with a null receiver.
        try {
            Class.forName("com.alsator.flight.client.FccClientState")
                    .getMethod("applyTelemetry", FccTelemetryPacket.class)
                    .invoke(null, packet);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException reflectiveException) {
            // Any other reflective failure, including an exception thrown inside applyTelemetry,
            // is rethrown wrapped instead of being swallowed.
            throw new IllegalStateException("FCC telemetry client hook failed", reflectiveException);
        }
    }

    private static void writeIntArray(RegistryFriendlyByteBuf buf, int[] values) {
        // A null array is encoded as length 0 with no elements, so it decodes as an empty array.
        int[] safe = values == null ? new int[0] : values;
        buf.writeVarInt(safe.length);
        for (int value : safe) {
            buf.writeVarInt(value);
        }
    }

    private static int[] readIntArray(RegistryFriendlyByteBuf buf) {
        // The length prefix alone decides the allocation size. A zero length yields an empty array
        // and consumes no further bytes.
        int length = buf.readVarInt();
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = buf.readVarInt();
        }
        return values;
    }

    /**
     * Same layout as writeIntArray, but elements are fixed four-byte floats, not VarInts.
     */
    private static void writeFloatArray(RegistryFriendlyByteBuf buf, float[] values) {
        float[] safe = values == null ? new float[0] : values;
        buf.writeVarInt(safe.length);
        for (float value : safe) {
            buf.writeFloat(value);
        }
    }

    /**
     * Mirrors writeFloatArray: a VarInt count, then that many four-byte floats.
     */
    private static float[] readFloatArray(RegistryFriendlyByteBuf buf) {
        int length = buf.readVarInt();
        float[] values = new float[length];
        for (int i = 0; i < length; i++) {
            values[i] = buf.readFloat();
        }
        return values;
    }

    // Pads or truncates to exactly six slots.
    private static int[] normalizeVehicleArray(int[] values) {
        // Unfilled slots stay zero. For example, [5,6,7,8,9,10,11] keeps 5 to 10 and drops 11, and
        // null yields six zeros.
        int[] normalized = new int[6];
        if (values == null) {
            return normalized;
        }
        System.arraycopy(values, 0, normalized, 0, Math.min(values.length, normalized.length));
        return normalized;
    }
}
