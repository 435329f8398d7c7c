/*
 * Carries a snapshot of flight readings from the server to the client and keeps the newest one for
 * drawing. The codec writes the text, float and boolean fields in a fixed order and reads them
 * back in that same order, so any added or moved field must change both lambdas together. On
 * arrival, handle stores the packet and the time it arrived on the client's main thread. current
 * hands the packet to readers only while it is less than a second old, so the readout disappears
 * once updates stop.
 */
package com.alsator.aviatorhelmet;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AerialHudPacket(
        String mode, String sub, float heading, float heldHeading,
        float track, float windFrom, float windSpeed,
        float targetBearing, String targetLabel,
        float altitude, float heldAltitude, float ceiling, float terrain,
        float climb, float ground, float order,
        float engine, float speed, float full, float lift,
        float pitch, float roll,
        String banner, boolean alert
) implements CustomPacketPayload {

    /**
     * This is the character cap for each text field. cut trims strings to it before writing so
     * writeUtf's length check is not tripped, and readUtf uses the same cap when reading.
     */
    public static final int MAX_TEXT = 512;

    public static final Type<AerialHudPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_helmet_hud"));

    public static final StreamCodec<FriendlyByteBuf, AerialHudPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The writes must follow the reader's constructor order: the mode and sub strings,
                // then heading through targetBearing, targetLabel, altitude through roll, and
                // finally banner and alert.
                buf.writeUtf(cut(p.mode()), MAX_TEXT);
                buf.writeUtf(cut(p.sub()), MAX_TEXT);
                buf.writeFloat(p.heading());
                buf.writeFloat(p.heldHeading());
                buf.writeFloat(p.track());
                buf.writeFloat(p.windFrom());
                buf.writeFloat(p.windSpeed());
                buf.writeFloat(p.targetBearing());
                buf.writeUtf(cut(p.targetLabel()), MAX_TEXT);
                buf.writeFloat(p.altitude());
                buf.writeFloat(p.heldAltitude());
                buf.writeFloat(p.ceiling());
                buf.writeFloat(p.terrain());
                buf.writeFloat(p.climb());
                buf.writeFloat(p.ground());
                buf.writeFloat(p.order());
                buf.writeFloat(p.engine());
                buf.writeFloat(p.speed());
                buf.writeFloat(p.full());
                buf.writeFloat(p.lift());
                buf.writeFloat(p.pitch());
                buf.writeFloat(p.roll());
                buf.writeUtf(cut(p.banner()), MAX_TEXT);
                buf.writeBoolean(p.alert());
            },
            buf -> new AerialHudPacket(
                    buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readUtf(MAX_TEXT),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(),
                    buf.readUtf(MAX_TEXT), buf.readBoolean()));

    /**
     * The compact constructor runs for both decoded packets and packets built on the server, so
     * readers of current() can use the strings without null checks.
     */
    public AerialHudPacket {
        // Text fields are never null.
        mode = mode == null ? "" : mode;
        sub = sub == null ? "" : sub;
        targetLabel = targetLabel == null ? "" : targetLabel;
        banner = banner == null ? "" : banner;
    }

    /**
     * Example: a 600-character banner is sent as its first 512 characters, and a null becomes an
     * empty string.
     */
    private static String cut(String s) {
        if (s == null) return "";
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AerialHudPacket packet, IPayloadContext context) {
        // The store runs on the main thread and overwrites the previous packet rather than
        // queueing, so only the newest packet is kept.
        context.enqueueWork(() -> {
            latest = packet;
            latestNanos = System.nanoTime();
        });
    }

    /**
     * This is one second in nanoseconds. A stored packet at least this old counts as stale.
     */
    public static final long STALE_NANOS = 1_000_000_000L;

    /**
     * Both fields are volatile so a read from any thread sees the latest write. latestNanos comes
     * from System.nanoTime, so only differences between readings carry meaning.
     */
    @Nullable private static volatile AerialHudPacket latest;
    private static volatile long latestNanos;

    @Nullable
    public static AerialHudPacket current() {
        AerialHudPacket p = latest;
        if (p == null) return null;
        // Example: a packet stored at 5.0 s and read at 5.9 s is 0.9e9 ns old and is still
        // returned. Read at 6.0 s, the difference equals STALE_NANOS and null comes back.
        if (System.nanoTime() - latestNanos >= STALE_NANOS) return null;
        return p;
    }
}
