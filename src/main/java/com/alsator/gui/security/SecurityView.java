/*
 * Base for every security view: subclasses supply identity, icon and drawing, and may override
 * input and update hooks that do nothing by default. beginFrame must run before draw. During draw,
 * the view calls hit to record a rect, the hit clip then in force, and an action, and click later
 * walks those records. Records live only until the next beginFrame, so a view must register every
 * region again each frame or that region stops being clickable.
 */
package com.alsator.gui.security;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One face of the SECURITY program.
 *
 * <p>Hit regions are registered by the view during {@link #draw} and consumed
 * by {@link #click}, so input works without the caller knowing what was drawn
 * where. {@link #beginFrame} clears the regions at the top of every frame, so
 * only what was drawn last stays clickable.
 */
@OnlyIn(Dist.CLIENT)
public abstract class SecurityView {

    /**
     * The shared context every subclass reads state from and sends changes through.
     */
    protected final SecurityContext ctx;

    protected SecurityView(SecurityContext ctx) { this.ctx = ctx; }

    public abstract String id();
    public abstract String label();
    /** The dock group this view sits under. */
    public String group() { return "control"; }
    public abstract void drawIcon(PanelSurface s, float cx, float cy, int color);

    /** A small count for the dock button, {@code -1} for none. */
    public int badge() { return -1; }

    /** Whether this view uses the dock. */
    public boolean usesDock() { return true; }

    /** Records the content area for this frame. */
    public void layout(Rect content) { this.area = content; }
    /**
     * Holds Rect.EMPTY until layout is first called.
     */
    protected Rect area = Rect.EMPTY;

    /** Draws the view and registers its hit regions. */
    public abstract void draw(PanelSurface s, float mouseX, float mouseY);

    /** Draws into the dock area; draws nothing by default. */
    public void drawDock(PanelSurface s, Rect dock, float mouseX, float mouseY) {}

    // ---- Input: regions are registered by the view during draw ----

    /** Called once at the top of every frame, before {@link #draw}. */
    public final void beginFrame() { hits.clear(); hitClip = null; }

    /**
     * Limits the hit regions registered from now on to {@code r}, until
     * {@link #popHitClip}. Only one clip is held at a time; they do not nest.
     */
    protected final void pushHitClip(Rect r) { hitClip = r; }
    /**
     * This clears the clip rather than restoring it, so pushing twice and popping once leaves no
     * clip at all.
     */
    protected final void popHitClip() { hitClip = null; }
    /**
     * beginFrame also resets this, so a clip left pushed at the end of draw does not carry into
     * the next frame.
     */
    private Rect hitClip;

    /** Register a clickable region. Call from {@link #draw}, every frame. */
    protected final void hit(Rect r, Runnable onClick) {
        // The clip in force is stored with the region, so later pushes or pops do not change
        // regions already registered.
        hits.add(new Hit(r, hitClip, onClick));
    }

    /** Whether the pointer is over {@code r}, inside the hit clip in force. */
    protected final boolean hot(Rect r, float mx, float my) {
        return r.contains(mx, my) && (hitClip == null || hitClip.contains(mx, my));
    }

    private final List<Hit> hits = new ArrayList<>();

    /**
     * The last registered region under the pointer runs its action.
     *
     * @return true if a region consumed the click.
     */
    public boolean click(double dx, double dy) {
        // Walking from the end means the region registered last, normally the one drawn on top,
        // takes the click when regions overlap. Only one action ever runs per click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            // A region whose bounds contain the point but whose stored clip does not, such as a
            // row scrolled outside its list, ignores the click.
            if (h.bounds().contains(dx, dy)
                && (h.clip() == null || h.clip().contains(dx, dy))) {
                h.action().run();
                return true;
            }
        }
        return false;
    }

    /** @return true if the view consumed the wheel. */
    public boolean scroll(double dx, double dy, double delta) { return false; }

    /** @return true if the view consumed the key. */
    public boolean keyPressed(int key, int scancode, int modifiers) { return false; }

    /** @return true if the view consumed the character. */
    public boolean charTyped(char c, int modifiers) { return false; }

    public void update(float dt) {}

    /** Called when this view becomes active. */
    public void onEnter() {}

    /**
     * clip is null when no hit clip was pushed at registration time.
     */
    protected record Hit(Rect bounds, Rect clip, Runnable action) {}
}
