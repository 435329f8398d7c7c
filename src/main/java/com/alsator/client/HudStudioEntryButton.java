/*
 * Draws a small animated tab-shaped button that runs a callback when clicked and re-reads its
 * theme and unsaved flag on every frame. Each renderWidget call resolves the theme, eases the
 * hover and press amounts toward their targets, and shifts the drawn rectangle from them. It then
 * layers the tab body, the centred glyph, the top-edge glint and, when the unsaved supplier
 * reports true, the rivet. All animation state lives in instance fields that only renderWidget
 * updates, so the motion advances once per rendered frame. The static colour helpers build and
 * adjust packed ARGB ints for the fills.
 */
package com.alsator.client;

import com.alsator.display.DisplayTheme;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Compact pill tab that opens the HUD Studio. Re-skins to the active
 * {@link DisplayTheme} live. A bolted metal tag: lifts a notch on hover,
 * sinks on press, carries an amber rivet while the layout is unsaved, and
 * runs a slow highlight sweep along its top edge.
 */
public class HudStudioEntryButton extends AbstractButton {
    private static final Component TOOLTIP =
        Component.literal("Open HUD Studio, design your in-game overlay");

    /**
     * Queried on every frame, so a theme change appears on the next render without rebuilding the
     * button; resolveTheme handles a null or throwing supplier.
     */
    private final Supplier<DisplayTheme> themeSupplier;
    private final Supplier<Boolean> unsavedSupplier;
    /**
     * May be null; onPress then does nothing.
     */
    private final Runnable onPress;

    /** Time of the first render in ms; anchors the idle highlight sweep. */
    private long firstRenderMs = -1L;
    /** Eased 0..1 hover amount, nudged toward the target each frame. */
    private float hoverProgress = 0f;
    /** Eased 0..1 press amount. */
    private float pressProgress = 0f;
    private boolean wasHovered = false;

    public HudStudioEntryButton(int x, int y, int width, int height,
        Supplier<DisplayTheme> themeSupplier, Supplier<Boolean> unsavedSupplier,
        Runnable onPress) {
        // The "HUD" message is what default narration reads; the visible face draws a glyph, never
        // this text.
        super(x, y, width, height, Component.literal("HUD"));
        this.themeSupplier = themeSupplier;
        // A null supplier is swapped for one returning false, so renderWidget can call get()
        // unguarded.
        this.unsavedSupplier = unsavedSupplier != null ? unsavedSupplier : () -> Boolean.FALSE;
        this.onPress = onPress;
        setTooltip(Tooltip.create(TOOLTIP));
    }

    @Override
    public void onPress() {
        if (onPress != null) onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        this.defaultButtonNarrationText(out);
    }

    @Override
    protected void renderWidget(GuiGraphics gfx, int mx, int my, float partialTick) {
        DisplayTheme t = resolveTheme();
        long now = System.currentTimeMillis();
        // Latched once, on the first frame; the glint phase is measured from here, so the first
        // sweep starts at the beginning of its cycle.
        if (firstRenderMs < 0) firstRenderMs = now;

        boolean hovered = isHovered();
        // Uses the raw left-button state and counts it only while hovered, so moving the cursor
        // off the button releases the sink even with the button held.
        boolean pressed = hovered && Minecraft.getInstance()
            .mouseHandler.isLeftPressed();

        // frame-step easing; the press eases twice as fast as the hover lift
        float dt = Math.min(0.1f, partialTick / 20f) + 0.016f;
        // At partialTick 0, dt is 0.016, so hover moves 0.096 per frame and reaches full lift in
        // about 11 frames, while press moves 0.192 and needs about 6.
        hoverProgress = approach(hoverProgress, hovered ? 1f : 0f, dt * 6f);
        pressProgress = approach(pressProgress, pressed ? 1f : 0f, dt * 12f);
        if (hovered && !wasHovered) { }
        wasHovered = hovered;

        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // hover lifts the tab out by shifting it left, press sinks it down.
        int lift = Math.round(hoverProgress * 2f);
        // Rounds to 0 or 1, so the one-pixel sink appears once pressProgress reaches 0.5.
        int sink = Math.round(pressProgress * 1f);

        int drawX = x - lift;   // left edge slid outward
        int drawY = y + sink;
        // Widening by lift cancels the left shift, so drawX + drawW always equals x + w.
        int drawW = w + lift;   // keep the right edge anchored
        int drawH = h;

        renderTab(gfx, t, drawX, drawY, drawW, drawH, hoverProgress, pressProgress);
        renderGlyph(gfx, t, drawX, drawY, drawW, drawH, hovered, now);

        // slow highlight glint sweeping the top edge, the "bolted metal catching light" read
        renderIdleGlint(gfx, drawX, drawY, drawW, drawH, now);

        // Boolean.TRUE.equals also treats a null answer as saved.
        if (Boolean.TRUE.equals(unsavedSupplier.get())) {
            // amber rivet near the top-right corner while the layout has unsaved changes
            int rx = drawX + drawW - 3, ry = drawY - 1;
            // The rivet follows the drawn rectangle, so it moves with lift and sink; ry sits one
            // pixel above the tab's top edge.
            renderUnsavedRivet(gfx, t, rx, ry, now);
        }
    }

    /**
     * Any exception from the supplier, or a null theme, falls back to DARK, so a failing supplier
     * cannot stop the button from drawing.
     */
    private DisplayTheme resolveTheme() {
        try {
            DisplayTheme tt = themeSupplier != null ? themeSupplier.get() : null;
            return tt != null ? tt : DisplayTheme.DARK;
        } catch (Throwable ex) {
            return DisplayTheme.DARK;
        }
    }

    /**
     * Steps toward target by at most maxDelta and never overshoots; for example, 0.95 toward 1
     * with a step of 0.096 yields exactly 1.
     */
    private static float approach(float cur, float target, float maxDelta) {
        if (cur < target) return Math.min(target, cur + maxDelta);
        if (cur > target) return Math.max(target, cur - maxDelta);
        return cur;
    }

    /**
     * The left three pixel columns are built from stepped fills that stand in for a rounded end.
     * Draw order matters: fills first, then the border, then the highlight, accent and press shade
     * on top.
     */
    private static void renderTab(GuiGraphics gfx, DisplayTheme t,
        int x, int y, int w, int h, float hover, float press) {
        int border = withAlpha(t.border, 235);
        int fillHi = withAlpha(t.tabBg, 245);
        int fillLo = withAlpha(t.bg, 245);

        // body fill, vertical gradient
        gfx.fillGradient(x + 3, y + 1, x + w - 1, y + h - 1, fillHi, fillLo);
        // rounded left edge
        gfx.fill(x + 1, y + 2, x + 1 + 3, y + h - 2, fillLo);
        gfx.fill(x, y + 4, x + 1, y + h - 4, fillLo);

        // borders, top, bottom, right edge, with 1px stepped corners on the left
        gfx.fill(x + 3, y, x + w, y + 1, border);             // top
        gfx.fill(x + 3, y + h - 1, x + w, y + h, border);     // bottom
        gfx.fill(x + w - 1, y + 1, x + w, y + h - 1, border); // right edge
        // stepped outline of the rounded left side
        gfx.fill(x + 3, y + 1, x + 3 + 1, y + 2, border);     // top step
        gfx.fill(x + 1, y + 2, x + 2, y + 4, border);         // step into rounded side
        gfx.fill(x, y + 4, x + 1, y + h - 4, border);         // round far edge
        gfx.fill(x + 1, y + h - 4, x + 2, y + h - 2, border);
        gfx.fill(x + 3, y + h - 2, x + 3 + 1, y + h - 1, border);

        // hover highlight along the raised top edge
        int hi = withAlpha(blend(t.text, t.tabSel, 0.35f), Math.round(70 + 90 * hover));
        // Alpha runs from 70 at rest to 160 at full hover. The colour is 35% of the way from text
        // to tabSel.
        gfx.fill(x + 3 + 1, y + 1, x + w - 1, y + 2, hi);

        // hover accent along the top, bottom and right edges, fading with hover amount
        if (hover > 0.01f) {
            // Full hover gives alpha 140; a full press cuts it by 40%, to 84.
            int acc = withAlpha(t.accent, Math.round(140 * hover * (1f - press * 0.4f)));
            gfx.fill(x + 3 + 1, y + 2, x + w - 2, y + 3, acc);
            gfx.fill(x + 3 + 1, y + h - 3, x + w - 2, y + h - 2, acc);
            gfx.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, acc);
        }

        // press compression: subtle inset shade along the top
        if (press > 0.01f) {
            // Black at up to 60 alpha darkens the top row as the press deepens.
            int shade = withAlpha(0xFF000000, Math.round(60 * press));
            gfx.fill(x + 3, y + 1, x + w - 1, y + 2, shade);
        }
    }

    /**
     * Everything is placed from the integer centre of the drawn rectangle, so the glyph shifts
     * with lift and sink.
     */
    private static void renderGlyph(GuiGraphics gfx, DisplayTheme t,
        int x, int y, int w, int h, boolean hovered, long now) {
        // tiny layout icon drawn in accent + text weights
        int cx = x + w / 2, cy = y + h / 2;

        // Switches on the raw hovered flag rather than the eased amount, so the brighter colour
        // appears at once.
        int glyphCol = hovered ? brighten(t.accent, 35) : t.accent;
        int textCol = withAlpha(t.text, hovered ? 230 : 190);

        // 1px X glyph, reads as a tiny cross-hatch on a layout
        gfx.fill(cx - 4, cy - 3, cx - 3, cy - 2, textCol);
        gfx.fill(cx - 3, cy - 2, cx - 2, cy - 1, textCol);
        gfx.fill(cx - 2, cy - 1, cx - 1, cy, textCol);
        gfx.fill(cx - 1, cy, cx,     cy + 2, textCol);
        gfx.fill(cx + 3, cy - 3, cx + 4, cy - 2, textCol);
        gfx.fill(cx + 2, cy - 2, cx + 3, cy - 1, textCol);
        gfx.fill(cx + 1, cy - 1, cx + 2, cy, textCol);
        gfx.fill(cx,     cy, cx + 1, cy + 2, textCol);

        gfx.fill(cx - 1, cy - 4, cx + 1, cy - 3, glyphCol);   // top tick
        gfx.fill(cx - 1, cy + 2, cx,     cy + 3, glyphCol);   // bottom tick L
        gfx.fill(cx,     cy + 2, cx + 1, cy + 3, glyphCol);   // bottom tick R

        // mini "chart" box
        int bx = x + w - 5, by = cy - 2;
        // A 4x4 outlined box whose left edge is 5 pixels from the drawn right edge, spanning cy-2
        // to cy+2.
        gfx.fill(bx, by, bx + 4, by + 1, textCol);
        gfx.fill(bx, by + 3, bx + 4, by + 4, textCol);
        gfx.fill(bx, by, bx + 1, by + 4, textCol);
        gfx.fill(bx + 3, by, bx + 4, by + 4, textCol);
        // The 2x2 interior is filled in the glyph colour, stronger while hovered.
        gfx.fill(bx + 1, by + 1, bx + 3, by + 3, withAlpha(glyphCol, hovered ? 220 : 150));
    }

    /**
     * With a 3000 ms period, the first 60% (1800 ms) is the sweep and the remaining 1200 ms is a
     * pause.
     */
    private void renderIdleGlint(GuiGraphics gfx, int x, int y, int w, int h, long now) {
        // a faint bright dash that sweeps the top edge on a slow period
        long period = 3000L;
        float p = ((now - firstRenderMs) % period) / (float) period;
        if (p > 0.6f) return; // pause between sweeps
        // For example, p = 0.3 gives tp = 0.5, which puts the dash at the middle of the top edge
        // (x + 4 + round(0.5 * (w - 8))) with peak alpha 140.
        float tp = p / 0.6f;
        int gx = x + 4 + Math.round(tp * (w - 8));
        int a = Math.round(140 * (1f - Math.abs(tp - 0.5f) * 2f));
        // At tp 0 or 1 the alpha falls to 0, so nothing is drawn at either end of the sweep.
        if (a <= 0) return;
        gfx.fill(gx, y + 1, gx + 2, y + 2, withAlpha(0xFFFFFFFF, a));
    }

    /**
     * Draws a five-pixel-wide, four-row diamond with a white centre column, then lays a
     * translucent halo over the same block.
     */
    private static void renderUnsavedRivet(GuiGraphics gfx, DisplayTheme t,
        int rx, int ry, long now) {
        // pulsing amber diamond; the halo alpha breathes with time
        int osc = (int) ((Math.sin(now / 350.0) + 1.0) * 60.0); // 0..120
        // Alpha of the white centre column drawn over the diamond.
        int a = 200;
        int rivet = 0xFFFFB347; // warm amber, separate from the theme accent so it never collides
        gfx.fill(rx - 1, ry,     rx + 2, ry + 1, rivet);
        gfx.fill(rx - 2, ry + 1, rx + 3, ry + 3, rivet);
        gfx.fill(rx - 1, ry + 3, rx + 2, ry + 4, rivet);
        gfx.fill(rx,     ry + 1, rx + 1, ry + 3, withAlpha(0xFFFFFFFF, a));
        // soft halo: a wider translucent block
        int halo = withAlpha(rivet, 40 + osc);
        // The halo alpha is 40 + osc, between 40 and 160, following a sine that repeats roughly
        // every 2.2 seconds (2π × 350 ms).
        gfx.fill(rx - 2, ry,     rx + 3, ry + 4, halo);
    }

    // ---- colour helpers ----------------------------------------------

    private static int withAlpha(int rgb, int alpha) {
        // Discards the incoming alpha and clamps the new one; for example, an alpha of 300 becomes
        // 255.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds amount to each of R, G and B, clamped to 0..255, and keeps alpha unchanged.
     */
    private static int brighten(int argb, int amount) {
        int a = (argb >>> 24) & 0xFF;
        int r = Mth.clamp(((argb >> 16) & 0xFF) + amount, 0, 255);
        int g = Mth.clamp(((argb >> 8) & 0xFF) + amount, 0, 255);
        int b = Mth.clamp((argb & 0xFF) + amount, 0, 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Interpolates every channel, alpha included, truncating toward zero. With t = 0.35 and a
     * channel going from 0 to 200, the result is 70.
     */
    private static int blend(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (aa * (1 - t) + ba * t);
        int rr = (int) (ar * (1 - t) + br * t);
        int rg = (int) (ag * (1 - t) + bg * t);
        int rbb = (int) (ab * (1 - t) + bb * t);
        return (r << 24) | (rr << 16) | (rg << 8) | rbb;
    }
}
