/*
 * Draws a fixed 32-pixel power panel for a consumer: a coloured POWER label with an FE readout, a
 * fill bar, and one status row. The accent colour and the row message are both chosen by priority
 * from the consumer's flags, and draw returns the y just below the panel so callers can stack
 * further content.
 */
package com.alsator.power.client;

import com.alsator.power.FeConsumer;
import com.alsator.power.FeLock;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class FeStatusWidget {

    private static final int COL_GREEN   = 0xFF58C558;
    private static final int COL_AMBER   = 0xFFFFC24B;
    private static final int COL_RED     = 0xFFFF4D4D;
    private static final int COL_TEXT_DIM = 0xFFB0B8C0;
    private static final int COL_FRAME   = 0xFF3A3F44;
    private static final int COL_BAR_BG  = 0xFF16181B;

    private FeStatusWidget() {}

    /**
     * Must stay equal to the height draw advances by, or layouts reserved with it will overlap or
     * leave a gap.
     */
    public static int height(@Nullable FeConsumer consumer) {
        if (consumer == null || !consumer.shouldDisplay()) return 0;
        return 32;
    }

    public static int draw(GuiGraphics g, Font font, int x, int y, int width, @Nullable FeConsumer consumer) {
        // Nothing is drawn and y is returned unchanged, matching a height of 0.
        if (consumer == null || !consumer.shouldDisplay()) return y;

        boolean requiresPower = consumer.requiresPower();
        boolean powered       = consumer.isPowered();
        boolean forcedOff     = consumer.lock() == FeLock.FORCE_OFF;
        // A forced-off switch hides load shedding so the panel reports only the switch.
        boolean loadShed      = requiresPower && consumer.isLoadShed() && !forcedOff;
        boolean noPower       = requiresPower && !powered;
        // Consumers that need no power show a full bar.
        float fillPct         = requiresPower ? consumer.fillPct() : 100F;

        // Priority: forced off is dim, no power without load shedding is red, load shedding or
        // brownout is amber, otherwise green.
        int accent = forcedOff
            ? COL_TEXT_DIM
            : (noPower && !loadShed
                ? COL_RED
                : ((loadShed || consumer.isBrownout()) ? COL_AMBER : COL_GREEN));

        g.drawString(font, "POWER", x, y, accent, true);

        String readout = requiresPower
            ? String.format(Locale.ROOT, "%,d / %,d FE",
                consumer.getEnergyStored(), consumer.getMaxEnergyStored())
            : "UNLIMITED";
        g.drawString(font, readout, x + width - font.width(readout), y, COL_TEXT_DIM, true);

        int barY = y + 10;
        g.fill(x, barY, x + width, barY + 6, COL_BAR_BG);
        // E.g. width 120 at 37.5% rounds to 45 pixels; clamping keeps readings outside 0 to 100
        // inside the bar.
        int fillW = Mth.clamp(
            Math.round(width * fillPct / 100F), 0, width);
        if (fillW > 0) g.fill(x, barY, x + fillW, barY + 6, accent);
        // Frame lines are drawn after the fill so they sit over its top and bottom edges.
        g.fill(x, barY, x + width, barY + 1, COL_FRAME);
        g.fill(x, barY + 5, x + width, barY + 6, COL_FRAME);

        int rowY = y + 19;
        // Only the first matching case draws: burst starvation, forced off, load shed, no power,
        // no power needed, then normal readings.
        if (requiresPower && consumer.isBurstStarved()) {
            g.fill(x, rowY - 1, x + width, rowY + 9, 0xFF8A4A10);
            String msg = "BURST > BUFFER";
            g.drawString(font, msg, x + (width - font.width(msg)) / 2, rowY, 0xFFFFE0B0, true);
        } else if (forcedOff) {
            g.fill(x, rowY - 1, x + width, rowY + 9, 0xFF23282F);
            String msg = "SWITCHED OFF AT THE DISTRIBUTION PANEL";
            g.drawString(font, msg, x + (width - font.width(msg)) / 2, rowY, COL_TEXT_DIM, true);
        } else if (loadShed) {
            String msg = powered
                ? String.format(Locale.ROOT, "LOAD SHED  (reserve %.0f%%)", fillPct)
                : "LOAD SHED";
            g.fill(x, rowY - 1, x + width, rowY + 9, 0xFF6A4A00);
            g.drawString(font, msg, x + (width - font.width(msg)) / 2, rowY, 0xFFFFE0B0, true);
        } else if (noPower) {
            // Alternates the red shade every 450 ms unless recharging.
            boolean pulse = (System.currentTimeMillis() / 450L) % 2 == 0;
            boolean recharging = consumer.isRecharging();
            g.fill(x, rowY - 1, x + width, rowY + 9, recharging ? 0xFF6A4A00 : (pulse ? COL_RED : 0xFF8A1010));
            String msg = recharging
                ? String.format(Locale.ROOT, "RECHARGING  %.0f%% / %d%%", fillPct, consumer.rebootThresholdPct())
                : "\u26a0 NO POWER \u26a0";
            g.drawString(font, msg, x + (width - font.width(msg)) / 2, rowY, 0xFFFFFFFF, true);
        } else if (!requiresPower) {
            String msg = "CREATIVE ENERGY  (no supply needed)";
            g.drawString(font, msg, x + (width - font.width(msg)) / 2, rowY, COL_TEXT_DIM, true);
        } else {
            FeConsumer.Settings saved = consumer.settings();
            int curAmps = consumer.measuredDrainFePerTick();
            // Measured draw wins; with none measured, the configured idle and active drains are
            // shown instead.
            String ampsLine = curAmps > 0
                ? String.format(Locale.ROOT, "Draw %,d FE/t", curAmps)
                : String.format(Locale.ROOT,
                    "Draw: %d idle / %d active FE/t",
                    saved.idleDrain(), saved.activeDrain());
            g.drawString(font, ampsLine, x, rowY, COL_TEXT_DIM, true);

            float loadFactor = consumer.appliedLoadMultiplier();
            String rightCol;
            // Right column shows, in order of preference, a load multiplier above 1.005, measured
            // input, the per-operation burst cost, or nothing.
            if (loadFactor > 1.005F) {
                rightCol = String.format(Locale.ROOT, "x%.2f", loadFactor);
            } else if (consumer.measuredInputFePerTick() > 0) {
                rightCol = String.format(Locale.ROOT, "In %,d",
                    consumer.measuredInputFePerTick());
            } else if (saved.burstCost() > 0) {
                rightCol = String.format(Locale.ROOT, "+%,d/op", saved.burstCost());
            } else {
                rightCol = "";
            }
            if (!rightCol.isEmpty())
                g.drawString(font, rightCol, x + width - font.width(rightCol), rowY, COL_TEXT_DIM, true);
        }

        return y + 32;
    }
}
