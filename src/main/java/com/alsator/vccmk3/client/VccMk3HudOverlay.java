/*
 * Draws the pinned craft's HUD panel once per frame from the packet held in VccMk3HudState. render
 * decides whether anything shows at all, and draw lays out the header, a stale banner, six channel
 * rows, the horizon disc and an alert strip, in that order. Rows are stacked by feeding each
 * drawChannel result into the next call. The only state is a frame counter used to animate pulsing
 * alerts.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.alert.AlertLevel;
import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.network.VccMk3HudPacket;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Compact avionics panel in the bottom-left corner for the pinned craft: a
 * status chip, six readings with source markers, an attitude disc and the
 * current alert. Draws nothing when there is no HUD packet to show.
 */
public final class VccMk3HudOverlay {

    private static final int PANEL = 0xE60E131A;
    private static final int PANEL_HEAD = 0xF01D2530;
    private static final int EDGE = 0xFF3D4C5C;
    private static final int TEXT = 0xFFE4EEF8;
    private static final int TEXT_DIM = 0xFF8CA1B4;
    private static final int TEXT_FAINT = 0xFF53677A;
    private static final int BRASS = 0xFFD4AF37;
    private static final int CYAN = 0xFF62D5FF;
    private static final int GOOD = 0xFF6EE7A8;
    private static final int BAD = 0xFFFF6B6B;
    private static final int HORIZON_SKY = 0xFF122E3A;
    private static final int HORIZON_GROUND = 0xFF3A281A;
    /**
     * The panel is a fixed 176 by 108 pixels. The row and strip offsets in draw are hard-coded to
     * fit that size.
     */
    private static final int W = 176;
    private static final int H = 108;
    private static final int MARGIN = 6;

    /** Frame counter driving the alert pulse. */
    private static int frame;

    private VccMk3HudOverlay() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // There is no player before a world is joined, so nothing is drawn on menus.
        if (mc == null || mc.player == null) {
            return;
        }
        // Hide when the UI is collapsed or a screen is open.
        if (mc.options.hideGui || mc.screen != null) {
            return;
        }

        // A null here covers no pin, no packet yet and a frame older than 8 seconds.
        VccMk3HudPacket packet = VccMk3HudState.packet();
        if (packet == null) {
            return;
        }
        // The counter only advances on frames where the panel is actually drawn, so the pulse
        // phase pauses while the panel is hidden.
        frame++;
        graphics.drawManaged(() -> draw(graphics, mc, packet));
    }

    private static void draw(GuiGraphics graphics, Minecraft mc, VccMk3HudPacket packet) {
        int x = MARGIN;
        // The panel hangs off the bottom edge, so it follows the GUI height when the window is
        // resized.
        int y = graphics.guiHeight() - H - MARGIN;
        graphics.fill(x, y, x + W, y + H, PANEL);
        outline(graphics, x, y, W, H, EDGE);
        graphics.fill(x + 1, y + 1, x + W - 1, y + 13, PANEL_HEAD);

        // Header: craft name + armed/autopilot chip.
        String name = packet.craftName().isEmpty() ? "VCC MK III" : packet.craftName();
        // The name is cut to 116 pixels, which leaves room on the right for the status chip.
        graphics.drawString(mc.font, trimToWidth(mc, name, 116), x + 5, y + 3, BRASS, false);
        // Autopilot takes priority over armed, so an engaged craft shows AUTO even while armed.
        String chip = packet.autoEngaged() ? "AUTO" : (packet.armed() ? "ARMED" : "SAFE");
        int chipColour = packet.autoEngaged() ? CYAN : (packet.armed() ? BAD : GOOD);
        graphics.drawString(mc.font, chip, x + W - 5 - mc.font.width(chip), y + 3, chipColour, false);

        // A frame between 2 and 8 seconds old is still drawn, but under this banner, which covers
        // the top of the first row.
        if (VccMk3HudState.isStale()) {
            String noSignal = "NO SIGNAL";
            graphics.fill(x + 1, y + 13, x + W - 1, y + 24, 0x80401A1C);
            graphics.drawString(mc.font, noSignal, x + (W - mc.font.width(noSignal)) / 2, y + 15, BAD, false);
        }

        int innerLeft = x + 5;
        // The rows start under the header and banner and step down 11 pixels each, so the sixth
        // row sits at y + 81, above the alert strip at y + 95.
        int row = y + 26;
        // The precision argument is the number of decimals, so altitude and heading show whole
        // numbers and the speeds show one decimal.
        row = drawChannel(graphics, mc, innerLeft, row, 96, "ALT",
                VccMk3HudPacket.channel(packet.altitude(), packet.altitudeSource()), 0, "m");
        row = drawChannel(graphics, mc, innerLeft, row, 96, "IAS",
                VccMk3HudPacket.channel(packet.airspeed(), packet.airspeedSource()), 1, "");
        row = drawChannel(graphics, mc, innerLeft, row, 96, "GS",
                VccMk3HudPacket.channel(packet.groundSpeed(), packet.groundSpeedSource()), 1, "");
        row = drawChannel(graphics, mc, innerLeft, row, 96, "V/S",
                VccMk3HudPacket.channel(packet.climbRate(), packet.climbSource()), 1, "");
        row = drawChannel(graphics, mc, innerLeft, row, 96, "HDG",
                VccMk3HudPacket.channel(packet.headingDeg(), packet.headingSource()), 0, "");
        // The return value is dropped because nothing is stacked under the last row.
        drawChannel(graphics, mc, innerLeft, row, 96, "RA",
                VccMk3HudPacket.channel(packet.terrainClearance(), packet.terrainSource()), 0, "m");

        // Attitude indicator on the right of the panel.
        drawHorizon(graphics, x + W - 36, y + 52, 24,
                VccMk3HudPacket.channel(packet.pitchDeg(), packet.attitudeSource()),
                VccMk3HudPacket.channel(packet.rollDeg(), packet.attitudeSource()));

        // Alert strip along the bottom edge.
        AlertLevel level = AlertLevel.byOrdinal(packet.alertLevel());
        // OK draws no strip at all, which leaves the bottom of the panel empty.
        if (level != AlertLevel.OK) {
            int colour = level.color();
            if (level.shouldPulse()) {
                // pulse swings from 0 to 1 with the sine, so the blend factor swings from 0.5 to
                // 0. One cycle takes about 31 drawn frames.
                float pulse = (float) ((Math.sin(frame * 0.2) + 1.0) * 0.5);
                colour = blend(level.color(), PANEL, 0.5F * (1.0F - pulse));
            }
            graphics.fill(x + 1, y + H - 13, x + W - 1, y + H - 1, 0x40000000);
            graphics.fill(x + 1, y + H - 13, x + 4, y + H - 1, colour);
            graphics.drawString(mc.font, packet.alertCode(), x + 7, y + H - 11, colour, false);
            // The message starts after the code plus a gap, and the space it gets shrinks by the
            // code's width so both fit in the strip.
            graphics.drawString(mc.font,
                    trimToWidth(mc, packet.alertMessage(), 160 - mc.font.width(packet.alertCode())),
                    x + 9 + mc.font.width(packet.alertCode()) + 4, y + H - 11, TEXT_DIM, false);
        }
    }

    /** One label/value row with a source-colour marker at its right end; returns the next row's y. */
    private static int drawChannel(GuiGraphics g, Minecraft mc, int x, int y, int width, String label,
                                   AvionicsChannel channel, int precision, String unit) {
        g.drawString(mc.font, label, x, y, TEXT_DIM, false);
        // A missing channel shows "---" in the faint colour instead of a number and unit.
        String text = channel.present() ? channel.format(precision) + unit : "---";
        g.drawString(mc.font, text, x + 30, y, channel.present() ? TEXT : TEXT_FAINT, false);
        // The source marker is a 3 by 6 pixel block at the right end of the row, drawn even when
        // the value is missing.
        g.fill(x + width - 4, y + 1, x + width - 1, y + 7, channel.source().color());
        return y + 11;
    }

    // ---- Unit-tested string helpers ---------------------------------------

    /** Formats an angle in degrees as a 3-digit compass heading (e.g. "042"). */
    public static String formatHeading(double degrees) {
        int d = (int) Math.round(degrees);
        // The heading is rounded first, then wrapped into 0 to 359 using a floor-style modulo. For
        // example, -3.6 becomes -4 and then 356, and 725 becomes 005.
        d = ((d % 360) + 360) % 360;
        return String.format(Locale.ROOT, "%03d", d);
    }

    private static void drawHorizon(GuiGraphics g, int cx, int cy, int radius,
                                    AvionicsChannel pitch, AvionicsChannel roll) {
        // Plain sky disc when there is no attitude data at all.
        if (!pitch.present() && !roll.present()) {
            ConsoleDraw.disc(g, cx, cy, radius, HORIZON_SKY);
        } else {
            // The roll becomes a slope for the horizon line. Missing roll counts as level, and
            // missing pitch as zero.
            double slope = Math.tan(Math.toRadians(roll.orElse(0.0)));
            // 45 degrees of pitch moves the horizon by a full radius, so with radius 24 a 10
            // degree climb moves it about 5.3 pixels.
            ConsoleDraw.horizonDisc(g, cx, cy, radius, pitch.orElse(0.0) * (radius / 45.0), slope,
                    HORIZON_SKY, HORIZON_GROUND, CYAN);
        }
        // The ring and the aircraft symbol are drawn last, so they sit on top of the horizon fill.
        ConsoleDraw.ring(g, cx, cy, radius, 1, EDGE);
        // Fixed aircraft symbol: two wing bars and a centre dot.
        g.fill(cx - 14, cy, cx - 5, cy + 1, BRASS);
        g.fill(cx + 6, cy, cx + 15, cy + 1, BRASS);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, BRASS);
    }

    private static String trimToWidth(Minecraft mc, String text, int widthPx) {
        if (mc.font.width(text) <= widthPx) {
            return text;
        }
        String trimmed = text;
        // Characters are cut from the end until text plus ".." fits. It never goes below two
        // characters, so with a very small width the result can still be wider than widthPx.
        while (mc.font.width(trimmed + "..") > widthPx && trimmed.length() > 2) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "..";
    }

    /**
     * Four one-pixel fills make the frame, all inside the w by h box.
     */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.fill(x, y, x + w, y + 1, colour);
        g.fill(x, y + h - 1, x + w, y + h, colour);
        g.fill(x, y, x + 1, y + h, colour);
        g.fill(x + w - 1, y, x + w, y + h, colour);
    }

    private static int blend(int a, int b, float t) {
        return ConsoleDraw.blend(a, b, t);
    }
}
