/*
 * Packs the state of one Announcement Terminal into an immutable capture. The server writes it
 * with encode and the receiver rebuilds it with decode. Catalog rows, subscriptions, log, status
 * numbers, speakers and the voice queue go out in one fixed order, and decode reads them back in
 * exactly that order, so a field added, removed or moved in one method must be matched in the
 * other. Enum values travel as ordinals and come back only through floorMod lookups, so an
 * out-of-range ordinal maps onto some constant instead of throwing. subFor, rowFor and unreadable
 * look things up by key in the decoded lists.
 */
package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.data.MetricType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything one Announcement Terminal shows (catalog, subscriptions, log, live speech state,
 * power and speakers) as one capture, sent and decoded as a single packet.
 */
public record PaSnapshot(
        BlockPos pos,
        PaSettings settings,
        List<Row> catalog,
        List<Sub> subs,
        List<String> log,
        int severityOrdinal,
        boolean speaking,
        int queued,
        int energy,
        int energyMax,
        int ratedDraw,
        boolean powered,
        int importable,
        int circuitSize,
        List<SpeakerRow> speakers,
        Voice voice) {

    /**
     * Wraps the stored ordinal into the current severity list with floorMod, so any int gives a
     * constant: with n levels, ordinal n maps to the first level and -1 to the last.
     */
    public AlarmSeverity severity() {
        AlarmSeverity[] levels = AlarmSeverity.values();
        return levels[Math.floorMod(severityOrdinal, levels.length)];
    }

    /** One loudspeaker in a brain's installation. */
    public record SpeakerRow(BlockPos pos, String kind, boolean powered, boolean
            spoke, int distance, int range) {}

    /**
     * The voice queue: what is on the air and what speech is stacked behind it.
     * {@link #NOTHING} is the empty state.
     */
    public record Voice(List<String> onAir, int onAirWord, List<Waiting> queue,
                        boolean held, boolean starved, int onDemand) {
        /**
         * The empty state: nothing on air, -1 as onAirWord for no current word, no waiting speech
         * and a zero onDemand count.
         */
        public static final Voice NOTHING = new Voice(List.of(), -1, List.of(), false, false, 0);
    }

    /** A queued utterance: severity is the rank, words are the speakable lines. */
    public record Waiting(int severityOrdinal, List<String> words, int waitedTicks) {
        /**
         * Uses the same floorMod wrap as the snapshot's severity, so a queued entry's rank never
         * throws on an unknown ordinal.
         */
        public AlarmSeverity severity() {
            AlarmSeverity[] levels = AlarmSeverity.values();
            return levels[Math.floorMod(severityOrdinal, levels.length)];
        }
    }

    /** One row of the catalog — the translation of one {@link PaCatalog.Row}. */
    public record Row(String key, String parentKey, int depth, int kind, String title,
                      String subtitle, String subjectClip, String measureClip, int metricType,
                      float value, int flags, float threshold, int idNumber, int distance) {

        /**
         * Maps the wire ordinal back to a metric type, wrapping out-of-range values instead of
         * throwing.
         */
        public MetricType type() {
            var types = MetricType.values();
            return types[Math.floorMod(metricType, types.length)];
        }

        /**
         * Uses the same wrap for the row kind; bindable compares this result against TOPIC.
         */
        public PaCatalog.RowKind rowKind() {
            var kinds = PaCatalog.RowKind.values();
            return kinds[Math.floorMod(kind, kinds.length)];
        }

        /**
         * Tests the flags mask; if the argument has several bits set, this is true when any one of
         * them is set.
         */
        public boolean has(int bit) {
            return (flags & bit) != 0;
        }

        public boolean bindable() {
            return rowKind() == PaCatalog.RowKind.TOPIC;
        }

        /**
         * Appends the id number only when it is positive. "Tank" with idNumber 3 reads "Tank 3",
         * while 0, which Row.of stores for a missing id, shows the bare title.
         */
        public String displayName() {
            return idNumber > 0 ? title + " " + idNumber : title;
        }

        /**
         * Flattens a catalog row for the wire: enums become ordinals and a null id becomes 0.
         */
        static Row of(PaCatalog.Row row) {
            return new Row(row.key(), row.parentKey(), row.depth(), row.kind().ordinal(),
                    row.title(), row.subtitle(), row.subjectClip(), row.measureClip(),
                    row.type().ordinal(), row.value(), row.flags(), row.threshold(),
                    row.id() == null ? 0 : row.id().number(), row.distance());
        }
    }

    /** One subscription, rendered: binding, threshold, and whether it is enabled. */
    public record Sub(String key, String discipline, String verbosity, String severity,
                      String comparator, float threshold, float deadband, boolean enabled,
                      boolean tripped, boolean following) {}

    /**
     * Writes every field in the order decode reads them. Each string goes out with a maximum
     * length that decode uses again. FriendlyByteBuf refuses to write a string longer than its
     * limit, so a title over 64 characters makes the whole encode fail.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // Settings go out as one NBT compound; decode loads it into a fresh PaSettings.
        buf.writeNbt(settings.save());
        buf.writeVarInt(catalog.size());
        for (Row r : catalog) {
            buf.writeUtf(r.key(), 80);
            buf.writeUtf(r.parentKey(), 80);
            buf.writeVarInt(r.depth());
            buf.writeVarInt(r.kind());
            buf.writeUtf(r.title(), 64);
            buf.writeUtf(r.subtitle(), 64);
            buf.writeUtf(r.subjectClip(), 32);
            buf.writeUtf(r.measureClip(), 32);
            buf.writeVarInt(r.metricType());
            buf.writeFloat(r.value());
            buf.writeVarInt(r.flags());
            buf.writeFloat(r.threshold());
            buf.writeVarInt(r.idNumber());
            buf.writeVarInt(r.distance());
        }
        buf.writeVarInt(subs.size());
        for (Sub s : subs) {
            buf.writeUtf(s.key(), 80);
            buf.writeUtf(s.discipline(), 16);
            buf.writeUtf(s.verbosity(), 16);
            buf.writeUtf(s.severity(), 16);
            buf.writeUtf(s.comparator(), 16);
            buf.writeFloat(s.threshold());
            buf.writeFloat(s.deadband());
            buf.writeBoolean(s.enabled());
            buf.writeBoolean(s.tripped());
            buf.writeBoolean(s.following());
        }
        buf.writeVarInt(log.size());
        for (String fact : log) buf.writeUtf(fact, 256);
        buf.writeVarInt(severityOrdinal);
        buf.writeBoolean(speaking);
        buf.writeVarInt(queued);
        buf.writeVarInt(energy);
        buf.writeVarInt(energyMax);
        buf.writeVarInt(ratedDraw);
        buf.writeBoolean(powered);
        buf.writeVarInt(importable);
        buf.writeVarInt(circuitSize);
        buf.writeVarInt(speakers.size());
        for (SpeakerRow s : speakers) {
            buf.writeBlockPos(s.pos());
            buf.writeUtf(s.kind(), 16);
            buf.writeBoolean(s.powered());
            buf.writeBoolean(s.spoke());
            buf.writeVarInt(s.distance());
            buf.writeVarInt(s.range());
        }
        writeWords(buf, voice.onAir());
        // Shifted up by one so the -1 that marks no current word, as in Voice.NOTHING, is written
        // as 0. Decode subtracts one again, so a 4 on the wire is read back as word 3.
        buf.writeVarInt(voice.onAirWord() + 1);
        buf.writeVarInt(voice.queue().size());
        for (Waiting w : voice.queue()) {
            buf.writeVarInt(w.severityOrdinal());
            writeWords(buf, w.words());
            buf.writeVarInt(w.waitedTicks());
        }
        buf.writeBoolean(voice.held());
        buf.writeBoolean(voice.starved());
        buf.writeVarInt(voice.onDemand());
    }

    /**
     * Writes a size-prefixed list of words, each limited to 48 characters; readWords is its
     * mirror.
     */
    private static void writeWords(FriendlyByteBuf buf, List<String> words) {
        buf.writeVarInt(words.size());
        for (String word : words) buf.writeUtf(word, 48);
    }

    /**
     * Reads every announced word so the buffer stays aligned for the fields that follow, but keeps
     * only the first 64. A count of 70 consumes 70 strings and returns a list of 64. The initial
     * capacity is capped the same way, so a large count does not preallocate a large list.
     */
    private static List<String> readWords(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<String> words = new ArrayList<>(Math.min(count, 64));
        for (int i = 0; i < count; i++) {
            String word = buf.readUtf(48);
            if (i < 64) words.add(word);
        }
        return words;
    }

    /**
     * Rebuilds the snapshot field by field in the order encode wrote them, with the same string
     * limits. List counts are capped at 768 catalog rows, 256 subscriptions, 64 log lines, 256
     * speakers and 32 queued utterances before they become loop bounds and list capacities.
     */
    public static PaSnapshot decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        PaSettings settings = new PaSettings();
        settings.load(buf.readNbt());
        int rows = Math.min(buf.readVarInt(), 768);
        List<Row> catalog = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            // Java evaluates constructor arguments left to right, so the reads inside this call
            // happen in the same order as the writes in encode.
            catalog.add(new Row(buf.readUtf(80), buf.readUtf(80),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(64),
                    buf.readUtf(64), buf.readUtf(32),
                    buf.readUtf(32), buf.readVarInt(), buf.readFloat(),
                    buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readVarInt()));
        }
        int subCount = Math.min(buf.readVarInt(), 256);
        List<Sub> subs = new ArrayList<>(subCount);
        for (int i = 0; i < subCount; i++) {
            subs.add(new Sub(buf.readUtf(80), buf.readUtf(16), buf.readUtf(16),
                    buf.readUtf(16), buf.readUtf(16), buf.readFloat(), buf.readFloat(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        }
        int logCount = Math.min(buf.readVarInt(), 64);
        List<String> log = new ArrayList<>(logCount);
        for (int i = 0; i < logCount; i++) log.add(buf.readUtf(256));
        int severityOrdinal = buf.readVarInt();
        boolean speaking = buf.readBoolean();
        int queued = buf.readVarInt();
        int energy = buf.readVarInt();
        int energyMax = buf.readVarInt();
        int ratedDraw = buf.readVarInt();
        boolean powered = buf.readBoolean();
        int importable = buf.readVarInt();
        int circuitSize = buf.readVarInt();
        int speakerCount = Math.min(buf.readVarInt(), 256);
        List<SpeakerRow> speakers = new ArrayList<>(speakerCount);
        for (int i = 0; i < speakerCount; i++) {
            speakers.add(new SpeakerRow(buf.readBlockPos(), buf.readUtf(16), buf.readBoolean(),
                    buf.readBoolean(), buf.readVarInt(), buf.readVarInt()));
        }
        List<String> onAir = readWords(buf);
        int onAirWord = buf.readVarInt() - 1;
        int waiting = Math.min(buf.readVarInt(), 32);
        List<Waiting> queue = new ArrayList<>(waiting);
        for (int i = 0; i < waiting; i++) {
            // Severity, words and waited ticks are read as arguments from left to right, which
            // matches the order encode writes each waiting entry.
            queue.add(new Waiting(buf.readVarInt(), readWords(buf), buf.readVarInt()));
        }
        // The three trailing reads fill held, starved and onDemand, the last three fields encode
        // writes.
        Voice voice = new Voice(onAir, onAirWord, queue, buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt());
        return new PaSnapshot(pos, settings, catalog, subs, log, severityOrdinal, speaking,
                queued, energy, energyMax, ratedDraw, powered, importable, circuitSize, speakers,
                voice);
    }

    /** The subscription answering {@code key}, or null if none does. */
    public Sub subFor(String key) {
        // Scans the list in order; when two subscriptions share a key, the first one wins.
        for (Sub s : subs) if (s.key().equals(key)) return s;
        return null;
    }

    /**
     * Finds the catalog row with this key, or returns null when none matches; the first match wins
     * on duplicates.
     */
    public Row rowFor(String key) {
        for (Row r : catalog) if (r.key().equals(key)) return r;
        return null;
    }

    /** Subscriptions bound to keys the catalog has no row for. */
    public int unreadable() {
        // Calls rowFor for every subscription, so the cost grows with subscriptions times catalog
        // rows; with no subscriptions the result is 0.
        int n = 0;
        for (Sub s : subs) if (rowFor(s.key()) == null) n++;
        return n;
    }
}
