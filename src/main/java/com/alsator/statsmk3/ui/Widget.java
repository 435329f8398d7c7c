/*
 * Holds the shared state and mouse routing for on-screen widgets. The host passes mouse events in;
 * they update the hovered and pressed flags and call the onMouseDown and onClick hooks, and update
 * steps the hover and press springs toward those flags every frame. A click fires only on release
 * inside the bounds after a press that also began inside, and hiding, disabling or moving off the
 * widget clears the flags so a stale press cannot click later.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Base class for interactive widgets: bounds, visibility, enablement and
 * hover/press tracking, with hover and press amounts eased by springs.
 * Subclasses draw themselves and react through {@link #onMouseDown} and
 * {@link #onClick}.
 */
@OnlyIn(Dist.CLIENT)
public abstract class Widget {

    protected Rect bounds = Rect.EMPTY;
    protected boolean visible = true;
    protected boolean enabled = true;

    protected final Spring hover = Spring.ui(0f);
    protected final Spring press = Spring.ui(0f);

    private boolean hovered;
    private boolean pressed;

    public Rect bounds() { return bounds; }

    /**
     * null becomes Rect.EMPTY, so bounds is never null for contains or draw.
     */
    public Widget setBounds(Rect rect) { this.bounds = rect == null ? Rect.EMPTY : rect; return this; }

    public boolean visible() { return visible; }

    public Widget setVisible(boolean visible) {
        this.visible = visible;
        // Clearing both flags lets the springs ease out and stops a later release from counting as
        // a click.
        if (!visible) { hovered = false; pressed = false; }
        return this;
    }

    public boolean enabled() { return enabled; }

    public Widget setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) { hovered = false; pressed = false; }
        return this;
    }

    public boolean isHovered() { return hovered; }

    /** 0→1 as the hover spring rises. */
    public float hoverAmount() { return hover.value(); }

    /** 0→1 as the press spring rises. */
    public float pressAmount() { return press.value(); }

    /** Steps the hover and press springs, then runs {@link #onUpdate}. */
    public void update(float dt) {
        // The springs are stepped before onUpdate, so subclasses read this frame's hover and press
        // values.
        hover.set(hovered ? 1f : 0f).step(dt);
        press.set(pressed ? 1f : 0f).step(dt);
        onUpdate(dt);
    }

    /** Per-frame hook; runs after the hover and press springs step. */
    protected void onUpdate(float dt) {}

    public abstract void draw(PanelSurface g);

    public boolean mouseMoved(double mx, double my) {
        boolean before = hovered;
        hovered = visible && enabled && bounds.contains(mx, my);
        // Moving off the widget drops the press, so moving back and releasing does not click.
        if (!hovered && before) pressed = false;
        return hovered;
    }

    public boolean mouseDown(double mx, double my, int button) {
        if (!visible || !enabled || !bounds.contains(mx, my)) return false;
        // pressed is set for any button inside bounds before the hook runs, even if the hook
        // declines the button.
        pressed = true;
        return onMouseDown(mx, my, button);
    }

    public boolean mouseUp(double mx, double my, int button) {
        boolean wasPressed = pressed;
        // pressed is cleared first, even when the widget is hidden or disabled, so no press
        // carries over to the next click.
        pressed = false;
        if (!visible || !enabled) return false;
        // Both the press and the release must be inside bounds; a drag that leaves and comes back
        // counts only if no mouseMoved call reported the exit.
        if (wasPressed && bounds.contains(mx, my)) return onClick(mx, my, button);
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double scrollY) {
        return false;
    }

    /** Key press routing — false passes the key on. */
    public boolean keyPressed(int key, int scan, int mods) {
        return false;
    }

    /** Typed-character routing — false passes the character on. */
    public boolean charTyped(char chr, int mods) {
        return false;
    }

    /** Mouse-down on the widget; the default consumes it. */
    protected boolean onMouseDown(double mx, double my, int button) {
        return true;
    }

    /** Click released over the widget. */
    protected boolean onClick(double mx, double my, int button) {
        return false;
    }
}
