/*
 * Stores, for the receiving side, the last glow frame heard for each entity and turns a frame into
 * LED bar output. handle stamps each sync with the time it arrived and keys it by entity id in a
 * concurrent map. of() hands back a frame only while it is younger than 1.5 s, and frame() maps
 * its state bits and throttle onto LedBar's welcome sweep or live bar.
 */
package com.alsator.driverhelmet;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One helmeted player's glow, relayed to everyone tracking them.
 */
public record HelmetGlowSync(int entity, int throttle, int state) implements CustomPacketPayload {

    /** Frames older than this are ignored. */
    private static final long STALE_NANOS = 1_500_000_000L;

    /**
     * Payload id for the relayed glow; it must match the id registered on the server that sends
     * it.
     */
    public static final Type<HelmetGlowSync> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_glow_sync"));

    /**
     * Three VarInts in order: entity id, throttle, state.
     */
    public static final StreamCodec<ByteBuf, HelmetGlowSync> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HelmetGlowSync::entity,
            ByteBufCodecs.VAR_INT, HelmetGlowSync::throttle,
            ByteBufCodecs.VAR_INT, HelmetGlowSync::state,
            HelmetGlowSync::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /* ---- Client: the last frame heard per entity ---- */

    private record Heard(HelmetGlowSync glow, long nanos) {}

    /**
     * Keyed by entity id; it holds the latest frame per entity, and a newer frame replaces the
     * older one.
     */
    private static final Map<Integer, Heard> BY_ENTITY = new ConcurrentHashMap<>();

    /**
     * The map is written on the enqueued main-thread task, but of() may read it from any thread,
     * which is why the map is concurrent.
     */
    public static void handle(HelmetGlowSync sync, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Past 256 entries the whole map is dropped, so entities still sending simply reappear
            // on their next frame.
            if (BY_ENTITY.size() > 256) {
                // Crude bound on the map; stale entries are ignored on read anyway.
                BY_ENTITY.clear();
            }
            // Stamped with the arrival time rather than any send time, so staleness is measured
            // locally.
            BY_ENTITY.put(sync.entity(), new Heard(sync, System.nanoTime()));
        });
    }

    /** The entity's last frame, or null once it has gone stale. */
    @Nullable
    public static HelmetGlowSync of(int entity) {
        // A missing entry and one 1.5 s old or more both give null. For example, an entry 1.6 s
        // old returns null even though it is still in the map.
        Heard heard = BY_ENTITY.get(entity);
        if (heard == null || System.nanoTime() - heard.nanos() >= STALE_NANOS) {
            return null;
        }
        return heard.glow();
    }

    /* ---- Render side ---- */

    /** What this frame puts on the bar at render time {@code now}. */
    public LedBar.Frame frame(double now) {
        // The welcome bit takes priority over warnings and throttle.
        if ((state & HelmetGlowPacket.WELCOME) != 0) {
            return LedBar.sweep(now);
        }
        // A warning value of 3 (both bits) matches neither test below and so maps to NONE.
        int warning = state & HelmetGlowPacket.WARNING_MASK;
        LedBar.Warning w = warning == HelmetGlowPacket.SPIN ? LedBar.Warning.SPIN
                : warning == HelmetGlowPacket.LOCK ? LedBar.Warning.LOCK : LedBar.Warning.NONE;
        // The wire throttle is in hundredths. For example, -50 becomes -0.5, which lights the
        // right-hand half of the bar.
        return LedBar.live(throttle / 100.0, w, now);
    }
}
