package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.data.MetricType;

import java.util.List;

/**
 * Pure functions for turning plant readings into spoken sentences.
 *
 * <p>Responsibility: <em>wording only</em>. No playback, no filtering, no metric
 * discovery.
 */
public final class Verbalizer {

    private Verbalizer() {
    }

    /** Direction of change, spoken only in {@link PaSubscription.Verbosity#FULL}. */
    public enum Trend {
        RISING, FALLING, STEADY;

        public String clip() {
            return switch (this) {
                case RISING -> "rising";
                case FALLING -> "falling";
                case STEADY -> "steady";
            };
        }
    }

    /**
     * Event lifecycle, deciding <em>how</em> a reading is spoken.
     */
    public enum Phase {
        /** The condition just became true ("alert: X is low"). */
        RAISED,
        /** The condition cleared ("X nominal"). */
        CLEARED,
        /** Service resumed after an outage ("X restored"). */
        RESTORED,
        /** Routine state, outside an alarm. */
        ROUTINE
    }

    // ---- urgency ---------------------------------------------------------------------------

    /**
     * The urgency word a speaker leads with at this severity, or empty at {@link
     * AlarmSeverity#NORMAL} or when no severity is given.
     */
    public static String urgency(AlarmSeverity severity) {
        if (severity == null) return "";
        return switch (severity) {
            case CRITICAL -> "alert";
            case WARNING -> "warning";
            case NOTICE -> "caution";
            case NORMAL -> "";
        };
    }

    // ---- readings --------------------------------------------------------------------------

    /**
     * Build a speakable {@link Utterance} for one raw reading in the given lifecycle phase.
     *
     * <p>{@link Phase#CLEARED} and {@link Phase#RESTORED} are always spoken at NORMAL
     * severity regardless of {@code severity}.
     *
     * @param reading  what was read
     * @param verbosity how much to say
     * @param severity the condition's severity
     * @param phase    the lifecycle phase, deciding the wording
     */
    public static Utterance say(Reading reading, PaSubscription.Verbosity verbosity,
                                AlarmSeverity severity, Phase phase) {
        final boolean clearing = phase == Phase.CLEARED || phase == Phase.RESTORED;
        Utterance.Builder b = new Utterance.Builder()
                .severity(clearing ? AlarmSeverity.NORMAL : severity)
                // Phase is part of identity so RAISED and CLEARED for the same reading are
                // two distinct announcements.
                .dedupe(reading.subjectClip() + "/" + reading.id().number()
                        + "/" + reading.measureClip() + "/" + phase.name());

        // Urgency word leads the sentence.
        if (phase == Phase.CLEARED) {
            b.say("all_clear");
        } else if (phase != Phase.RESTORED) {
            b.say(urgency(severity));
        }

        if (phase == Phase.RESTORED) {
            // "<subject> <measure> restored" — no value.
            subjectAndId(b, reading);
            b.say(reading.measureClip());
            return b.say("restored").build();
        }

        if (!reading.available()) {
            // "<subject> offline" — no made-up value when the probe didn't read.
            subjectAndId(b, reading);
            return b.say("offline").build();
        }

        // Subject + measure name. CLEARED always has it, regardless of verbosity;
        // TERSE drops it otherwise.
        if (verbosity != PaSubscription.Verbosity.TERSE || phase == Phase.CLEARED) {
            subjectAndId(b, reading);
            b.say(reading.measureClip());
        }

        // The value, in pronounced units.
        double spoken = PaVocabulary.convertForSpeech(reading.type(), reading.value());
        b.quantity(spoken, PaVocabulary.unit(reading.type()));

        if (phase == Phase.CLEARED) {
            return b.say("nominal").build();
        }

        if (verbosity == PaSubscription.Verbosity.FULL) {
            if (reading.trend() != Trend.STEADY) b.say(reading.trend().clip());
            String state = stateWord(reading);
            if (!state.isEmpty()) b.say(state);
        }
        return b.build();
    }

    /** Convenience for a one-off phrase with no alarm lifecycle (e.g. a status bulletin item). */
    public static Utterance say(Reading reading, PaSubscription.Verbosity verbosity,
                                AlarmSeverity severity) {
        return say(reading, verbosity, severity, Phase.ROUTINE);
    }

    /** Speak {@code "<label> [unit <number>]"}, omitting the unit part when there is no id. */
    private static void subjectAndId(Utterance.Builder b, Reading reading) {
        b.say(reading.subjectClip());
        if (reading.id().isPresent()) {
            b.say("unit");
            b.say(Lexicon.number(reading.id().number()));
        }
    }

    /** Words describing where a percentage sits, spoken only in FULL verbosity. */
    private static String stateWord(Reading reading) {
        MetricType type = reading.type();
        boolean percent = type == MetricType.FILL_LEVEL
                || type == MetricType.STRESS_PERCENT
                || type == MetricType.EFFICIENCY_SCORE;
        if (!percent) return "";
        double v = reading.value();
        if (v <= 2) return "empty";
        if (v >= 99) return "full";
        if (v >= 90) return "high";
        if (v <= 10) return "low";
        return "";
    }

    // ---- periodic bulletins ----------------------------------------------------------------

    /**
     * Build a "routine report" from a batch of watched readings.
     *
     * <p>{@code "report. <item>. <item>. and 2 others outstanding. end of report"}
     *
     * @param readings current readings of every item on watch
     * @param verbosity how much detail each item gets
     * @param maxItems at most this many items (at least one) are read aloud individually;
     *                 the rest are counted
     */
    public static Utterance bulletin(List<Reading> readings, PaSubscription.Verbosity verbosity,
                                     int maxItems) {
        Utterance.Builder b = new Utterance.Builder().dedupe("bulletin");
        b.say("report");

        if (readings.isEmpty()) {
            return b.say("no_faults").build();
        }

        // Individual callouts only for the first few items.
        AlarmSeverity worst = AlarmSeverity.NORMAL;
        int spoken = Math.min(Math.max(1, maxItems), readings.size());
        for (int i = 0; i < spoken; i++) {
            // NORMAL severity: a bulletin states conditions, it must not itself talk over alarms.
            b.say(say(readings.get(i), verbosity, AlarmSeverity.NORMAL).clips());
        }
        for (Reading r : readings) worst = AlarmSeverity.worst(worst,
                r.available() ? AlarmSeverity.NORMAL : AlarmSeverity.NOTICE);

        int remaining = readings.size() - spoken;
        if (remaining > 0) {
            b.say("and").say(Lexicon.number(remaining)).say("others", "outstanding");
        }
        return b.severity(worst).say("end_of_report").build();
    }

    // ---- reading --------------------------------------------------------------------------

    /**
     * A source-agnostic, speakable snapshot.
     *
     * @param subjectClip spoken label for the subject
     * @param id          the subject's id, when it has one
     * @param measureClip spoken name of what's being read
     * @param value       raw value in canonical units
     * @param type        the metric, for unit conversion and state words
     * @param trend       direction of change
     * @param available   false when the probe didn't read
     */
    public record Reading(String subjectClip, DeviceId id, String measureClip, double value,
                          MetricType type, Trend trend, boolean available) {
    }
}
