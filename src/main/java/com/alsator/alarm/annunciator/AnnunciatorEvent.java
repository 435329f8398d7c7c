/*
 * Records panel edges for the event journal and converts them to and from NBT. kindFor maps a
 * before/after AnnunciatorState pair to the Kind of edge it produced. The compact constructor
 * normalises every field as the record is built, and save and load round-trip the record through
 * short tag keys. Because load goes through the constructor, a partial or damaged tag still yields
 * a usable event.
 */
package com.alsator.alarm.annunciator;

import net.minecraft.nbt.CompoundTag;

/**
 * One entry in an annunciator's event journal: something the panel did, with how bad it was and
 * at what reading. The panel keeps the last {@value #MAX_EVENTS} of these.
 *
 * <p>{@link #kindFor} turns two panel states into the event, if any, that crossing the edge
 * produced. All Minecraft glue sits in {@link #save()}/{@link #load}.
 */
public record AnnunciatorEvent(
    String label,
    Kind kind,
    AlarmSeverity severity,
    String reading,
    long tick
) {

    /** The most recent events a panel keeps; older ones are dropped as new ones arrive. */
    public static final int MAX_EVENTS = 12;

    /** The longest label persisted. */
    private static final int MAX_LABEL = 24;

    /** What the panel did at this edge. */
    public enum Kind {
        /** The panel went into Alarm. */
        TRIP("trip"),
        /** An operator acknowledged an alarm. */
        ACK("ack"),
        /** A latched alarm cleared unacknowledged and went to Ring-back. */
        RINGBACK("ringback"),
        /** An outstanding condition returned to Normal. */
        CLEAR("clear"),
        /** Acquisition was lost. */
        LOST("lost"),
        /** Acquisition came back after a loss. */
        RESTORED("restored");

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /** Whether this records an acquisition fault rather than a trip lifecycle step. */
        public boolean isAcquisition() {
            return this == LOST || this == RESTORED;
        }

        public static Kind byName(String name) {
            for (Kind k : values()) {
                if (k.serializedName.equalsIgnoreCase(name) || k.name().equalsIgnoreCase(name)) {
                    return k;
                }
            }
            // Unknown or empty names fall back to TRIP.
            return TRIP;
        }
    }

    /** Canonicalises a built event: clips the label and defaults missing kind, severity and reading. */
    public AnnunciatorEvent {
        // Also runs during load, so a missing label tag, which reads as an empty string, becomes
        // "?".
        label = clip(label);
        kind = kind == null ? Kind.TRIP : kind;
        severity = severity == null ? AlarmSeverity.NORMAL : severity;
        reading = reading == null ? "" : reading;
    }

    private static String clip(String text) {
        if (text == null || text.isEmpty()) return "?";
        // Example: a 30-character label keeps its first 24 characters, and one of 24 or fewer is
        // kept whole.
        return text.length() <= MAX_LABEL ? text : text.substring(0, MAX_LABEL);
    }

    /**
     * The event an annunciator state change produced, or {@code null} when the state did not move.
     *
     * <p>Each event is the arrival edge of a state: entering Alarm becomes {@link Kind#TRIP},
     * entering Acknowledged becomes {@link Kind#ACK}, entering Ring-back becomes
     * {@link Kind#RINGBACK}, and an outstanding state returning to Normal becomes
     * {@link Kind#CLEAR}. Staying in place records nothing.
     */
    public static Kind kindFor(AnnunciatorState from, AnnunciatorState to) {
        // Any same-state pair, including NORMAL to NORMAL, yields null. This method never yields
        // LOST or RESTORED.
        if (from == to) return null;
        return switch (to) {
            // RINGBACK back to ALARM also counts as TRIP, since only the arrival state is looked
            // at.
            case ALARM -> Kind.TRIP;
            case ACKNOWLEDGED -> Kind.ACK;
            case RINGBACK -> Kind.RINGBACK;
            // Any from that reaches this branch differs from NORMAL, so it yields CLEAR, for
            // example ACKNOWLEDGED to NORMAL.
            case NORMAL -> from.isOutstanding() ? Kind.CLEAR : null;
        };
    }

    /** Serialises this event. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("L", label);
        // Kind and severity are stored by serialised name, not ordinal, so reordering either enum
        // leaves old saves readable.
        tag.putString("K", kind.getSerializedName());
        tag.putString("S", severity.getSerializedName());
        tag.putString("V", reading);
        tag.putLong("T", tick);
        return tag;
    }

    /** Rebuilds an event from its saved form. */
    public static AnnunciatorEvent load(CompoundTag tag) {
        // A missing severity tag reads as empty and loads as WARNING through AlarmSeverity.byName,
        // whereas a null severity passed to the constructor becomes NORMAL. A missing tick loads
        // as 0.
        return new AnnunciatorEvent(
            tag.getString("L"),
            Kind.byName(tag.getString("K")),
            AlarmSeverity.byName(tag.getString("S")),
            tag.getString("V"),
            tag.getLong("T"));
    }
}
