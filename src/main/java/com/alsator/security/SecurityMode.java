/*
 * Lists the panel postures and answers, for each one, whether intrusion is armed, whether the
 * household is away or the house sealed, and how the mode is labelled. Each constant carries a
 * lowercase key, used in translation keys and by byKey. byOrdinal, next and all follow declaration
 * order.
 */
package com.alsator.security;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The panel's posture.
 *
 * <ul>
 *   <li><b>HOME</b> — someone is in; intrusion is not armed.
 *   <li><b>AWAY</b> — the household is gone; intrusion is armed.
 *   <li><b>CUSTOM</b> — defer to the per-sensor toggles.
 *   <li><b>AWAY_PLUS</b> — gone, with intrusion armed and the house sealed.
 * </ul>
 */
public enum SecurityMode {
    HOME("home"),
    AWAY("away"),
    CUSTOM("custom"),
    AWAY_PLUS("away_plus");

    /**
     * Declaration order drives next, byOrdinal and all. Reordering the constants changes the cycle
     * and how stored ordinals read back.
     */
    private static final SecurityMode[] ORDER = SecurityMode.values();
    private final String key;

    SecurityMode(String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    /** Whether THIS mode raises INTRUSION, given the per-device opt-in (only consulted in CUSTOM). */
    public boolean armsIntrusion(boolean customArms) {
        // The switch expression is exhaustive, so a new mode will not compile until it is handled
        // here.
        return switch (this) {
            case AWAY, AWAY_PLUS -> true;
            case HOME -> false;
            case CUSTOM -> customArms;
        };
    }

    /** Whether each device's own flag decides if intrusion is armed. */
    public boolean usesPerSensorFlag() {
        return this == CUSTOM;
    }

    /** Whether the household is out. */
    public boolean isAway() {
        return this == AWAY || this == AWAY_PLUS;
    }

    /**
     * Whether this posture seals the house as well as watching it.
     */
    public boolean sealsHouse() {
        return this == AWAY_PLUS;
    }

    /** The translated name of this mode. */
    public Component label() {
        // For example, AWAY gives securitymode.create_stats.away.
        return Component.translatable("securitymode.create_stats." + key);
    }

    /**
     * The translated description shown under the label.
     */
    public Component blurb() {
        return Component.translatable("securitymode.create_stats." + key + ".blurb");
    }

    /** Upper-case key, for surfaces that draw their own text. */
    public String plain() {
        return key.toUpperCase(Locale.ROOT);
    }

    /**
     * The next posture in the cycle {@code HOME → AWAY → CUSTOM → AWAY_PLUS → HOME}. Wraps.
     */
    public SecurityMode next() {
        // For example, AWAY_PLUS has ordinal 3, and (3 + 1) % 4 is 0, which gives HOME.
        return ORDER[(ordinal() + 1) % ORDER.length];
    }

    public static SecurityMode byOrdinal(int ordinal) {
        // A bad ordinal falls back to HOME, the posture that arms nothing.
        return (ordinal < 0 || ordinal >= ORDER.length) ? HOME : ORDER[ordinal];
    }

    // Looks a mode up by its key; null if none matches.
    @Nullable
    public static SecurityMode byKey(String key) {
        // Matches the lowercase key exactly, so AWAY or a null key returns null.
        for (SecurityMode m : ORDER) if (m.key.equals(key)) return m;
        return null;
    }

    public static SecurityMode[] all() {
        return ORDER;
    }
}
