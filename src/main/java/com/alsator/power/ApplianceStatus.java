/*
 * Immutable appliance status holding text, a progress fraction or the NO_PROGRESS marker, a
 * running flag and optional completion text, plus a tick-to-clock formatter.
 */
package com.alsator.power;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record ApplianceStatus(Component text, float progress, boolean running, @Nullable Component doneText) {
    public static final float NO_PROGRESS = -1.0F;

    public ApplianceStatus {
        // The -1 marker passes through untouched; any other progress is clamped into 0..1.
        if (progress != -1.0F) {
            progress = Math.max(0.0F, Math.min(1.0F, progress));
        }
    }

    public static ApplianceStatus idle(Component text) {
        return new ApplianceStatus(text, -1.0F, false, null);
    }

    public static ApplianceStatus running(Component label, int total, int remaining, @Nullable Component done) {
        // Progress is the finished share: total 200 and remaining 50 give 0.75, with remaining
        // clamped to 0..total; a total of 0 or less gives the marker.
        float progress = total > 0 ? 1.0F - (float) Math.max(0, Math.min(total, remaining)) / total : -1.0F;
        return new ApplianceStatus(label, progress, true, done);
    }

    public static String clock(int ticks) {
        // Rounds ticks up to whole seconds at 20 per second, so 21 ticks print as 0:02.
        int seconds = Math.max(0, (ticks + 19) / 20);
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    @Nullable
    public Component doneText() {
        return this.doneText;
    }
}
