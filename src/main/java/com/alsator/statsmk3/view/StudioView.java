/*
 * Defines a Studio page: each subclass rebuilds its widget list in build whenever layout gives it
 * an area, and paints extra content in drawContent. The base class fades and slides everything in
 * after onEnter, timing this from the elapsed seconds that update adds. Input goes to the widgets
 * first, in reverse list order for presses, drags and scrolls, and only falls back to onMouseDown
 * or onScroll when no widget takes it.
 */
package com.alsator.statsmk3.view;

import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * <b>One page of the Studio.</b>
 *
 * <p>A view is the unit of organisation. It owns the widgets for its page.
 *
 * <p>Widgets are built per {@link #layout} rather than in a constructor so they
 * can be rebuilt when the window is resized.
 */
@OnlyIn(Dist.CLIENT)
public abstract class StudioView {

    protected final StudioContext ctx;
    /**
     * Empty until the first layout call.
     */
    protected Rect area = Rect.EMPTY;
    protected final List<Widget> widgets = new ArrayList<>();

    /** Seconds since this view became active, for the entrance animation. */
    private float enterElapsed = 1f;

    protected StudioView(StudioContext ctx) {
        this.ctx = ctx;
    }

    public abstract String id();

    public abstract String label();

    /** Draw this page's icon in the rail. */
    public abstract void drawIcon(PanelSurface s, float cx, float cy, int color);

    // MARK: lifecycle

    public void layout(Rect area) {
        this.area = area;
        // Cleared before build, so a rebuild replaces the old widgets instead of adding a second
        // set.
        widgets.clear();
        build();
    }

    protected abstract void build();

    protected abstract void drawContent(PanelSurface s);

    /** Called each time the user navigates here. */
    public void onEnter() {
        // Starts at 1 instead of 0, the same value settle sets, so a view that was never entered
        // is not drawn mid-animation.
        enterElapsed = 0f;
    }

    /** Put the entrance instantly at rest. Used when a rebuild must not animate. */
    public void settle() {
        enterElapsed = 1f;
    }

    public void update(float dt) {
        enterElapsed += dt;
        for (Widget w : widgets) w.update(dt);
    }

    /**
     * True while a text field here is gathering typing. The shell checks this
     * before letting number keys change pages, so numbers can still be typed
     * into a field, while the page shortcuts keep working on every screen that
     * is not asking for text.
     */
    public boolean capturesTyping() { return false; }

    /** Whether this page draws the station dock. */
    public boolean usesDock() { return true; }

    /** Entrance progress for the i-th child, staggered by index. */
    protected float enterProgress(int index) {
        return Motion.stagger(enterElapsed, index);
    }

    // MARK: render

    public void draw(PanelSurface s) {
        // A short entrance: content settles up under a fading curtain instead
        // of flipping open.
        float p = Motion.stagger(enterElapsed, 0);
        // The same progress drives both opacity and offset, so content and widgets fade together
        // as one layer.
        s.setAlpha(p);
        // Near the end, the pose push and the translate are skipped.
        if (p < 0.999f) {
            s.pushPose();
            // Content starts up to 9 units low; at half progress it sits 4.5 units down.
            s.translate(0, (1f - p) * 9f);
            drawContent(s);
            drawWidgets(s);
            s.popPose();
        } else {
            drawContent(s);
            drawWidgets(s);
        }
        // Restored so the shell's dock, drawn next, is fully opaque.
        s.setAlpha(1f);
    }

    private void drawWidgets(PanelSurface s) {
        // Widgets draw at view opacity, so overlays never fade one by one.
        for (Widget w : widgets) w.draw(s);
    }

    // MARK: input routing

    public boolean mouseMoved(double mx, double my) {
        boolean consumed = false;
        // Every widget sees the move even after one consumes it, so hover can clear on widgets the
        // pointer has left.
        for (Widget w : widgets) consumed |= w.mouseMoved(mx, my);
        return consumed;
    }

    public boolean mouseDown(double mx, double my, int button) {
        // Reverse order gives the widget added last, which is drawn on top, the first chance at
        // the press.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i).mouseDown(mx, my, button)) return true;
        }
        return onMouseDown(mx, my, button);
    }

    /** Background hit for views that are more than a pile of widgets. */
    protected boolean onMouseDown(double mx, double my, int button) { return false; }

    public boolean mouseUp(double mx, double my, int button) {
        boolean consumed = false;
        // Every widget is told of the release, so a press or drag that began on one widget ends
        // there even if another consumes the release.
        for (int i = widgets.size() - 1; i >= 0; i--) consumed |= widgets.get(i).mouseUp(mx, my, button);
        return consumed;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i).mouseDragged(mx, my, button, dx, dy)) return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i).mouseScrolled(mx, my, amount)) return true;
        }
        return onScroll(mx, my, amount);
    }

    /** Wheel over open page space: how a view scrolls its content. */
    protected boolean onScroll(double mx, double my, double amount) { return false; }

    public boolean keyPressed(int key, int scan, int mods) {
        // Keys and typed characters go in forward order, unlike the mouse, and stop at the first
        // widget that consumes them.
        for (Widget w : widgets) if (w.keyPressed(key, scan, mods)) return true;
        return false;
    }

    public boolean charTyped(char c, int mods) {
        for (Widget w : widgets) if (w.charTyped(c, mods)) return true;
        return false;
    }
}
