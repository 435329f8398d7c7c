/*
 * Lists each way a door can open, with its travel ticks and easing curve. It also relates modes
 * that need a paired door to what a lone door moves instead. single() is the one table of that
 * relation: pairOnly() and effective() are both derived from it. next() cycles through a
 * material's enabled set.
 */
package com.alsator.block;

import java.util.Locale;
import java.util.Set;

/**
 * The ways a powered door can open, each with its travel time in ticks and its easing curve.
 */
public enum DoorOpening {
    SWING(14, DoorEase.SWING),
    SLIDE(18, DoorEase.SERVO),
    WINGS(16, DoorEase.SERVO),
    FOLD_PARK(20, DoorEase.SERVO),
    FOLD_RETRACT(24, DoorEase.SERVO),
    CONCERTINA(20, DoorEase.SERVO),
    STACK_SLIDE(24, DoorEase.SERVO),
    PLUG_RETRACT(22, DoorEase.SERVO),
    ROLL_UP(26, DoorEase.DRUM);

    private static final DoorOpening[] ORDER = values();

    private final int ticks;
    private final DoorEase ease;

    DoorOpening(int ticks, DoorEase ease) {
        this.ticks = ticks;
        this.ease = ease;
    }

    public int ticks() {
        return ticks;
    }

    public DoorEase ease() {
        return ease;
    }

    /** True for modes that need a paired door. Derived from {@link #single()} rather than
     *  listed again, so the two can't drift apart. */
    public boolean pairOnly() {
        // CONCERTINA maps to FOLD_PARK, so it is pair-only. WINGS maps to itself, so it is not.
        return single() != this;
    }

    /**
     * The mode a door actually uses: a pair-only mode degrades to its {@link #single()}
     * equivalent when the door is not paired.
     */
    public DoorOpening effective(boolean paired) {
        return paired ? this : single();
    }

    /** What a lone door ({@link #effective} with no partner) actually moves. */
    public DoorOpening single() {
        return switch (this) {
            case CONCERTINA -> FOLD_PARK;
            case STACK_SLIDE, PLUG_RETRACT -> SLIDE;
            default -> this;
        };
    }

    /**
     * The next opening in the enabled set, in enum order, wrapping. {@code pairOnly} decides
     * whether pair-only modes are admitted. When nothing qualifies the current opening comes
     * back.
     */
    public DoorOpening next(boolean pairOnly, Set<DoorOpening> enabled) {
        DoorOpening candidate = this;
        for (int i = 0; i < ORDER.length; i++) {
            // The loop runs ORDER.length steps and wraps around. The last step lands back on this
            // mode, so this is returned if it is the only qualifying mode. Example: SLIDE with
            // IRON's set and pairOnly false skips STACK_SLIDE and PLUG_RETRACT as pair-only, then
            // wraps to SWING.
            candidate = ORDER[(candidate.ordinal() + 1) % ORDER.length];
            if (enabled.contains(candidate) && (pairOnly || !candidate.pairOnly())) return candidate;
        }
        return this;
    }

    /** Lower-case key of this mode. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Resolve by enum name, falling back to Swing. */
    public static DoorOpening byName(String name) {
        // Only the upper-case enum name matches. The key "slide", or null, resolves to SWING.
        for (DoorOpening mode : ORDER)
            if (mode.name().equals(name)) return mode;
        return SWING;
    }
}
