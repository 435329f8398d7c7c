/*
 * Keeps up to three short messages and draws them as a stack in the bottom-right corner of the
 * given bounds. push appends a timestamped entry and drops the oldest beyond the limit. draw
 * discards expired entries, then walks from newest to oldest, passing each entry's alpha through
 * Ease.ease before drawing it. Alpha state lives on each entry, so it only changes when draw is
 * called.
 */
package com.alsator.gui.pdu;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Transient, non-blocking feedback messages.
 *
 * <p>Stacks bottom-right, shows for {@link #LIFE_MS}, then fades out over
 * {@link #FADE_MS}. Pure client state; never interacts (no hitboxes) so it
 * cannot eat clicks.
 */
public final class PduToast {

    public enum Severity { INFO, WARN, OK }

    private static final int MAX = 3;
    private static final long LIFE_MS = 2400;
    private static final long FADE_MS = 400;

    private static final class Entry {
        final String text;
        final Severity severity;
        final long bornMs;
        float shownAlpha = 0f;

        Entry(String text, Severity severity, long bornMs) {
            this.text = text;
            this.severity = severity;
            this.bornMs = bornMs;
        }
    }

    private final Deque<Entry> entries = new ArrayDeque<>();

    public void push(String text, Severity severity) {
        entries.addLast(new Entry(text, severity, Util.getMillis()));
        // Example: a fourth push removes the oldest entry, leaving the three newest.
        while (entries.size() > MAX) {
            entries.removeFirst();
        }
    }

    public void draw(GuiGraphics g, Font font, PduRect bounds, float pt) {
        long now = Util.getMillis();
        // An entry is removed once its age passes LIFE_MS plus FADE_MS, 2800 ms. Its target alpha
        // already drops to 0 after 2400 ms.
        entries.removeIf(e -> now - e.bornMs > LIFE_MS + FADE_MS);
        if (entries.isEmpty()) {
            return;
        }

        int y = bounds.bottom() - PduTheme.GAP;
        // Newest at the bottom... draw from the newest upward.
        for (Iterator<Entry> it = entries.descendingIterator(); it.hasNext(); ) {
            Entry e = it.next();
            long age = now - e.bornMs;
            float target = age > LIFE_MS ? 0f : 1f;
            e.shownAlpha = Ease.ease(e.shownAlpha, target, 0.35f, pt);
            float a = Mth.clamp(e.shownAlpha, 0f, 1f);
            // Faded entries are skipped before y moves, so they stop taking vertical space and the
            // others close up.
            if (a < 0.02f) {
                continue;
            }

            int w = font.width(e.text) + 16;
            int h = 14;
            // Fading entries shift right by up to PAD: at alpha 0.5 the offset is 5 px.
            int slide = Math.round((1f - a) * PduTheme.PAD);
            int x = bounds.right() - PduTheme.GAP - w + slide;
            y -= h;

            int alpha = Math.round(a * 255);
            int color = switch (e.severity) {
                case WARN -> PduTheme.WARN;
                case OK -> PduTheme.OK;
                default -> PduTheme.INFO;
            };
            // The background alpha peaks at 232 rather than 255, so even a fully shown toast stays
            // slightly translucent.
            g.fill(x, y, x + w, y + h, PduTheme.withAlpha(PduTheme.BG_RAISED, Math.round(a * 232)));
            PduTheme.outline(g, x, y, w, h, PduTheme.withAlpha(color, alpha));
            g.fill(x, y, x + 2, y + h, PduTheme.withAlpha(color, alpha));
            g.drawString(font, e.text, x + 6, y + 3, PduTheme.withAlpha(PduTheme.TEXT, alpha), false);
            y -= PduTheme.BASE;
        }
    }
}
