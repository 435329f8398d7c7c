/*
 * Schedules spoken announcements on a single voice, one utterance at a time. offer() filters
 * incoming utterances through the acknowledgement hold, the per-fact repeat guard, the duplicate
 * check and the queue cap. tick() then drops stale entries, picks the best remaining one and
 * starts it if the current speech may be cut and the caller's gate allows it. Entries age only
 * during ticks when the gate is open, because heldTicks is subtracted in ageOf. acknowledge()
 * wipes the queue and current speech and starts a hold on non-critical offers.
 */
package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a stream of {@link Utterance}s into a spoken, prioritised schedule.
 *
 * <p>Only one utterance speaks at a time. The most severe queued entry (oldest
 * first among equals) goes next, and may cut in on the current one if it
 * {@linkplain Utterance#bargesIn barges in}. Entries that wait too long are
 * dropped rather than spoken.
 *
 * <p>The clock and the {@linkplain Gate gate} are passed in by the caller.
 */
public final class Announcer {

    /** What has to hold before a word may be spoken, supplied by the caller. */
    public interface Gate {
        /** Is the output allowed to speak at this moment? */
        boolean open();

        /**
         * May this utterance be spoken now? A refusal leaves it queued and
         * marks the announcer as starved for this tick.
         */
        boolean affords(Utterance utterance);

        /**
         * Used by the one-argument tick, so that path never marks the announcer held or starved.
         */
        Gate OPEN = new Gate() {
            @Override
            public boolean open() {
                return true;
            }

            @Override
            public boolean affords(Utterance u) {
                return true;
            }
        };
    }

    /** How long one fact must stay silent before it may speak again (critical excepted). */
    public static final int REPEAT_GUARD_TICKS = 20 * 12;
    /** Queued entries that have waited longer than this are dropped. */
    public static final int MAX_WAIT_TICKS = 20 * 30;

    /** When full, a new entry is only accepted by displacing one of lower severity. */
    private static final int MAX_QUEUE = 12;
    /**
     * For this many ticks (480) after acknowledge, offer refuses non-critical utterances; critical
     * ones skip the check entirely.
     */
    private static final long ACK_HOLD_NON_CRITICAL = 20 * 24;

    /** One queue entry: the fact, when it was queued, and the held-tick count at that moment. */
    private record Queued(Utterance utterance, long queuedAt, long heldAt) {}

    /**
     * Kept in arrival order and never longer than MAX_QUEUE, since offer only adds after a size
     * check or a successful dropWeakest.
     */
    private final Deque<Queued> queue = new ArrayDeque<>();
    /** Last time each dedupe key was spoken, for the repeat guard. */
    private final Map<String, Long> lastSpokenAt = new LinkedHashMap<>();

    /**
     * The NOTHING sentinel stands in for silence, so speaking is never null and isEmpty can be
     * called on it directly.
     */
    private Utterance speaking = Utterance.NOTHING;
    private long speakingStartedAt;
    /**
     * Exclusive end: the voice counts as busy while now < speakingUntil.
     */
    private long speakingUntil;
    private boolean acknowledged;
    private long acknowledgedAt;

    /**
     * Ticks the output has spent unable to speak ({@link Gate#open} false).
     * Queued entries do not age during these ticks.
     */
    private long heldTicks;
    /**
     * Set only by a closed-gate tick with something queued; any open-gate tick and acknowledge
     * clear it.
     */
    private boolean held;
    /** True when, on the last tick, the gate was open but refused the best utterance. */
    private boolean starved;

    /** Queue a fact. Returns whether it was accepted. */
    public boolean offer(Utterance utterance, long now) {
        // Rejected before any state is read, so null or empty input never changes the queue or the
        // flags.
        if (utterance == null || utterance.isEmpty()) return false;

        // Acknowledged: nothing non-critical speaks for a while.
        if (acknowledged && utterance.severity() != AlarmSeverity.CRITICAL) {
            // The flag stays set, and isAcknowledged stays true, until the first non-critical
            // offer after the hold; e.g. acknowledged at 1000, an offer at 1479 is refused, one at
            // 1480 clears the flag and goes on to the other checks.
            if (now - acknowledgedAt < ACK_HOLD_NON_CRITICAL) return false;
            acknowledged = false;
        }

        // Repeat guard: a non-critical fact stays silent for a while after it was spoken.
        Long last = lastSpokenAt.get(utterance.dedupeKey());
        // Example: a fact spoken at 500 is refused at 739 (239 < 240) and allowed at 740; a
        // critical one passes at any time.
        if (last != null && now - last < REPEAT_GUARD_TICKS
                && utterance.severity() != AlarmSeverity.CRITICAL) {
            return false;
        }

        // Already queued under the same fact: keep the original.
        for (Queued q : queue) {
            // Applies to critical utterances too, and the queued copy keeps its original queuedAt.
            if (q.utterance().dedupeKey().equals(utterance.dedupeKey())) return false;
        }

        if (queue.size() >= MAX_QUEUE) {
            // Full: only accept by displacing something of lower severity.
            if (!dropWeakest(utterance.severity())) return false;
        }

        // The current heldTicks is stored so ageOf can subtract only the held ticks that pass
        // while this entry waits.
        queue.addLast(new Queued(utterance, now, heldTicks));
        return true;
    }

    /** Ticks an entry has waited, excluding time the output could not speak. */
    private long ageOf(Queued q, long now) {
        // Example: queued at 100 with heldTicks 5; at 400 with heldTicks 55 the age is 300 - 50 =
        // 250.
        return (now - q.queuedAt()) - (heldTicks - q.heldAt());
    }

    /** Advance the single voice. Returns the utterance started this tick, if any. */
    public Utterance tick(long now) {
        return tick(now, Gate.OPEN);
    }

    /**
     * Advance the single voice, respecting the caller's gate.
     *
     * <p>A closed gate only counts the tick as held and clears the current
     * utterance once its time has run out; nothing is started or dropped.
     */
    public Utterance tick(long now, Gate gate) {
        starved = false;
        if (!gate.open()) {
            held = !queue.isEmpty();
            // Counts one per closed call, independent of how far now moved.
            heldTicks++;
            if (now >= speakingUntil) speaking = Utterance.NOTHING;
            return null;
        }
        held = false;

        // Drop what has gone stale before deciding anything.
        queue.removeIf(q -> ageOf(q, now) > MAX_WAIT_TICKS);

        if (queue.isEmpty()) {
            if (now >= speakingUntil) speaking = Utterance.NOTHING;
            return null;
        }

        Queued best = pickBest();
        // An empty current utterance is never busy, even before speakingUntil.
        boolean busy = now < speakingUntil && !speaking.isEmpty();

        // Whether the best entry may interrupt is decided by Utterance.bargesIn against the
        // current utterance.
        if (busy && !best.utterance().bargesIn(speaking)) {
            // Still speaking and the best entry may not cut in: it stays queued.
            return null;
        }

        // Spoken whole or not at all: a refused utterance stays queued.
        if (!gate.affords(best.utterance())) {
            starved = true;
            return null;
        }

        // Cut whatever was speaking.
        queue.remove(best);
        speaking = best.utterance();
        speakingStartedAt = now;
        speakingUntil = now + best.utterance().estimatedTicks();
        // The repeat guard counts from the start of speech, not its end.
        lastSpokenAt.put(best.utterance().dedupeKey(), now);
        pruneGuards(now);
        return speaking;
    }

    private Queued pickBest() {
        // A higher ordinal is treated as more severe; the strict < on queuedAt keeps the earlier
        // entry when severity and time tie.
        Queued best = null;
        for (Queued q : queue) {
            if (best == null
                    || q.utterance().severity().ordinal() > best.utterance().severity().ordinal()
                    || (q.utterance().severity() == best.utterance().severity()
                        && q.queuedAt() < best.queuedAt())) {
                best = q;
            }
        }
        return best;
    }

    /** Drop the weakest queued entry if it is strictly below the incoming severity. */
    private boolean dropWeakest(AlarmSeverity incoming) {
        // Strict < keeps the first lowest found, and ArrayDeque iterates head to tail, so the
        // oldest of the weakest goes.
        Queued weakest = null;
        for (Queued q : queue) {
            if (weakest == null
                    || q.utterance().severity().ordinal() < weakest.utterance().severity().ordinal()) {
                weakest = q;
            }
        }
        // Example: weakest queued ordinal 1 with incoming ordinal 1 is refused; incoming ordinal 2
        // drops it.
        if (weakest == null || weakest.utterance().severity().ordinal() >= incoming.ordinal()) return false;
        queue.remove(weakest);
        return true;
    }

    private void pruneGuards(long now) {
        // Keys unspoken for more than 960 ticks (REPEAT_GUARD_TICKS * 4 as a long) are removed;
        // the guard only needs 240, so pruning never lets a fact repeat early.
        lastSpokenAt.entrySet().removeIf(e -> now - e.getValue() > REPEAT_GUARD_TICKS * 4L);
    }

    /** Acknowledge a fault: non-critical speech pauses, critical still speaks. */
    public void acknowledge(long now) {
        this.acknowledged = true;
        this.acknowledgedAt = now;
        // Critical entries already queued are cleared too; only new offers escape the hold.
        this.queue.clear();
        this.speaking = Utterance.NOTHING;
        // Setting speakingUntil to now makes isSpeaking false at once and the next tick not busy.
        // lastSpokenAt is kept, so the repeat guard still holds.
        this.speakingUntil = now;
        this.held = false;
        this.starved = false;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isSpeaking(long now) {
        return !speaking.isEmpty() && now < speakingUntil;
    }

    public Utterance speaking() {
        return speaking;
    }

    /** Index of the word currently being spoken (for subtitles), or -1. */
    public int speakingWordIndex(long now) {
        if (!isSpeaking(now)) return -1;
        long elapsed = Math.max(0, now - speakingStartedAt);
        // Approximate: one word every 13 ticks, capped at the last word.
        int count = speaking.clips().size();
        // Example: 30 ticks elapsed gives index 2; with only two clips it is capped at 1.
        return (int) Math.min(count - 1, elapsed / 13);
    }

    public int queued() {
        return queue.size();
    }

    /** True when the queue is non-empty but the output is being held back. */
    public boolean isHeld() {
        return held;
    }

    /** True when the last tick's best utterance was refused by {@link Gate#affords}. */
    public boolean isStarved() {
        return starved;
    }

    /** The queue for display: what is waiting and for how long, most severe and longest-waiting first. */
    public List<Waiting> peekQueue(long now) {
        List<Waiting> out = new ArrayList<>();
        for (Queued q : queue) {
            // ageOf is clamped at 0 before the int cast, so a now earlier than queuedAt shows as
            // zero.
            out.add(new Waiting(q.utterance(), (int) Math.max(0, ageOf(q, now))));
        }
        // Same ordering as pickBest: the most severe first, then the largest waited time, which is
        // usually the oldest entry.
        out.sort((a, b) -> {
            int sev = Integer.compare(b.utterance().severity().ordinal(), a.utterance().severity().ordinal());
            return sev != 0 ? sev : Integer.compare(b.waitedTicks(), a.waitedTicks());
        });
        return out;
    }

    public record Waiting(Utterance utterance, int waitedTicks) {}
}
