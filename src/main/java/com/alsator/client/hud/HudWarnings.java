/*
 * Turns a flight-computer snapshot into a short list of HUD warnings and draws them. collect
 * builds the entries from readiness bits, missing sensors, the last warning text, power and mode,
 * then sorts them most severe first. topSeverity reduces such a list to one tint, and render
 * paints it as a clipped column. The three methods share no state, so callers pass the list from
 * collect to the other two.
 */
package com.alsator.client.hud;

import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.network.FccGuiSnapshot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * HUD warning stack: readiness flags, sensor absences, last warning, power.
 * Each entry has a severity used for tinting (alarm > warning > caution > info).
 */
public final class HudWarnings {

    private HudWarnings() {
    }

    /**
     * Severity rank comes from ordinal, so the declaration order here is what ranks entries, and a
     * new level must be placed by rank.
     */
    public enum Severity {
        INFO(0xFF6EA8FF),
        CAUTION(0xFFFFC24B),
        WARNING(0xFFFF8C3B),
        ALARM(0xFFFF4D4D);

        public final int color;

        Severity(int color) {
            this.color = color;
        }
    }

    public record Entry(Severity severity, String text) {
    }

    public static List<Entry> collect(@Nullable FccGuiSnapshot s) {
        List<Entry> out = new ArrayList<>();
        // With no snapshot the HUD shows nothing rather than failing.
        if (s == null) {
            return out;
        }
        // Each low bit of the readiness word adds its own entry, so several can show at once.
        int flags = s.readinessFlags();
        if ((flags & 1) != 0) {
            out.add(new Entry(Severity.WARNING, "NO BINDINGS"));
        }
        if ((flags & 2) != 0) {
            out.add(new Entry(Severity.WARNING, "CTRL MATRIX"));
        }
        if ((flags & 4) != 0) {
            out.add(new Entry(Severity.CAUTION, "NO YAW AUTH"));
        }
        if ((flags & 8) != 0) {
            out.add(new Entry(Severity.CAUTION, "SPIN UNKNOWN"));
        }

        EnumSet<SensorRequirement> avail = s.availableSensors();
        if (!avail.contains(SensorRequirement.GIMBAL)) {
            out.add(new Entry(Severity.WARNING, "NO GIMBAL"));
        }
        if (!avail.contains(SensorRequirement.ALTITUDE)) {
            out.add(new Entry(Severity.CAUTION, "NO ALT SENS"));
        }
        if (!avail.contains(SensorRequirement.VELOCITY)) {
            out.add(new Entry(Severity.CAUTION, "NO VEL SENS"));
        }

        String warning = s.lastWarning();
        if (warning != null && !warning.isBlank()) {
            // Long warning texts are cut to their first 24 characters to keep the column narrow.
            out.add(new Entry(Severity.WARNING, trim(warning, 24)));
        }

        if (!s.fePowered()) {
            out.add(new Entry(Severity.ALARM, "NO POWER"));
        } else if (s.feBufferPct() < 20.0f) {
            out.add(new Entry(Severity.CAUTION, "LOW POWER " + Math.round(s.feBufferPct()) + "%"));
        }

        if (s.mode() == FlightMode.OFF) {
            out.add(new Entry(Severity.INFO, "DISARMED"));
        }
        // Descending by ordinal puts ALARM first, and the list sort is stable, so entries of equal
        // severity keep the order they were added in.
        out.sort((a, b) -> b.severity().ordinal() - a.severity().ordinal());
        return out;
    }

    public static Severity topSeverity(List<Entry> entries) {
        // An empty list yields INFO.
        Severity top = Severity.INFO;
        for (Entry e : entries) {
            if (e.severity().ordinal() > top.ordinal()) {
                top = e.severity();
            }
        }
        return top;
    }

    public static int render(GuiGraphics gg, Font font, int x, int y, List<Entry> entries, int maxLines) {
        // A negative maxLines draws no rows. Five entries with maxLines 3 draw three rows plus "+2
        // more" and return y + 40.
        int rendered = Math.min(entries.size(), Math.max(0, maxLines));
        int yy = y;
        for (int i = 0; i < rendered; i++) {
            Entry e = entries.get(i);
            // Each row is a small square swatch with the text 9 pixels to its right, both in the
            // severity colour, and rows are 10 pixels apart.
            gg.fill(x, yy + 1, x + 5, yy + 6, e.severity().color);
            gg.drawString(font, e.text(), x + 9, yy, e.severity().color, true);
            yy += 10;
        }
        if (entries.size() > rendered) {
            gg.drawString(font, "+" + (entries.size() - rendered) + " more", x + 9, yy, 0xFFB0B8C0, true);
            yy += 10;
        }
        return yy;
    }

    private static String trim(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
