package com.alsator.vccmk3.hardware;

/**
 * Why a card slot did or did not become a commandable device.
 *
 * <p>Every value here is a thing the player can fix in the world, and {@link #fix()} says
 * how.
 */
public enum LinkHealth {
    OK(Severity.GOOD,
            "Linked and ready",
            "Nothing to do."),

    EMPTY(Severity.IDLE,
            "Empty slot",
            "Drop a linked Propeller Card here to add hardware."),

    DISABLED(Severity.IDLE,
            "Switched off",
            "Enable it in the Hardware list when you want it back."),

    MISSING_ACTUATOR_CARD(Severity.WARN,
            "No Propeller Card in this row",
            "Add a Propeller Card linked to the propeller, wheel or bearing you want to drive."),

    MISSING_GOVERNOR_CARD(Severity.WARN,
            "No Governor Card in this row",
            "Place an RPM Governor in the shaft that drives this hardware, then link a Governor Card to it."),

    CARD_BLANK(Severity.WARN,
            "Card has never been linked",
            "Hold the card and right-click the block it should control."),

    CROSS_DIMENSION(Severity.BAD,
            "Card points to another dimension",
            "Re-link this card to hardware on this craft."),

    ACTUATOR_MISSING(Severity.BAD,
            "Target hardware is not there any more",
            "Re-link the Propeller Card, or clear this row."),

    GOVERNOR_MISSING(Severity.BAD,
            "Governor block is not there any more",
            "Re-place the RPM Governor and re-link its card."),

    WRONG_TARGET_TYPE(Severity.BAD,
            "That block cannot be driven",
            "Link to a propeller bearing, gyro bearing, wheel mount, swivel bearing or redstone link."),

    GOVERNOR_CLAIMED(Severity.BAD,
            "Another controller owns this governor",
            "Disarm the other controller, or give this hardware its own RPM Governor."),

    OFFLINE(Severity.BAD,
            "Hardware stopped responding",
            "Check the kinetic chain is still connected and the chunk is loaded.");

    /**
     * How loudly a state should be shown.
     *
     * <p>Distinct from {@link #isCommandable()} (whether a command will reach the hardware)
     * and {@link #needsAttention()} (whether the player should act): an {@link #EMPTY} slot
     * needs no attention at all though nothing will ever reach it.
     */
    public enum Severity {
        /**
         * Colours are packed as ARGB with the alpha byte 0xFF, so they are fully opaque.
         */
        GOOD(0xFF6EE7A8),
        IDLE(0xFF53677A),
        WARN(0xFFFFB454),
        BAD(0xFFFF6B6B);

        private final int color;

        Severity(int color) {
            this.color = color;
        }

        public int color() {
            return color;
        }
    }

    private final Severity severity;
    private final String problem;
    private final String fix;

    LinkHealth(Severity severity, String problem, String fix) {
        this.severity = severity;
        this.problem = problem;
        this.fix = fix;
    }

    public Severity severity() {
        return severity;
    }

    /** One short line — fits the status bar and a tooltip line. */
    public String problem() {
        return problem;
    }

    /** The concrete action that resolves it. Never blank on any non-OK state. */
    public String fix() {
        return fix;
    }

    /** ARGB, for in-canvas text. */
    public int color() {
        return severity.color();
    }

    /** {@code true} when a command aimed at this slot will reach real hardware. */
    public boolean isCommandable() {
        // Only OK is commandable. DISABLED and EMPTY are IDLE and need no attention, yet commands
        // never reach them.
        return this == OK;
    }

    /** {@code true} when the player should be shown this and asked to intervene. */
    public boolean needsAttention() {
        // IDLE and GOOD never need attention, so disabled and empty rows stay out of the fault
        // list.
        return severity == Severity.WARN || severity == Severity.BAD;
    }
}
