/*
 * Draws the FCC HUD widgets with GuiGraphics fills and font strings: signed propeller RPM bars, a
 * scrolling compass strip, a telemetry text stack and sensor status LEDs, plus two small numeric
 * helpers. Every method is stateless and takes a Theme record whose ARGB ints supply the colours,
 * so switching theme only means passing another Theme. Callers pick position and size, and each
 * method lays its rows or ticks out from those values.
 */
package com.alsator.flight.client;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Shared rendering primitives and color themes for the FCC HUD.
 *
 * <p>Coordinates are pixel-positions in {@link GuiGraphics}'s current frame; x/y
 * always refer to the top-left of the primitive being drawn.
 */
public final class FccHud {

    private FccHud() {}

    // ================================================================= themes

    public record Theme(
            int sky, int ground, int horizonLine, int crosshair, int frame,
            int text, int textDim, int barOk, int barWarn, int barBad) {

        /** Dark navy HUD theme with a gold crosshair. */
        public static Theme NAVY = new Theme(
                0xFF1B6FB0, 0xFFB07B2C, 0xFFEAEAEA, 0xFFD4AF37, 0xFF39C8FF,
                0xFFE4F0FA, 0xFF7AA0C0, 0xFF55E0FF, 0xFFF2A53A, 0xFFFF5555);
    }

    // ================================================================= RPM bars

    /**
     * Draw per-propellor RPM bars at {@code (x, y)} with {@code width} px, at most
     * five rows. RPM and target are scaled against 256 and drawn signed from the
     * centre: the present RPM as an outlined box, the target as a filled inner bar.
     */
    public static void drawRpmBars(GuiGraphics g, Font font, int x, int y, int width, int height,
                                   int[] rpm, int[] target, int count, Theme theme) {
        // At least one row is always drawn, even for a count of zero or less, and at most five;
        // extra array entries are ignored.
        int n = Math.max(1, Math.min(count, 5));
        // Rows are at least 7 px tall, so five rows take 35 px and can reach below y + height when
        // height is smaller.
        int rowH = Math.max(7, height / n);
        for (int i = 0; i < n; i++) {
            int ry = y + i * rowH;
            // A null or short array reads as 0 for the missing rows.
            int r = rpm != null && i < rpm.length ? rpm[i] : 0;
            int t = target != null && i < target.length ? target[i] : 0;
            // Background track.
            g.fill(x + 18, ry + 1, x + width, ry + rowH - 1, 0xFF0E2A4D);
            // Centre mark
            int cx = x + 18 + (width - 18) / 2;
            // The 18 px left of the track is kept for the P1..P5 labels.
            g.fill(cx, ry + 1, cx + 1, ry + rowH - 1, theme.textDim);
            // RPM bar (signed from centre)
            int rpmPx = (int) (((width - 18) / 2.0) * (r / 256.0));
            // Example: width 118 gives a 100 px track with 50 px per side; rpm 128 draws 25 px
            // right of centre, rpm -256 draws 50 px left, and values beyond 256 reach past the
            // track.
            int tgtPx = (int) (((width - 18) / 2.0) * (t / 256.0));
            int color = theme.barOk;
            // Bar colour reflects spread between target and observed speed.
            int delta = Math.abs(r - t);
            // Warn when observed and target differ by more than a quarter of the absolute rpm,
            // with a floor of 20. For example, rpm 200 against target 140 differs by 60, which is
            // more than 50, so it warns. A rotor that is turning with a zero target overrides this
            // to bad, and a stopped rotor always stays ok.
            if (r != 0 && delta > Math.max(20, Math.abs(r) / 4)) color = theme.barWarn;
            if (r != 0 && t == 0) color = theme.barBad;
            // Ordering the edges keeps left at or before right, whichever side of centre the bar
            // lies.
            int left = rpmPx >= 0 ? cx : cx + rpmPx;
            int right = rpmPx >= 0 ? cx + rpmPx : cx;
            // Four 1 px fills draw the outline as top, bottom, left and right edges.
            g.fill(left, ry + 1, right, ry + 2, color);
            g.fill(left, ry + rowH - 2, right, ry + rowH - 1, color);
            g.fill(left, ry + 1, left + 1, ry + rowH - 1, color);
            g.fill(right - 1, ry + 1, right, ry + rowH - 1, color);
            // Target bar, inset inside the RPM outline
            g.fill(cx + (tgtPx >= 0 ? 0 : tgtPx), ry + 3, cx + (tgtPx >= 0 ? tgtPx : 0), ry + rowH - 3, color);
            // Labels
            g.drawString(font, "P" + (i + 1), x, ry + 1, theme.text, false);
        }
    }

    // ================================================================= heading compass

    /**
     * Draw a horizontal compass strip {@code width} px wide. Heading is in degrees
     * (0 = north). Cardinals are labelled with {@code N/E/S/W}; ticks every 30 deg.
     */
    public static void drawCompass(GuiGraphics g, Font font, int x, int y, int width, int height,
                                   double headingDeg, Theme theme) {
        g.fill(x, y, x + width, y + height, 0xFF0E2A4D);
        g.fill(x, y, x + width, y + 1, theme.frame);
        g.fill(x, y + height - 1, x + width, y + height, theme.frame);
        // Compass spans +/- 45 deg around the current heading.
        double span = 90.0;
        // Brings any heading, including a negative one, into 0..360; for example, -30 becomes 330.
        double norm = ((headingDeg % 360.0) + 360.0) % 360.0;
        // Example: a width of 90 gives 1 px per degree, so at heading 350 the N tick (rel +10)
        // sits 10 px right of centre.
        double pxPerDeg = width / span;
        int centre = x + width / 2;
        for (int deg = 0; deg < 360; deg += 30) {
            // rel is wrapped into -180..180, so a tick just across north appears on the near side
            // instead of a full turn away.
            double rel = (deg - norm);
            while (rel > 180) rel -= 360;
            while (rel < -180) rel += 360;
            int tickX = (int) (centre + rel * pxPerDeg);
            // Ticks within 2 px of either edge are skipped, which hides everything beyond about 45
            // degrees either side.
            if (tickX < x + 2 || tickX >= x + width - 2) continue;
            g.fill(tickX, y + 2, tickX + 1, y + height - 2, theme.textDim);
            String label = switch (deg) {
                case 0 -> "N";
                case 90 -> "E";
                case 180 -> "S";
                case 270 -> "W";
                default -> null;
            };
            if (label != null) {
                g.drawString(font, label, tickX - 2, y + 1, theme.text, false);
            }
        }
        // The centre marker is drawn after the ticks so it covers any tick at the same x.
        g.fill(centre, y + 1, centre + 1, y + height - 1, theme.crosshair);
        g.fill(centre - 2, y + 1, centre + 3, y + 2, theme.crosshair);
    }

    // ================================================================= telemetry strip

    /**
     * Vertical telemetry stack: ALT / CLIMB / HDG / SPEED, each a labelled value.
     */
    public static void drawTelemetryStrip(GuiGraphics g, Font font, int x, int y,
                                          double altitude, double climbRate, double headingDeg,
                                          double speed, Theme theme) {
        // 11 px per row, so the four rows fill 44 px below y.
        int line = 11;
        drawKv(g, font, x, y + 0 * line, "ALT", String.format(Locale.ROOT, "%.1f m", altitude), theme);
        // Up/down arrows mark climb or descent beyond 0.05 m/s.
        String climbText = String.format(Locale.ROOT, "%+.1f", climbRate);
        if (climbRate > 0.05D) climbText = "\u2191" + climbText;
        else if (climbRate < -0.05D) climbText = "\u2193" + climbText;
        drawKv(g, font, x, y + 1 * line, "CLIMB", climbText + " m/s", theme);
        // The heading is brought into 0..360 the same way as in the compass, then rounded to whole
        // degrees.
        drawKv(g, font, x, y + 2 * line, "HDG", String.format(Locale.ROOT, "%.0f\u00B0", ((headingDeg % 360) + 360) % 360), theme);
        drawKv(g, font, x, y + 3 * line, "SPEED", String.format(Locale.ROOT, "%.1f m/s", speed), theme);
    }

    /**
     * Values always start 28 px right of x, whatever the label's width.
     */
    private static void drawKv(GuiGraphics g, Font font, int x, int y, String label, String value, Theme theme) {
        g.drawString(font, label, x, y, theme.textDim, false);
        g.drawString(font, value, x + 28, y, theme.text, false);
    }

    // ================================================================= sensor LEDs

    /** 4 LEDs (gimbal / altitude / velocity / navigation). Lit = barOk, unlit = textDim. */
    public static void drawSensorLeds(GuiGraphics g, Font font, int x, int y,
                                      boolean gimbal, boolean altitude, boolean velocity, boolean navigation,
                                      Theme theme) {
        // names and states are matched by index, so reordering one requires reordering the other.
        String[] names = {"GMB", "ALT", "VEL", "NAV"};
        boolean[] states = {gimbal, altitude, velocity, navigation};
        // LED squares start 26 px apart, and each 4 px square is followed by its label 6 px from
        // the square's left edge.
        int spacing = 26;
        for (int i = 0; i < 4; i++) {
            int lx = x + i * spacing;
            int color = states[i] ? theme.barOk : theme.textDim;
            g.fill(lx, y + 2, lx + 4, y + 6, color);
            g.drawString(font, names[i], lx + 6, y + 1, color, false);
        }
    }

    // ================================================================= helpers

    public static String formatPos(double x, double y, double z) {
        // Each coordinate is rounded to a whole number, and Locale.ROOT keeps the output free of
        // locale-specific number formatting.
        return String.format(Locale.ROOT, "%.0f,%.0f,%.0f", x, y, z);
    }

    public static double clamp(double v, double min, double max) {
        return Mth.clamp(v, min, max);
    }
}
