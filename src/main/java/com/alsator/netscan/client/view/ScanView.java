/*
 * Base class for the scanner's pages. It holds the shared ScanContext, the area from the last
 * layout and the pointer position from hover, and wraps each page's drawContent in an enter
 * animation. The expected order is layout before drawing, onEnter when the page is shown, then
 * update each tick to advance the reveal and draw to render it. Subclasses supply identity, icon
 * and content, and use card, stat and locked so every page draws the same card frames.
 */
package com.alsator.netscan.client.view;

import com.alsator.netscan.client.ScanContext;
import com.alsator.statsmk3.ui.Easing;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One page of the scanner. Every view has an identity, draws its own icon, and lays
 * out within an area it is handed:
 *
 * <pre>
 *   identity     id() and label() name it
 *   icon         drawIcon draws the page's symbol
 *   geometry     layout(area) positions the page and calls build
 *   motion       onEnter restarts the content reveal, update advances it, draw renders it
 *   interaction  pointer and key events, each returning whether the page consumed them
 * </pre>
 *
 * <p>Pages read the shared {@link ScanContext}.
 */
@OnlyIn(Dist.CLIENT)
public abstract class ScanView {
    protected final ScanContext ctx;

    /** The content area this view was last laid out against, set by {@link #layout}. */
    protected Rect area = Rect.EMPTY;

    /** Last pointer position, for hover states; tracked by {@link #hover}. */
    protected double mouseX;
    protected double mouseY;

    /**
     * Enter progress from 0 to 1, reset by onEnter and advanced by update; draw uses only its
     * first 0.28.
     */
    private float entered;

    protected ScanView(ScanContext ctx) { this.ctx = ctx; }

    /* ---- identity ---- */

    /** Stable identifier of the page. */
    public abstract String id();

    /** Display label of the page. */
    public abstract String label();

    /** Draws this page's symbol around (cx, cy) in the given colour. */
    public abstract void drawIcon(PanelSurface s, float cx, float cy, int color);

    /* ---- geometry ---- */

    /** Positions the view within its content area and builds cached layout. */
    public void layout(Rect area) {
        // area is set before build so that overrides can compute their rectangles from it.
        this.area = area;
        build();
    }

    /** Layout pass. Override to rebuild cached rectangles. */
    protected void build() {}

    /* ---- motion ---- */

    /** Restarts the enter motion. */
    public void onEnter() { entered = 0f; }

    /** Refreshes the hover position. */
    public void hover(double mouseX, double mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** Advances enter motion by the given delta. */
    public void update(float delta) {
        // Clamped at 1, so a large delta simply finishes the reveal.
        entered = Math.min(1f, entered + delta);
    }

    /**
     * Renders the page. While the enter motion runs, {@link #drawContent} is faded in
     * and lifted into place.
     */
    public final void draw(PanelSurface s) {
        // With reduced motion the page appears at full opacity at once. Otherwise the ease runs
        // over the first 0.28 of entered, e.g. entered 0.14 feeds 0.5 into Easing.expoOut.
        float fade = com.alsator.statsmk3.ui.Motion.reducedMotion()
                ? 1f : Easing.expoOut(Math.min(1f, entered / 0.28f));
        // A fully shown page skips the pose push and the alpha change.
        if (fade >= 1f) {
            drawContent(s);
            return;
        }
        s.pushPose();
        // Content starts 9 units low and rises as fade approaches 1.
        s.translate(0f, (1f - fade) * 9f);
        s.setAlpha(fade);
        drawContent(s);
        // Alpha is restored before the pop so later drawing on the shared surface is not left
        // faded.
        s.setAlpha(1f);
        s.popPose();
    }

    protected abstract void drawContent(PanelSurface s);

    /* ---- interaction: each returns true when the page consumed the event ---- */

    public boolean mouseClicked(double mx, double my, int button) { return false; }

    /**
     * Like mouseClicked, these defaults return false, so unhandled events pass on unless a page
     * overrides them.
     */
    public boolean mouseReleased(double mx, double my, int button) { return false; }

    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) { return false; }

    public boolean mouseScrolled(double mx, double my, double delta) { return false; }

    public boolean keyPressed(int key, int scan, int modifiers) { return false; }

    /* ---- shared card vocabulary, so pages stay visually one family ---- */

    /** Draws a titled card and returns its content area, below a tracked caption. */
    protected static Rect card(PanelSurface s, Rect r, String title) {
        // The caption sits 12 in and 7 down from the card's corner; the returned rect is inset so
        // content starts below it.
        s.card(r, 8f, -15658216, -14407374);
        s.text(Text.track(title), r.x + 12f, r.y + 7f,
                -10524813, 0.75f);
        return r.inset(12f, 22f, 12f, 12f);
    }

    /** A headline figure with its caption, for stat rows. */
    protected static void stat(PanelSurface s, Rect r, String caption, String value, int valueColor) {
        s.card(r, 8f, -15658216, -14407374);
        s.text(Text.track(caption), r.x + 12f, r.y + 7f, -10524813, 0.75f);
        // The value is cut to the card width less 12 units of padding on each side, at the same
        // 1.5 scale it is drawn with.
        s.text(Text.truncate(s, value, r.w - 24f, 1.5f),
                r.x + 12f, r.y + 20f, valueColor, 1.5f);
    }

    /** Draws a dimmed card naming the scanner that unlocks the feature. */
    protected static void locked(PanelSurface s, Rect r, String what, int level) {
        s.card(r, 8f, Tokens.alpha(-15658216, 0.6f), -14407374);
        // Names the scanner from ScanContext.unlockedBy(level), with "a" or "an" chosen by
        // article.
        String needs = what + " needs " + article(ScanContext.unlockedBy(level)) + " "
                + ScanContext.unlockedBy(level) + " scanner";
        s.textCenterV(Text.truncate(s, needs, r.w - 16f, 1f),
                r.centerX(), r.centerY(), -10524813, 1f);
        Shapes.roundedRectOutline(s, r, 8f, 1f, Tokens.alpha(-13486012, 0.5f));
    }

    private static String article(String word) {
        // Returns "an" when the word's first letter, upper-cased, is a vowel, and "a" otherwise.
        return "AEIOU".indexOf(Character.toUpperCase(word.charAt(0))) >= 0 ? "an" : "a";
    }
}
