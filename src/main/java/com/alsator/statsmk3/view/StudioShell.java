/*
 * Frames the Studio editor window, keeps one list of page views and routes every frame, draw and
 * input event to whichever view is active. layout builds the list (eight built-in pages, then
 * add-on pages from Mk3PageRegistry), reusing earlier instances by id, so it must run before
 * update, draw or any input call, since active() reads from that list. update ticks the shared
 * context and stores one PanelModel in ctx.currentModel, which the title bar, the active view and
 * the dock preview all read during draw. Add-on pages are re-checked about once a second, but
 * never while the mouse is held.
 */
package com.alsator.statsmk3.view;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.power.FeConsumer;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.page.Mk3Page;
import com.alsator.statsmk3.page.Mk3PageRegistry;
import com.alsator.statsmk3.paint.Lod;
import com.alsator.statsmk3.paint.PanelModel;
import com.alsator.statsmk3.paint.PanelPainter;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * <b>The Studio shell.</b>
 *
 * <p>This owns the window chrome and a single {@link PanelModel} per frame.
 * The dock preview and the active view are drawn from that same model in the
 * same frame.
 *
 * <p>The shell also owns the view registry and the navigation. Everything that
 * actually <em>does</em> something lives in a {@link StudioView}; this class
 * only composes and routes.
 */
@OnlyIn(Dist.CLIENT)
public class StudioShell {

    /**
     * Full-window wash painted first in draw, under the shadowed work card.
     */
    private static final int DIM = 0xC0070A0E;

    protected final StudioContext ctx;
    private final List<StudioView> views = new ArrayList<>();
    /**
     * A position in views, not an id: a rebuild can shift positions, so page refresh finds the
     * same page again by id.
     */
    private int activeIndex;

    /** Which pages existed when the views were last built. */
    private String pageSignature = "";

    /** Seconds until the next check that the add-on pages are unchanged. */
    private float pageRecheck;

    /** While the mouse is held, never rebuild views out from under a widget. */
    private boolean pointerDown;

    /**
     * The block entity argument is not stored; the panel is reached through ctx.panel everywhere.
     */
    public StudioShell(StatsDisplayPanelBE be, StudioContext ctx) {
        this.ctx = ctx;
    }

    public StudioContext context() { return ctx; }
    public List<StudioView> views() { return views; }
    public int activeIndex() { return activeIndex; }

    // MARK: layout

    private StudioLayout box = StudioLayout.of(0, 0);

    /** The railed body area for the active view, valid after {@link #layout}. */
    public StudioLayout box() { return box; }

    /** Animated position of the rail indicator (view index, fractional). */
    private final Spring railIndicator = new Spring(0, 120, 21f, 1f);

    /**
     * Can run again for a resize or a page refresh; each run replaces box, rebuilds the list and
     * re-lays-out every view, including reused ones.
     */
    public void layout(float width, float height) {
        box = StudioLayout.of(width, height);

        // Reuse a view whose id survived the rebuild so its state follows the
        // panel. Only a view whose page is new is created fresh.
        List<StudioView> previous = new ArrayList<>(views);
        // The copy must be taken before clearing, or reuse would find nothing and every view would
        // lose its state.
        views.clear();
        views.add(reuse(previous, "sources", SourcesView::new));
        views.add(reuse(previous, "compose", ComposeView::new));
        views.add(reuse(previous, "instruments", InstrumentsView::new));
        views.add(reuse(previous, "style", StyleView::new));
        views.add(reuse(previous, "screen", ScreenView::new));
        views.add(reuse(previous, "alerts", AlertsView::new));
        views.add(reuse(previous, "live", LiveView::new));
        views.add(reuse(previous, "web", WebView::new));

        // Installed add-on pages join at the end of the rail, in registry
        // order, and share the same context as the built-in views.
        for (Mk3Page page : Mk3PageRegistry.pagesForPanel(ctx.panel)) {
            // A lambda rather than a method reference, so each page's own create is captured per
            // iteration.
            views.add(reuse(previous, page.id(), context -> page.create(context)));
        }
        // Stored so refreshPagesIfChanged can tell when the installed pages differ from the ones
        // these views were built for.
        pageSignature = Mk3PageRegistry.signatureFor(ctx.panel);

        for (StudioView view : views) {
            // Each view is given the dock-sized or the wide area, according to its own usesDock.
            view.layout(box.viewArea(view.usesDock()));
        }
        // The list always holds at least the eight built-ins, so this clamp stays in range; with
        // 12 views, index 11, and a page removed, the index becomes 10.
        activeIndex = Math.min(activeIndex, views.size() - 1);
        railIndicator.jump(activeIndex);
        // Runs on every layout, so a resize restarts the active view's entrance; the page refresh
        // settles it afterwards.
        active().onEnter();
    }

    /** The retained view for {@code id}, or a fresh one when it is new. */
    private StudioView reuse(List<StudioView> previous, String id,
                             Function<StudioContext, StudioView> make) {
        // First match wins, so if two pages share an id, the same instance would be added twice.
        for (StudioView v : previous) if (id.equals(v.id())) return v;
        return make.apply(ctx);
    }

    /**
     * pageRecheck starts at zero, so the first update checks right away, and later checks come one
     * second apart.
     */
    private void refreshPagesIfChanged(float dt) {
        pageRecheck -= dt;
        if (pageRecheck > 0) return;
        // Never tear the views out from under a mouse that is held: the press
        // would lose its target. The next frame after release notices.
        if (pointerDown) return;
        // Reached only when the pointer is up; while it is held, the timer stays at or below zero,
        // so the check runs on the first frame after release.
        pageRecheck = 1f;

        if (Mk3PageRegistry.signatureFor(ctx.panel).equals(pageSignature)) return;

        // Keep the user on the page they were reading rather than snapping to
        // Sources every time an addon arrives.
        String keep = active().id();
        // Reuses the current size; layout clamps activeIndex and calls onEnter before the kept id
        // is looked up again.
        layout(box.width, box.height);
        for (int i = 0; i < views.size(); i++) {
            // If the kept page was removed, the clamped index from layout stays.
            if (views.get(i).id().equals(keep)) { activeIndex = i; railIndicator.jump(i); break; }
        }
        // Cancels the entrance restarted by layout, so an add-on arriving does not replay the
        // animation.
        active().settle();
    }

    /**
     * Clamped so a stale index cannot throw, but the list must already be built by layout.
     */
    public StudioView active() { return views.get(Math.max(0, Math.min(activeIndex, views.size() - 1))); }

    public void setActive(int index) {
        // Picking the current page again is ignored, which keeps its entrance animation from
        // restarting.
        if (index == activeIndex || index < 0 || index >= views.size()) return;
        activeIndex = index;
        // Navigation calls set on the indicator, where rebuilds call jump.
        railIndicator.set(index);
        active().onEnter();
    }

    /** Activate a view by id. Returns whether it was found. */
    public boolean setActive(String id) {
        // Pages beyond the rail's capacity or past key 9 can still be reached through this.
        for (int i = 0; i < views.size(); i++) if (views.get(i).id().equals(id)) { setActive(i); return true; }
        return false;
    }

    // MARK: frame

    public void update(float dt) {
        // Order matters: the context ticks first, and then the single model is built before the
        // view update, so everything in this frame sees the same data.
        ctx.tick(dt);
        // ONE model. The preview column and the active view read this same
        // object this frame.
        ctx.currentModel = ctx.model(Lod.FULL.historyBudget());
        railIndicator.step(dt);
        refreshPagesIfChanged(dt);
        // Only the active view gets time; inactive views keep their elapsed entrance time frozen.
        active().update(dt);
    }

    public void draw(PanelSurface s, double mouseX, double mouseY) {
        s.rect(0, 0, box.width, box.height, DIM);

        // The work card: an island on the dim, not an edge-to-edge sheet.
        s.shadow(box.root.inset(-6), 18, 22, 0xB0000000);
        s.card(box.root, 12, 0xFF111318, 0xFF323844);

        drawTitlebar(s);
        drawRail(s, mouseX, mouseY);

        // A view that opts out of the dock is clipped to wideWork, and the dock is then never
        // drawn over it.
        boolean full = active().usesDock();
        // No dock means the view owns the whole right area, including the strip
        // that would otherwise have been the preview column.
        boolean dock = full && box.hasDock();
        s.clip(full ? box.work : box.wideWork);
        active().draw(s);
        s.unclip();

        // Drawn after the view so the dock sits on top of anything the view painted near the edge.
        if (dock) drawDock(s, ctx.currentModel);
    }

    // MARK: chrome

    private void drawTitlebar(PanelSurface s) {
        Rect t = box.titlebar();
        s.hairlineH(t.x + 1, t.bottom() - 1, t.w - 2, 0xFF242932);

        float x = t.x + 12;
        // Vertically centres one line of text at scale 1 in the title bar.
        float y = t.centerY() - Text.lineHeight(1f) * 0.5f;
        s.text("STATS DISPLAY ", x, y, 0xFFECEEF2, 1f);
        float mark = x + s.textWidth("STATS DISPLAY ", 1f);
        s.text("MK III", mark, y, 0xFFFF5C90, 1f);

        // Panel size in blocks, as a quiet badge after the title.
        String meta = Math.max(1, ctx.panel.getMultiblockWidth())
                + " x " + Math.max(1, ctx.panel.getMultiblockHeight());
        float metaW = s.textWidth(meta, 0.75f) + 16;
        // The badge is placed after the width of the whole title measured at scale 1, plus a
        // 12-unit gap.
        Rect metaBox = new Rect(x + s.textWidth("STATS DISPLAY MK III", 1f) + 12,
                t.centerY() - 9, metaW, 18);
        s.card(metaBox, 9, 0xFF171A21, 0xFF242932);
        s.textCenterV(meta, metaBox.centerX(), metaBox.centerY(), 0xFF98A0AD, 0.75f);

        PanelModel m = ctx.currentModel;
        // The badge above is drawn even without a model; only the status pill and the FE readout
        // need one.
        if (m == null) return;

        String status = m.status;
        float sw = s.textWidth(status, 0.75f) + 24;
        // Right-aligned 12 units from the edge; a status 40 units wide gives a pill 64 wide that
        // starts 76 units left of t.right().
        Rect sb = new Rect(t.right() - 12 - sw, t.centerY() - 9, sw, 18);
        s.card(sb, 9, Tokens.alpha(m.statusColor, 0.10f), Tokens.alpha(m.statusColor, 0.42f));
        Shapes.circle(s, sb.x + 10, sb.centerY(), 3f, m.statusColor);
        s.textV(status, sb.x + 17, sb.centerY(), m.statusColor, 0.75f);

        String fe = feReadout();
        if (fe != null) {
            // Right-aligned to end 8 units left of the status pill.
            s.textRightV(fe, sb.x - 8, t.centerY(), 0xFF5F6773, 0.75f);
        }
    }

    /** Live consumer draw, or null when the panel shows no measured draw. */
    private String feReadout() {
        try {
            FeConsumer drain = ctx.panel.feConsumer();
            // Returns null for a missing consumer, a panel that needs no power, or a zero or
            // negative measured draw, so only positive draw is shown.
            if (drain == null || !drain.requiresPower()) return null;
            int perTick = drain.measuredDrainFePerTick();
            if (perTick <= 0) return null;
            return Text.group(perTick) + " FE/t";
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void drawRail(PanelSurface s, double mx, double my) {
        Rect rail = box.rail;
        boolean labels = box.railLabels;
        s.hairlineV(rail.right(), rail.y + 1, rail.h - 2, 0xFF242932);
        if (labels) s.text(Text.track("Studio"), rail.x + 12, rail.y + 12, 0xFF5F6773, 0.75f);

        // Rows are 30 units apart, so the fractional value places the bar between rows; at 1.5 it
        // sits 49 units below railTop.
        float yOfIndex = box.railTop() + railIndicator.value() * 30 + 4;
        Shapes.roundedRect(s, new Rect(rail.x + (labels ? 8 : 2), yOfIndex, 2, 22), 1f, 0xFFFF5C90);

        // On narrow windows only what fits is drawn; the rest are announced by
        // a count rather than silently missing.
        int drawn = Math.min(views.size(), box.railCapacity());
        // Hit testing in mouseClicked uses the same capacity, so overflow pages are never
        // clickable from the rail.
        for (int i = 0; i < drawn; i++) {
            StudioView view = views.get(i);
            Rect r = box.railItem(i);
            boolean sel = i == activeIndex;
            boolean hot = r.contains(mx, my);
            if (sel || hot) {
                s.roundedRect(r, 6.8f, Tokens.alpha(0xFF171A21,
                        sel ? 1f : 0.6f));
            }
            int fg = sel ? 0xFFECEEF2 : hot ? 0xFF98A0AD : 0xFF5F6773;
            if (labels) {
                view.drawIcon(s, r.x + 14, r.centerY(), fg);
                s.textV(Text.truncate(s, view.label(), r.w - 34, 1f),
                        r.x + 28, r.centerY(), fg, 1f);
            } else {
                // No room for both: the icon carries the row and the name
                // surfaces beside the pointer instead.
                view.drawIcon(s, r.centerX(), r.centerY(), fg);
                if (hot) drawRailTip(s, r, view.label());
            }
        }
        // With 12 views and room for 10, "+2 more" (or "+2" without labels) goes in the slot after
        // the last drawn row.
        if (drawn < views.size()) {
            Rect more = box.railItem(drawn);
            s.textV(labels ? "+" + (views.size() - drawn) + " more" : "+" + (views.size() - drawn),
                    labels ? more.x + 28 : more.x + 4, more.centerY(), 0xFF5F6773, 0.75f);
        }
    }

    private void drawRailTip(PanelSurface s, Rect item, String label) {
        float w = s.textWidth(label, 1f) + 24;
        // Placed just right of the rail row, so it can spill into the work area.
        Rect tip = new Rect(item.right() + 4, item.centerY() - 10, w, 20);
        s.card(tip, 4, 0xFF1E222B, 0xFF323844);
        s.textCenterV(label, tip.centerX(), tip.centerY(), 0xFFECEEF2, 1f);
    }

    private void drawDock(PanelSurface s, PanelModel m) {
        Rect col = box.dock;
        s.hairlineV(col.x, col.y + 1, col.h - 2, 0xFF242932);
        Rect dock = box.dockInner();

        s.text(Text.track("World panel"), dock.x, dock.y, 0xFF5F6773, 0.75f);

        if (m == null) return;
        if (box.hasPreview()) {
            // Clamped to at least 1 so the aspect division below cannot divide by zero.
            int panelW = Math.max(1, ctx.panel.getMultiblockWidth());
            int panelH = Math.max(1, ctx.panel.getMultiblockHeight());
            Rect bezel = box.bezelFrame();
            // A 3 x 2 panel gives an aspect of 1.5 for fitting inside the bezel frame.
            drawPreview(s, StudioLayout.fitAspect(bezel, (float) panelW / panelH), m);
        } else {
            // A preview that does not fit is omitted rather than drawn squashed.
            s.textV("Make the window taller to see the face",
                    dock.x, dock.y + 16 + Text.lineHeight(0.75f), 0xFF5F6773, 0.75f);
        }

        // The facts of the exact frame, under the preview.
        float fy = box.dockFactsTop();
        s.text("Exactly what the block face shows right now.", dock.x, fy, 0xFF5F6773, 0.75f);
        fy += 16;
        // A null layout counts as zero tiles, and the grid size is shown as "?".
        int tiles = m.layout == null ? 0 : m.layout.size();
        fy = fact(s, dock, fy, "Tiles", tiles + " on "
                + (m.layout == null ? "?" : m.layout.cols() + " x " + m.layout.rows()));
        fy = fact(s, dock, fy, "Bound", boundCount(m) + " of " + tiles);
        fy = fact(s, dock, fy, "Signals", String.valueOf(m.channels.size()));
        fy = fact(s, dock, fy, "Refresh", "per frame");
    }

    /** The world card, drawn inside {@code bezel} from the given model. */
    public static void drawPreview(PanelSurface s, Rect bezel, PanelModel m) {
        // Static, so the preview can be drawn from a model outside the shell too; an empty bezel
        // or a missing model draws nothing.
        if (bezel.isEmpty() || m == null) return;
        s.roundedRect(bezel, 8f, 0xFF20242C);
        s.roundedRectOutline(bezel, 8f, 1f, 0xFF39414E);

        // The bezel inset shrinks with small faces so thin strips keep room
        // for the screen itself.
        Rect screen = bezel.inset(Math.min(8f, Math.min(bezel.w, bezel.h) * 0.08f));
        // A 50 x 30 bezel is inset by min(8, 30 * 0.08) = 2.4 on each side.
        if (screen.isEmpty()) return;

        s.clip(screen);
        PanelPainter.paint(s, screen, m, Lod.FULL);
        s.unclip();
    }

    private static int boundCount(PanelModel m) {
        if (m.layout == null) return 0;
        int n = 0;
        for (Tile t : m.layout.tiles()) if (t.isBound()) n++;
        return n;
    }

    /**
     * Returns the next row's y, 13 units lower, so the calls chain down the dock.
     */
    private float fact(PanelSurface s, Rect dock, float y, String key, String value) {
        s.text(key, dock.x, y, 0xFF5F6773, 1f);
        s.textRight(value, dock.right(), y, 0xFF98A0AD, 1f);
        return y + 13;
    }

    // MARK: routing

    public void mouseMoved(double mx, double my) {
        active().mouseMoved(mx, my);
    }

    public void hover(double mx, double my) {
        // Hover updates are held back while a button is down, so a widget being pressed keeps its
        // hover state.
        if (!pointerDown) active().mouseMoved(mx, my);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Set before the rail check, so even a rail click holds off page rebuilds until release.
        pointerDown = true;
        int drawn = Math.min(views.size(), box.railCapacity());
        for (int i = 0; i < drawn; i++) {
            if (box.railItem(i).contains(mx, my)) { setActive(i); return true; }
        }
        return active().mouseDown(mx, my, button);
    }

    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared before forwarding, so a page refresh can run on the next frame.
        pointerDown = false;
        return active().mouseUp(mx, my, button);
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return active().mouseDragged(mx, my, button, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        return active().mouseScrolled(mx, my, amount);
    }

    public boolean keyPressed(int key, int scan, int mods) {
        // Number keys switch pages, unless the active view is gathering typed
        // text. Only the digit keys 1-9 are shortcuts.
        if (!active().capturesTyping() && key >= GLFW.GLFW_KEY_1
                && key < GLFW.GLFW_KEY_1 + Math.min(views.size(), 9)) {
            // Key 1 maps to index 0; with 5 views, key 6 fails the range test and goes to the view
            // as an ordinary key.
            setActive(key - GLFW.GLFW_KEY_1);
            return true;
        }
        return active().keyPressed(key, scan, mods);
    }

    public boolean charTyped(char codePoint, int mods) {
        return active().charTyped(codePoint, mods);
    }

    /** Leaving: flush anything the editor is still holding. */
    public void close() {
        // Forwarded to the context, which holds whatever the editor has not yet written.
        ctx.flush();
    }
}
