/*
 * Turns events, readings and requests into new relay state and verdicts without touching the
 * level. onEvent and onReading advance a RelayState from point events and sustained readings.
 * signal then derives each tick's output from the config, that state and the contact, and the
 * caller must pass the returned seenTrigger back on the next call. The verdict methods check
 * configure, reset and retire requests in a fixed order, so the first rule that fails decides the
 * answer.
 */
package com.alsator.security.relay;

import com.alsator.security.SecurityEndpoint;
import com.alsator.security.SecurityEvent;
import com.alsator.security.Truth;

import java.util.function.Predicate;

/**
 * The pure decision core of a relay: incident state, configuration validation and
 * the output computation, with no level access so it is testable without a server.
 */
public final class RelayRules {
    private RelayRules() {
    }

    /** Output level when on. */
    public static final int ON = 15;
    /** Output level when off. */
    public static final int OFF = 0;

    // ---- incident state: trigger + edge baseline ---------------------------

    /**
     * Applies a point event. Only an event whose sequence is newer than the last
     * applied one counts, so repeated delivery does not repeat an incident. Pulse
     * starts its window from the event's acceptance time, hold becomes pending and
     * follow ignores point events. {@code active} is whether the event applies to
     * this relay at all.
     */
    public static RelayState onEvent(RelayConfig config, RelayState state,
                                     SecurityEvent event, boolean active) {
        RelayCondition condition = config.condition();
        if (condition == null || !condition.isPoint()) {
            return state;
        }
        // An event of another kind, or one that does not apply to this relay, leaves the sequence
        // unconsumed.
        if (!condition.eventKind().equals(event.kind()) || !active) {
            return state;
        }
        // A duplicate or older delivery, such as sequence 7 after 7 was applied, changes nothing.
        if (event.sequence() <= state.lastEventSequence()) {
            return state;
        }
        long until = state.pulseUntil();
        boolean pending = state.pending();
        switch (config.behavior()) {
            // Example: accepted at 500 with a 10-tick pulse, the window ends at 510, and signal
            // keeps the output on from 500 through 509.
            case PULSE -> until = event.acceptedAt() + config.pulseTicks();
            case HOLD -> pending = true;
            case FOLLOW -> {
                // Follow does not react to point events.
            }
        }
        // The sequence and trigger time advance even for FOLLOW, so such an event is still
        // consumed.
        return new RelayState(event.sequence(), until, pending, state.baseline(), event.acceptedAt());
    }

    /**
     * Applies a sustained condition's reading. The baseline always takes the new
     * reading; a rising edge is {@code TRUE} after a {@code FALSE} baseline. Pulse
     * starts its window on a rising edge, hold becomes pending on any {@code TRUE}
     * reading, and follow only records the time of a rising edge. The same state is
     * returned when nothing changed.
     */
    public static RelayState onReading(RelayConfig config, RelayState state,
                                       Truth truth, long now) {
        RelayCondition condition = config.condition();
        if (condition == null || condition.isPoint()) {
            return state;
        }
        // Only FALSE to TRUE is an edge; UNKNOWN to TRUE, as after loading or forgettingBaseline,
        // is not.
        boolean rising = truth == Truth.TRUE && state.baseline() == Truth.FALSE;
        long until = state.pulseUntil();
        boolean pending = state.pending();
        long trigger = state.lastTriggerAt();
        switch (config.behavior()) {
            case PULSE -> {
                if (rising) {
                    until = now + config.pulseTicks();
                    trigger = now;
                }
            }
            case HOLD -> {
                // Any TRUE reading latches hold, not only an edge, so a condition that is already
                // true when the relay starts still holds; the trigger time is set only when the
                // latch first closes.
                if (truth == Truth.TRUE && !pending) {
                    pending = true;
                    trigger = now;
                }
            }
            case FOLLOW -> {
                if (rising) {
                    trigger = now;
                }
            }
        }
        // The baseline is compared too, so a change of reading alone still yields a new state;
        // otherwise the given instance is returned.
        if (until == state.pulseUntil()
                && pending == state.pending()
                && trigger == state.lastTriggerAt()
                && truth == state.baseline()) {
            return state;
        }
        return new RelayState(state.lastEventSequence(), until, pending, truth, trigger);
    }

    /**
     * Whether any saved field differs; the baseline is not saved and is not
     * compared.
     */
    public static boolean savedFieldsDiffer(RelayState before, RelayState after) {
        // Under this test, a state that differs from the previous one only in baseline does not
        // need saving.
        return before.lastEventSequence() != after.lastEventSequence()
                || before.pulseUntil() != after.pulseUntil()
                || before.pending() != after.pending()
                || before.lastTriggerAt() != after.lastTriggerAt();
    }

    // ---- behaviour computation ---------------------------------------------

    /** What the output should be this tick, plus the advanced trigger bookkeeping. */
    public record Output(int level, long seenTrigger) {
    }

    /**
     * The output level for this tick. It is {@link #OFF} while the relay is not
     * active, its condition is unknown or no contact is bound.
     *
     * @param active  whether the relay may drive its output at all
     * @param truth   this tick's reading, only used for sustained conditions
     */
    public static Output signal(RelayConfig config, RelayState state,
                                Truth truth, boolean active, RelayContact contact,
                                long now, long seenTrigger) {
        RelayCondition condition = config.condition();
        // An unbound contact forces OFF before behaviour is considered; a bound contact that is
        // UNKNOWN or LOST still lets PULSE and HOLD drive the output.
        if (!active || condition == null || !contact.bound()) {
            return new Output(OFF, seenTrigger);
        }
        // Only a linked contact passes the reading on; otherwise follow sees UNKNOWN.
        boolean linked = contact == RelayContact.LINKED;
        return switch (config.behavior()) {
            // With a contact that is not linked, follow reads UNKNOWN, which turns trouble on and
            // every other sustained condition off.
            case FOLLOW -> new Output(follow(condition, linked ? truth : Truth.UNKNOWN), seenTrigger);
            case PULSE -> pulse(state, now, seenTrigger);
            // Hold stays on until the pending flag is cleared, and this method never clears it.
            case HOLD -> new Output(state.pending() ? ON : OFF, seenTrigger);
        };
    }

    private static int follow(RelayCondition condition, Truth truth) {
        // A point event has no level to follow.
        if (condition.isPoint()) {
            return OFF;
        }
        // Trouble is on unless the reading is a clear FALSE.
        if (condition == RelayConditions.TROUBLE) {
            return truth == Truth.FALSE ? OFF : ON;
        }
        // Every other sustained condition is on only while it reads TRUE.
        return truth == Truth.TRUE ? ON : OFF;
    }

    private static Output pulse(RelayState state, long now, long seenTrigger) {
        // A window ending more than 200 ticks ahead is treated as closed: at now 100, an end of
        // 110 is on but an end of 400 is off.
        boolean active = state.pulseUntil() != RelayState.NEVER
                && now < state.pulseUntil()
                && state.pulseUntil() - now <= RelayConfig.MAX_PULSE;
        // A trigger from this or the previous tick that has not been output yet.
        long trigger = state.lastTriggerAt();
        // A trigger at now or now minus 1 that differs from seenTrigger gives at least one ON
        // tick, even when the window has already closed or was never opened.
        boolean unseen = trigger != RelayState.NEVER
                && trigger != seenTrigger
                && now >= trigger
                && now - trigger <= 1L;
        if (active || unseen) {
            // Returning the trigger as the new seenTrigger means the unseen case fires only once
            // when the caller passes it back.
            return new Output(ON, trigger == RelayState.NEVER ? seenTrigger : trigger);
        }
        return new Output(OFF, seenTrigger);
    }

    // ---- reconfiguration ----------------------------------------------------

    /** The outcome of a configuration request, checked in declaration order below. */
    public enum ConfigVerdict {
        /**
         * Only APPLIED reports applied() as true, so callers can test that flag instead of naming
         * the constant.
         */
        APPLIED(true),
        /** Same value resubmitted. */
        UNCHANGED(false),
        /** The caller may not configure this relay. */
        FORBIDDEN(false),
        /** The request was made against another revision. */
        STALE(false),
        /** Identifier outside the condition catalogue. */
        UNKNOWN_CONDITION(false),
        /** Behaviour not offered for the condition. */
        BEHAVIOR_NOT_OFFERED(false),
        PULSE_OUT_OF_RANGE(false),
        /** A mode condition without a known mode key. */
        MODE_REQUIRED(false),
        /** Scope not allowed for the condition or not offered. */
        SCOPE_NOT_OFFERED(false),
        /** The relay is holding an incident. */
        PENDING_INCIDENT(false);

        private final boolean applied;

        ConfigVerdict(boolean applied) {
            this.applied = applied;
        }

        public boolean applied() {
            return applied;
        }
    }

    /**
     * May this configuration be applied? Permission is checked before the
     * revision. The caller decides which scope endpoints and mode keys are offered.
     */
    public static ConfigVerdict mayConfigure(RelayConfig current, RelayState state,
                                             long expectedRevision, RelayConfig proposed, long currentRevision,
                                             boolean canMutate, Predicate<SecurityEndpoint> scopeOffered,
                                             Predicate<String> modeKnown) {
        // Permission and revision come before the content checks, so a forbidden or stale request
        // gets that verdict whatever the proposal contains.
        if (!canMutate) {
            return ConfigVerdict.FORBIDDEN;
        }
        if (currentRevision != expectedRevision) {
            return ConfigVerdict.STALE;
        }
        RelayCondition condition = proposed.condition();
        if (condition == null) {
            return ConfigVerdict.UNKNOWN_CONDITION;
        }
        if (!condition.offers(proposed.behavior())) {
            return ConfigVerdict.BEHAVIOR_NOT_OFFERED;
        }
        if (!RelayConfig.validPulse(proposed.pulseTicks())) {
            return ConfigVerdict.PULSE_OUT_OF_RANGE;
        }
        // Only conditions with needsMode check the mode; for the others any mode key, blank
        // included, passes.
        if (condition.needsMode() && !modeKnown.test(proposed.mode())) {
            return ConfigVerdict.MODE_REQUIRED;
        }
        // A null scope always passes; a non-null one must be allowed by the condition's device
        // kinds and offered by the caller.
        if (proposed.scope() != null
                && (!condition.narrowable() || !scopeOffered.test(proposed.scope()))) {
            return ConfigVerdict.SCOPE_NOT_OFFERED;
        }
        // Validation runs before this equality test, so an invalid resubmission reports the
        // failing rule rather than UNCHANGED; UNCHANGED comes before the pending check, so
        // resubmitting the same config while held is not refused.
        if (proposed.equals(current)) {
            return ConfigVerdict.UNCHANGED;
        }
        // Any change while an incident is held is refused until the hold is reset.
        if (state.pending()) {
            return ConfigVerdict.PENDING_INCIDENT;
        }
        return ConfigVerdict.APPLIED;
    }

    // ---- held reset ---------------------------------------------------------

    /** The outcome of a request to reset a held relay. */
    public enum ResetVerdict {
        RESET(true),
        FORBIDDEN(false),
        /** Only hold relays can be reset. */
        NOT_HOLD(false),
        NOTHING_HELD(false),
        /** No contact is bound. */
        NO_CONTACT(false),
        /** The relay's condition is unknown. */
        UNSUPPORTED(false),
        /** A sustained condition that gives no known reading. */
        UNREADABLE(false),
        /** The sustained condition still reads TRUE. */
        STILL_ACTIVE(false);

        private final boolean done;

        ResetVerdict(boolean done) {
            this.done = done;
        }

        public boolean done() {
            return done;
        }
    }

    /**
     * Checks permission, behaviour, the held flag, the contact and the condition, in that order.
     * Point conditions skip the reading checks and so reset whenever they are held, while
     * sustained ones need a known FALSE reading.
     */
    public static ResetVerdict mayReset(RelayConfig config, RelayState state,
            Truth truth, boolean contactBound, boolean canMutate) {
        if (!canMutate) {
            return ResetVerdict.FORBIDDEN;
        }
        if (config.behavior() != RelayBehavior.HOLD) {
            return ResetVerdict.NOT_HOLD;
        }
        if (!state.pending()) {
            return ResetVerdict.NOTHING_HELD;
        }
        if (!contactBound) {
            return ResetVerdict.NO_CONTACT;
        }
        RelayCondition condition = config.condition();
        if (condition == null) {
            return ResetVerdict.UNSUPPORTED;
        }
        if (!condition.isPoint()) {
            // Example: a held fire relay reading UNKNOWN is UNREADABLE and one reading TRUE is
            // STILL_ACTIVE; only FALSE allows the reset.
            if (!truth.isKnown()) {
                return ResetVerdict.UNREADABLE;
            }
            if (truth == Truth.TRUE) {
                return ResetVerdict.STILL_ACTIVE;
            }
        }
        return ResetVerdict.RESET;
    }

    /**
     * May the caller retire this relay? A held relay may only be retired by its
     * owner.
     */
    public enum RetireVerdict {
        RETIRED,
        /** The caller may not retire this relay. */
        FORBIDDEN,
        /** The relay is held and the caller is not the owner. */
        OWNER_ONLY_WHILE_HELD
    }

    public static RetireVerdict mayRetire(RelayState state,
            boolean canMutate, boolean owner) {
        if (!canMutate) {
            return RetireVerdict.FORBIDDEN;
        }
        // A relay that is not held may be retired by any caller with canMutate, owner or not.
        if (state.pending() && !owner) {
            return RetireVerdict.OWNER_ONLY_WHILE_HELD;
        }
        return RetireVerdict.RETIRED;
    }
}
