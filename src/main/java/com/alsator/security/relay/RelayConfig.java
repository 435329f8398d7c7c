/*
 * Holds one relay's condition id, behaviour, pulse length, mode key and optional scope as an
 * immutable record. The with methods return altered copies without validating them; checking is
 * left to RelayRules.mayConfigure and, for loaded data, to RelayCodec's pulse clamp.
 */
package com.alsator.security.relay;

import com.alsator.security.SecurityEndpoint;

import org.jetbrains.annotations.Nullable;

/**
 * The owner-changeable settings of one relay. Snapshots are immutable.
 *
 * @param mode       the mode key a mode condition compares against; may be blank
 * @param scope      a single device to watch, or {@code null} for all devices
 */
public record RelayConfig(
        String conditionId,
        RelayBehavior behavior,
        int pulseTicks,
        String mode,
        @Nullable SecurityEndpoint scope) {
    /** Shortest pulse length in ticks. */
    public static final int MIN_PULSE = 1;
    /** Longest pulse length in ticks. */
    public static final int MAX_PULSE = 200;
    /** Default pulse length in ticks. */
    public static final int DEFAULT_PULSE = 10;

    /** What a fresh placement starts from. */
    public static final RelayConfig DEFAULT =
            new RelayConfig(RelayConditions.LOCKDOWN.id(), RelayBehavior.FOLLOW,
                    DEFAULT_PULSE, "away", null);

    /**
     * Behaviour and pulse are not normalised here, so a record can hold an out-of-range pulse
     * until mayConfigure checks it.
     */
    public RelayConfig {
        // Null text fields become empty strings.
        conditionId = conditionId == null ? "" : conditionId;
        mode = mode == null ? "" : mode;
    }

    /** The catalogue entry behind {@link #conditionId}, {@code null} for unknown ids. */
    @Nullable
    public RelayCondition condition() {
        // Looked up on every call rather than stored, so an unknown id stays in the record and
        // only shows up as null here.
        return RelayConditions.byId(conditionId);
    }

    /** Whether a pulse length is inside the allowed range. */
    public static boolean validPulse(int ticks) {
        // Inclusive at both ends: 1 and 200 pass, 0 and 201 fail.
        return ticks >= MIN_PULSE && ticks <= MAX_PULSE;
    }

    public RelayConfig withCondition(String conditionId) {
        return new RelayConfig(conditionId, behavior, pulseTicks, mode, scope);
    }

    public RelayConfig withBehavior(RelayBehavior behavior) {
        return new RelayConfig(conditionId, behavior, pulseTicks, mode, scope);
    }

    public RelayConfig withPulse(int pulseTicks) {
        return new RelayConfig(conditionId, behavior, pulseTicks, mode, scope);
    }

    public RelayConfig withMode(String mode) {
        return new RelayConfig(conditionId, behavior, pulseTicks, mode, scope);
    }

    public RelayConfig withScope(@Nullable SecurityEndpoint scope) {
        return new RelayConfig(conditionId, behavior, pulseTicks, mode, scope);
    }

    /**
     * Declared explicitly so the accessor carries the Nullable annotation.
     */
    @Nullable
    public SecurityEndpoint scope() {
        return scope;
    }
}
