/*
 * Holds a helmet's visor state as an immutable value with two codecs: a Mojang Codec for saved
 * data and a StreamCodec for network sync. Every change builds a new instance through one of the
 * wither methods, so a caller must write the result back onto the stack for the change to stick.
 */
package com.alsator.driverhelmet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The helmet's per-stack state, stored on the stack as one data component.
 *
 * @param open        whether the visor is up
 * @param strokeTick  game time of the last visor flick
 * @param nightVision whether night vision is switched on
 * @param theme       ordinal of the {@link HudTheme}
 * @param odometer    lifetime distance
 */
public record HelmetVisor(boolean open, long strokeTick, boolean nightVision, int theme, double odometer) {

    /**
     * The value a stack without the component is expected to behave as; it matches every default
     * in CODEC.
     */
    public static final HelmetVisor DEFAULT = new HelmetVisor(false, 0L, false, 0, 0.0D);

    /**
     * Each field is optional with the same default as DEFAULT, so older saved data that lacks a
     * key loads with that default instead of failing.
     */
    public static final Codec<HelmetVisor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("open", false).forGetter(HelmetVisor::open),
            Codec.LONG.optionalFieldOf("stroke", 0L).forGetter(HelmetVisor::strokeTick),
            Codec.BOOL.optionalFieldOf("night_vision", false).forGetter(HelmetVisor::nightVision),
            Codec.INT.optionalFieldOf("theme", 0).forGetter(HelmetVisor::theme),
            Codec.DOUBLE.optionalFieldOf("odometer", 0.0D).forGetter(HelmetVisor::odometer)
    ).apply(instance, HelmetVisor::new));

    /**
     * The field order here sets the wire order; stroke is a VarLong and theme a VarInt.
     */
    public static final StreamCodec<ByteBuf, HelmetVisor> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, HelmetVisor::open,
            ByteBufCodecs.VAR_LONG, HelmetVisor::strokeTick,
            ByteBufCodecs.BOOL, HelmetVisor::nightVision,
            ByteBufCodecs.VAR_INT, HelmetVisor::theme,
            ByteBufCodecs.DOUBLE, HelmetVisor::odometer,
            HelmetVisor::new);

    /** Toggles the visor and records when it happened. */
    public HelmetVisor flicked(long gameTime) {
        // Flips open and overwrites strokeTick together, so strokeTick always marks the latest
        // change in either direction.
        return new HelmetVisor(!this.open, gameTime, this.nightVision, this.theme, this.odometer);
    }

    public HelmetVisor withNightVision(boolean on) {
        return new HelmetVisor(this.open, this.strokeTick, on, this.theme, this.odometer);
    }

    public HelmetVisor nextTheme() {
        // An out-of-range theme first falls back to TELEMETRY inside HudTheme.next, so a stored 9
        // becomes DARK's ordinal.
        return new HelmetVisor(this.open, this.strokeTick, this.nightVision, HudTheme.next(this.theme).ordinal(), this.odometer);
    }

    public HelmetVisor withOdometer(double odometer) {
        // Replaces the odometer outright; any accumulation is the caller's job.
        return new HelmetVisor(this.open, this.strokeTick, this.nightVision, this.theme, odometer);
    }
}
