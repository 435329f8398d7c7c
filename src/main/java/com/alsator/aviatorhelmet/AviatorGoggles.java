package com.alsator.aviatorhelmet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Immutable goggle state: whether the goggles are down, the game tick of the last flick, and a
 * tone index. Every change returns a new copy, so callers must keep the result. The disk codec
 * treats each field as optional with the DEFAULT values, so partial data still loads. The network
 * codec sends the same three fields as a bool and two var-ints.
 */
public record AviatorGoggles(boolean down, long strokeTick, int tone) {

    public static final AviatorGoggles DEFAULT = new AviatorGoggles(false, 0L, 0);

    /**
     * The saved key for strokeTick is "stroke", not the accessor name, so renaming it would stop
     * older saves from reading the tick.
     */
    public static final Codec<AviatorGoggles> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("down", false).forGetter(AviatorGoggles::down),
            Codec.LONG.optionalFieldOf("stroke", 0L).forGetter(AviatorGoggles::strokeTick),
            Codec.INT.optionalFieldOf("tone", 0).forGetter(AviatorGoggles::tone)
    ).apply(instance, AviatorGoggles::new));

    public static final StreamCodec<ByteBuf, AviatorGoggles> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, AviatorGoggles::down,
            ByteBufCodecs.VAR_LONG, AviatorGoggles::strokeTick,
            ByteBufCodecs.VAR_INT, AviatorGoggles::tone,
            AviatorGoggles::new);

    /** Flick the goggles into the other position, recording {@code tick} as the stroke tick. */
    public AviatorGoggles flicked(long tick) {
        return new AviatorGoggles(!down, tick, tone);
    }

    /** Step to the next HUD tone. */
    public AviatorGoggles nextTone() {
        // The stored int is whatever ordinal HudTone.next returns, so tone always stays a HudTone
        // index after a step.
        return new AviatorGoggles(down, strokeTick, HudTone.next(tone).ordinal());
    }

    /** Drop any in-progress stroke. */
    public AviatorGoggles settled() {
        return new AviatorGoggles(down, 0L, tone);
    }
}
