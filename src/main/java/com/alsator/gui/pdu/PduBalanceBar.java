/*
 * Draws a single horizontal bar split into one group per priority tier, with each group as wide as
 * that tier's share of total demand. The served part of a group is solid and the unserved part is
 * washed out and hatched. A white marker at the served fraction of total demand sits over the
 * groups, with a "shed" label when demand went unmet. With no demand at all, only a device-count
 * message is drawn. The loop indexes granted and FePriority.values() with wanted's indices, so
 * granted must be at least as long as wanted, and wanted no longer than the tier list.
 */
package com.alsator.gui.pdu;

import com.alsator.power.FePriority;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Demand and what was served of it, per priority tier, drawn as one bar.
 *
 * The group order is priority order, which falls out of iterating
 * {@link FePriority#values()}.
 */
public final class PduBalanceBar {
    private PduBalanceBar() {
    }

    /**
     * The words shown when there is nothing to draw.
     */
    static String emptyStateText(int deviceCount) {
        // Zero and negative counts both read as an empty branch; only exactly one device gets the
        // singular wording.
        if (deviceCount <= 0) return "No devices on the branch";
        return deviceCount == 1
                ? "1 device connected, drawing nothing"
                : deviceCount + " devices connected, drawing nothing";
    }

    /**
     * @param wanted demand per tier, indexed by ordinal
     * @param granted what each tier was given, same indexing
     * @param devices devices on the branch
     */
    public static void draw(GuiGraphics g, Font font, PduRect r, int[] wanted, int[] granted, int devices) {
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());

        int padX = 6;
        int left = r.x() + padX;
        int right = r.right() - padX;

        int totalWanted = 0;
        int totalGranted = 0;
        for (int i = 0; i < wanted.length; i++) {
            totalWanted += wanted[i];
            totalGranted += granted[i];
        }

        int headY = r.y() + 6;
        PduCard.drawHeading(g, font, "Load balance", left, headY);

        // The totals, right-aligned on the heading line.
        String served = String.format(Locale.ROOT, "%,d of %,d FE/t served", totalGranted, totalWanted);
        g.drawString(font, served, right - font.width(served), headY,
                totalGranted < totalWanted ? 0xFFD9A441 : 0xFF8A96A4, false);

        // The bar starts one heading line down and stops 14 pixels above the panel's bottom, which
        // leaves a text row under it for the tier initials and the shed label.
        int barTop = headY + 11;
        int barBottom = r.bottom() - 6 - 8;
        int barH = barBottom - barTop;
        int barW = right - left;

        // With no demand there are no proportions to draw, and returning here keeps the divisions
        // by totalWanted below from dividing by zero.
        if (totalWanted <= 0) {
            g.drawString(font, emptyStateText(devices), left,
                    barTop + Math.max(0, (barH - 8) / 2), 0xFF56606C, false);
            return;
        }

        // The track is painted first, under the groups.
        g.fill(left, barTop, right, barBottom, 0xFF12161B);

        int x = left;
        for (int i = 0; i < wanted.length; i++) {
            if (wanted[i] <= 0) continue;
            // Each width is rounded on its own, so the groups need not add up exactly to barW, and
            // every tier with demand gets at least one pixel. Example: barW 100 with 30 of 90 FE/t
            // wanted gives a group 33 wide.
            int w = Math.max(1, Math.round(barW * (wanted[i] / (float) totalWanted)));
            // Example: a group 33 wide whose tier got 20 of the 30 it wanted is filled solid for
            // 22 pixels, leaving 11 washed out and hatched.
            int fill = Math.round(w * (granted[i] / (float) wanted[i]));
            int colour = PduGlyphs.tierColour(FePriority.values()[i]);

            // Solid is what was given. Washed-out-plus-hatch is what was asked for
            // and not given.
            g.fill(x, barTop, x + fill, barBottom, colour);
            if (fill < w) {
                g.fill(x + fill, barTop, x + w, barBottom, PduTheme.withAlpha(colour, 58));
                hatch(g, x + fill, barTop, x + w, barBottom);
            }

            // A one-pixel gap between adjacent groups.
            g.fill(x + w - 1, barTop, x + w, barBottom, 0xFF12161B);

            // Labels only where the group is wide enough to carry one.
            String name = FePriority.values()[i].getDisplayName().substring(0, 1);
            // Each tier is labelled by the first character of its display name, centred under its
            // group, and only groups at least 8 pixels wide get one.
            if (w >= 8) {
                g.drawString(font, name, x + (w - font.width(name)) / 2, barBottom + 2, colour, false);
            }
            x += w;
        }

        // The served line, drawn last so neither a thin group nor the gap hides it.
        int lineX = left + Math.round(barW * (totalGranted / (float) totalWanted));
        g.fill(lineX, barTop - 3, lineX + 1, barBottom + 3, 0xFFE4E9EF);
        if (totalGranted < totalWanted) {
            // The label starts 3 pixels right of the marker but is pulled back so it never runs
            // past the bar's right edge.
            g.drawString(font, "shed", Math.min(right - font.width("shed"), lineX + 3),
                    barBottom + 2, 0xFFD9A441, false);
        }
    }

    /** Diagonal hatch across one span. */
    private static void hatch(GuiGraphics g, int x0, int y0, int x1, int y1) {
        if (x1 <= x0) return;
        // Every fourth diagonal, with pixels outside the span's columns skipped.
        int height = y1 - y0;
        // Starting a full height to the left lets diagonals that enter the span from its left side
        // be drawn too. Example: height 3 with x0 at 10 tries columns 7 and 11; every pixel of the
        // first falls left of 10 and is dropped, and the second lands at 11, 12 and 13.
        for (int col = x0 - height; col < x1; col += 4) {
            for (int dy = 0; dy < height; dy++) {
                int x = col + dy;
                if (x >= x0 && x < x1) g.fill(x, y0 + dy, x + 1, y0 + dy + 1, 0x30000000);
            }
        }
    }
}
