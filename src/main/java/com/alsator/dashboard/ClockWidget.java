/*
 * Turns a game tick count or the wall clock into a time string and draws it centered in a box in
 * the theme accent color. The format constant selects the formatter, and an unknown value falls
 * back to the 24-hour game time.
 */
package com.alsator.dashboard;

import com.alsator.display.DisplayTheme;
import com.alsator.renderer.BitmapFont;
import com.mojang.blaze3d.platform.NativeImage;

import java.time.LocalTime;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders time/clock displays in dashboard zones.
 */
@OnlyIn(Dist.CLIENT)
public final class ClockWidget {

    private ClockWidget() {}

    /** Clock format constants */
    public static final int FORMAT_GAME_TIME    = 0; // "Day 3, 14:30"
    public static final int FORMAT_GAME_TIME_12 = 1; // "Day 3, 2:30 PM"
    public static final int FORMAT_REAL_TIME    = 2; // "14:30:05"
    public static final int FORMAT_UPTIME       = 3; // "Up 2h 15"
    /**
     * Suppresses drawing entirely.
     */
    public static final int FORMAT_HIDDEN       = 4;

    public static void render(NativeImage image, int x, int y, int width, int height,
                               long gameTime, int format, DisplayTheme theme) {
        if (format == FORMAT_HIDDEN) return;

        String timeStr = switch (format) {
            case FORMAT_GAME_TIME_12 -> formatMinecraftTime12H(gameTime);
            case FORMAT_REAL_TIME    -> formatRealTime();
            // The start tick is passed as 0, so uptime is measured from game tick 0.
            case FORMAT_UPTIME       -> "Up " + formatUptime(0, gameTime);
            default                  -> formatMinecraftTime(gameTime);
        };

        // Text scale is height / 16, clamped to 1..2: height 40 gives 2, height 10 gives 1.
        int scale = Math.max(1, Math.min(2, height / 16));
        int textH = BitmapFont.textHeight(scale);
        int textY = y + (height - textH) / 2;

        BitmapFont.drawCentered(image, timeStr, x, textY, width, theme.accent, scale);
    }

    // ── Time formatters ─────────────────────────────────────────────────

    public static String formatMinecraftTime(long ticks) {
        // MC day is 24000 ticks, 6 AM = day start
        long dayTick = ticks % 24000;
        // Tick 0 maps to 06:00 at 1000 ticks per hour. Example: 30500 ticks gives dayTick 6500,
        // hours (6 + 6) % 24 = 12, minutes 500 * 60 / 1000 = 30 and day 2, so "Day 2, 12:30".
        int hours = (int) ((dayTick / 1000 + 6) % 24);
        // Minutes are truncated, so each in-game minute spans about 16.7 ticks.
        int minutes = (int) ((dayTick % 1000) * 60 / 1000);
        long day = ticks / 24000 + 1;
        return String.format("Day %d, %02d:%02d", day, hours, minutes);
    }

    public static String formatMinecraftTime12H(long ticks) {
        long dayTick = ticks % 24000;
        int hours = (int) ((dayTick / 1000 + 6) % 24);
        int minutes = (int) ((dayTick % 1000) * 60 / 1000);
        long day = ticks / 24000 + 1;
        String ampm = hours >= 12 ? "PM" : "AM";
        // Maps hour 0 to 12 AM and hour 13 to 1 PM.
        hours = hours % 12;
        if (hours == 0) hours = 12;
        return String.format("Day %d, %d:%02d %s", day, hours, minutes, ampm);
    }

    public static String formatRealTime() {
        LocalTime now = LocalTime.now();
        return String.format("%02d:%02d:%02d", now.getHour(), now.getMinute(), now.getSecond());
    }

    public static String formatUptime(long serverStartTick, long currentTick) {
        // Assumes 20 ticks per second. For example, 162000 ticks give 8100 s, which formats as "2h
        // 15".
        long seconds = (currentTick - serverStartTick) / 20;
        if (seconds < 60) return "" + seconds;
        if (seconds < 3600) return (seconds / 60) + "m " + (seconds % 60);
        return (seconds / 3600) + "h " + ((seconds % 3600) / 60);
    }
}
