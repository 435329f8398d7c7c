package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A composed sequence of clips ready to be spoken, as one immutable value.
 *
 * <p>{@link #severity} is an {@link AlarmSeverity} rather than a clip state; the clip
 * vocabulary stays about describing plant state.
 *
 * @param clips    ordered, verified-against-{@link Lexicon} clip names
 * @param severity how urgent this is to listen to
 * @param dedupeKey identity used to suppress repeats (e.g. subject/id/measure/phase);
 *                  may be empty
 */
public record Utterance(List<String> clips, AlarmSeverity severity, String dedupeKey) {

    /** Placeholder used by things that couldn't speak. */
    public static final Utterance NOTHING = new Utterance(List.of(), AlarmSeverity.NORMAL, "");

    public static final StreamCodec<RegistryFriendlyByteBuf, Utterance> STREAM_CODEC =
            StreamCodec.of(Utterance::encode, Utterance::decode);

    /**
     * Approximate playback length per clip, in game ticks.
     */
    public static final int TICKS_PER_CLIP = 13;

    public Utterance {
        clips = List.copyOf(clips);
    }

    public boolean isEmpty() {
        return clips.isEmpty();
    }

    /** Estimated speaking time in ticks, including a small trailing gap. */
    public int estimatedTicks() {
        return clips.isEmpty() ? 0 : clips.size() * TICKS_PER_CLIP + 8;
    }

    /** Whether this utterance is urgent enough to interrupt {@code other}. */
    public boolean bargesIn(Utterance other) {
        return other == null || other.isEmpty()
                || severity.ordinal() > other.severity.ordinal();
    }

    private static void encode(RegistryFriendlyByteBuf buf, Utterance utterance) {
        buf.writeVarInt(utterance.clips.size());
        for (String clip : utterance.clips) {
            ByteBufCodecs.STRING_UTF8.encode(buf, clip);
        }
        buf.writeVarInt(utterance.severity.ordinal());
        ByteBufCodecs.STRING_UTF8.encode(buf, utterance.dedupeKey);
    }

    private static Utterance decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<String> clips = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            clips.add(ByteBufCodecs.STRING_UTF8.decode(buf));
        }
        AlarmSeverity[] severities = AlarmSeverity.values();
        // Out-of-range ordinals wrap instead of failing.
        AlarmSeverity severity = severities[Math.floorMod(buf.readVarInt(), severities.length)];
        return new Utterance(clips, severity, ByteBufCodecs.STRING_UTF8.decode(buf));
    }

    /**
     * Fluent composer. Unknown clips are rejected by {@link #say(String...)} against
     * {@link Lexicon#allClips()}.
     */
    public static final class Builder {
        private final List<String> clips = new ArrayList<>();
        private final List<String> dropped = new ArrayList<>();
        private AlarmSeverity severity = AlarmSeverity.NORMAL;
        private String dedupeKey = "";

        /** Append clips, skipping any that aren't registered. Returns this for chaining. */
        public Builder say(String... names) {
            for (String name : names) {
                if (name == null || name.isEmpty()) continue;
                if (Lexicon.allClips().contains(name)) {
                    clips.add(name);
                } else {
                    // Recorded, not thrown.
                    dropped.add(name);
                }
            }
            return this;
        }

        public Builder say(List<String> names) {
            return say(names.toArray(new String[0]));
        }

        /** Append a number plus an optional unit clip — {@code "ninety six"} {@code "percent"}. */
        public Builder quantity(double value, String unit) {
            say(Lexicon.quantity(value));
            return say(unit);
        }

        public Builder severity(AlarmSeverity severity) {
            this.severity = severity == null ? AlarmSeverity.NORMAL : severity;
            return this;
        }

        public Builder dedupe(String key) {
            this.dedupeKey = key == null ? "" : key;
            return this;
        }

        /** Clips that were rejected as unregistered. */
        public List<String> dropped() {
            return List.copyOf(dropped);
        }

        public Utterance build() {
            return new Utterance(clips, severity, dedupeKey);
        }
    }
}
