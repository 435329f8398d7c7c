package com.alsator.manual;

import net.minecraft.network.chat.Component;

/**
 * The parts of the book, in top-level order. Each part carries its own accent color.
 */
public enum ManualPart {
    /**
     * The accents repeat ManualTheme constants by value, not by reference, so a color change has
     * to be made in both places.
     */
    FRONT("front", 0xFFBF9150),

    READING("reading", 0xFF7E9352),
    CAPTURE("capture", 0xFF2F5F73),
    ALARMS("alarms", 0xFFA8492B),
    KINETIC("kinetic", 0xFF8A5425),

    // Parts with no entries in the book yet.
    POWER("power", 0xFF8B641F),
    LIGHT("light", 0xFF4C6F32),
    VEHICLES("vehicles", 0xFF4A7C8F),
    BATTLE("battle", 0xFF66507F),

    /**
     * Shares its color with CAPTURE (teal), and WORKPLACE shares with READING (olive), so parts
     * alone are not distinguished by color.
     */
    FREIGHT("freight", 0xFF2F5F73),
    WORKPLACE("workplace", 0xFF7E9352),

    /**
     * Enum order is the top-level order of the book, so BACK must stay last.
     */
    BACK("back", 0xFFBF9150);

    private final String key;
    private final int accent;

    ManualPart(String key, int accent) {
        this.key = key;
        this.accent = accent;
    }

    public Component title() {
        return Component.translatable("create_stats.manual.part." + key);
    }

    public int accent() {
        return accent;
    }

    public String key() {
        return key;
    }
}
