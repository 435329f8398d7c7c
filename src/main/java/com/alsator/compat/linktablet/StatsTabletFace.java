/*
 * Paints the tablet face in the face's own coordinate space, whose size comes from the context.
 * The title is always drawn first. Without a pairing or a live reading from StatsStressReadout,
 * the face stops at "no link". Otherwise it draws a smoothed percentage in the load colour and a
 * bar along the bottom edge.
 */
package com.alsator.compat.linktablet;

import com.alsator.client.StressometerHudReadout;
import com.alsator.client.hud.HudInterpolation;
import com.modpack.linktablet.api.client.TabletFaceContext;
import com.modpack.linktablet.theme.ScreenTheme;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints the tablet face for the paired Stats Display Panel: a title, the stress percentage and
 * a load bar, or "no link" when there is no reading.
 */
@OnlyIn(Dist.CLIENT)
final class StatsTabletFace {

    private StatsTabletFace() {}

    static void paint(TabletFaceContext ctx) {
        float w = ctx.width();
        float h = ctx.height();
        ScreenTheme t = ctx.theme();

        ctx.text("STATS", w / 2f, 0.6f, 1.7f, t.textMuted);

        // Checking the pairing first skips resolving a panel when none is linked; a missing link
        // and missing data both end at the same message.
        StressometerHudReadout ro = StatsTabletPairing.getPaired() == null
                ? null : StatsStressReadout.paired();
        if (ro == null) {
            ctx.text("no link", w / 2f, h / 2f - 1f, 2.0f, t.textFaint);
            return;
        }

        // Smoothed between ticks; each tablet keys its interpolation by its own block position.
        float pct = HudInterpolation.smooth(
                ctx.blockEntity() != null
                        ? "linktablet.face." + ctx.blockEntity().getBlockPos().asLong()
                        : "linktablet.face",
                ro.stressPercent());
        int col = loadColor(pct, ro.overstressed());

        // The percentage text scales with the face height but never drops below 3.0; e.g. h=10
        // gives max(3.0, 3.4) = 3.4.
        ctx.text(String.format(Locale.ROOT, "%.0f%%", pct), w / 2f, h * 0.30f,
                Math.max(3.0f, h * 0.34f), col);

        // Load bar along the bottom edge.
        float barH = Math.max(1.4f, h * 0.13f);
        float barY = h - barH - 1.2f;
        // The bar keeps 1.4 on each side, because its width is w minus 2.8, and 1.2 below it.
        float barW = w - 2.8f;
        ctx.fill(1.4f, barY, barW, barH, t.surfaceLo);
        // e.g. w=20 and pct=50 give barW 17.2 and a fill of 8.6; a pct over 100 is clamped to full
        // width.
        float fill = barW * Math.max(0f, Math.min(1f, pct / 100f));
        // A zero fill skips the draw call entirely.
        if (fill > 0f) ctx.fill(1.4f, barY, fill, barH, col);
    }

    /**
     * Same thresholds as the overlay's copy; keep the two in step so the face and the overlay
     * colour a reading alike.
     */
    private static int loadColor(float pct, boolean overstressed) {
        if (overstressed || pct >= 85f) return 0xFFFF4D4D;
        if (pct >= 60f)                 return 0xFFE0AA46;
        return 0xFF4ADE80;
    }
}
