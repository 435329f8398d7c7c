/*
 * Lists the channel roles, each with a display label, a one-letter abbreviation and an ARGB
 * colour. The ordinal carries meaning: byOrdinal turns a stored integer back into a role, and bit
 * uses the ordinal to build role masks. Reordering the constants therefore changes both stored
 * values and masks. ASSIGNABLE and PRIORITY are separate orderings of the same seven roles,
 * without UNASSIGNED.
 */
package com.alsator.vccmk2;

/**
 * Roles a VCC Mk II channel can take, each with a display label, abbreviation and colour.
 */
public enum VccMk2Role {
    UNASSIGNED("Idle",   "-",  0xFF4A525C),
    LIFT("Lift",   "L",  0xFF5FA8F5),
    THRUST("Thrust", "T",  0xFF63DC7E),
    YAW("Yaw",    "Y",  0xFFF6A94A),
    PITCH("Pitch",  "P",  0xFFB98BF0),
    ROLL("Roll",   "R",  0xFFEC7AB0),
    DRIVE("Drive",  "D",  0xFFEAD358),
    STEER("Steer",  "S",  0xFF66D8E0);

    private final String label;
    private final String abbrev;
    private final int    color;

    VccMk2Role(String label, String abbrev, int color) {
        this.label  = label;
        this.abbrev = abbrev;
        this.color  = color;
    }

    public String label()  { return label; }
    public String abbrev() { return abbrev; }
    public int    color()  { return color; }

    public boolean isAssigned() { return this != UNASSIGNED; }

    /**
     * Out-of-range input falls back to UNASSIGNED rather than throwing; for example -1 or 8 both
     * give UNASSIGNED.
     */
    public static VccMk2Role byOrdinal(int ordinal) {
        VccMk2Role[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UNASSIGNED;
    }

    /** Bit for this role in a role mask. */
    public int bit() { return 1 << ordinal(); }

    /** Selectable role options, excluding UNASSIGNED. */
    public static final VccMk2Role[] ASSIGNABLE = {
        LIFT, THRUST, YAW, PITCH, ROLL, DRIVE, STEER
    };

    /** Roles in order of precedence. */
    public static final VccMk2Role[] PRIORITY = {
        LIFT, THRUST, DRIVE, STEER, YAW, PITCH, ROLL
    };
}
