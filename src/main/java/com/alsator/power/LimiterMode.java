/*
 * Turns the notch's FE/t ceiling and a redstone strength into the ceiling actually in force,
 * through apply. The shared key builds both language keys. next and byOrdinal let a control cycle
 * through the modes and let a stored ordinal be read back without throwing.
 */
package com.alsator.power;

/**
 * When the power limiter actually limits. The notch sets the ceiling; this sets whether the ceiling
 * is in force and how the redstone input scales it.
 */
public enum LimiterMode {
    /** Always on: the cap is static. */
    ALWAYS("always"),
    /** Power flows while the input is signaled; closed otherwise. */
    SIGNAL_OPENS("signal_opens"),
    /** Power flows while the input is <em>not</em> signaled. */
    SIGNAL_SHUTS("signal_shuts"),
    /** Input strength scales the ceiling linearly: 0 chokes off, 15 passes the notch limit. */
    ANALOG("analog");

    /**
     * Suffix shared by translationKey and descriptionKey, so each mode's name and description keys
     * always line up.
     */
    private final String key;
    LimiterMode(String key) { this.key = key; }

    /** Language key for the mode's name. */
    public String translationKey() {
        return "block.create_stats.power_limiter.mode." + key;
    }

    /** Language key for the mode's description. */
    public String descriptionKey() {
        return "block.create_stats.power_limiter.mode." + key + ".desc";
    }

    /** Wrapping cycle: the end of the list wraps to the first. */
    public LimiterMode next() {
        LimiterMode[] all = values();
        // The modulo wraps ANALOG back around to ALWAYS.
        return all[(ordinal() + 1) % all.length];
    }

    /** Mode by ordinal. An out-of-range value falls back to {@link #ALWAYS}. */
    public static LimiterMode byOrdinal(int ordinal) {
        LimiterMode[] all = values();
        // A negative ordinal, or one of 4 or more, gives ALWAYS instead of an array exception.
        return ordinal < 0 || ordinal >= all.length ? ALWAYS : all[ordinal];
    }

    /**
     * The ceiling this mode allows, given the notch limit and the input signal strength (clamped to
     * 0..15).
     */
    public int apply(int notchFe, int signal) {
        // The signal is clamped first, so a signal of 20 acts as 15 and -3 acts as 0 in every
        // mode.
        int s = Math.max(0, Math.min(15, signal));
        return switch (this) {
            case ALWAYS -> notchFe;
            case SIGNAL_OPENS -> s > 0 ? notchFe : 0;
            case SIGNAL_SHUTS -> s > 0 ? 0 : notchFe;
            // The multiply is done in long so a large notchFe cannot overflow before the divide.
            // The result truncates: 8192 at signal 7 is 57344/15 = 3822.
            case ANALOG -> (int) ((long) notchFe * s / 15);
        };
    }
}
