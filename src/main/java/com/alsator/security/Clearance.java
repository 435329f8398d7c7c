/*
 * Turns integer clearance levels into rank names: every level is clamped to 1..5 before it indexes
 * the key table, and that key then feeds translation keys, chat labels and uppercase plain names.
 */
package com.alsator.security;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class Clearance {

    public static final int MIN = 1;
    public static final int MAX = 5;

    public static final int DEFAULT_REQUIRED = 1;
    public static final int DEFAULT_GRANTED = 1;

    private Clearance() {
    }

    /**
     * Slot 0 is never read because clamp lifts every level to at least 1; level 9 clamps to 5,
     * keyholder.
     */
    private static final String[] KEYS = {
            "", "visitor", "guest", "resident", "trusted", "keyholder"
    };

    public static int clamp(int level) {
        return level < MIN ? MIN : level > MAX ? MAX : level;
    }

    public static String key(int level) {
        return KEYS[clamp(level)];
    }

    public static Component label(int level) {
        return Component.translatable("clearance.create_stats." + key(level));
    }

    public static Component badge(int level) {
        return Component.literal(clamp(level) + " ").append(label(level));
    }

    public static String plain(int level) {
        return KEYS[clamp(level)].toUpperCase(Locale.ROOT);
    }
}
