/*
 * Lays out and draws the Netscan card: a rail listing four views, a header with the scanner's
 * identity and live status, and a body that the active view fills. layout must run before drawing,
 * because it computes the card, rail, header and body rectangles that drawing and hit-testing
 * read. Each frame, update moves the rail indicator's spring toward activeIndex and advances the
 * active view; draw then paints the backdrop, card, rail, header and the clipped view. Clicks on a
 * rail item or a number key change activeIndex and call onEnter; all other input goes to the
 * active view.
 */
package com.alsator.netscan.client;

import com.alsator.netscan.client.view.InspectorView;
import com.alsator.netscan.client.view.LedgerView;
import com.alsator.netscan.client.view.MapView;
import com.alsator.netscan.client.view.NetworkView;
import com.alsator.netscan.client.view.ScanView;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Netscan "workspace": a single floating card with a left rail of views, a header
 * and a body area. It draws through its {@link PanelSurface}.
 *
 * <p>The {@link ScanContext} (held here) is shared by every view. The shell sizes the card
 * within the GUI, owns the rail hit-tests, and passes drawing and input to the active view.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class NetscanShell {
    /**
     * ARGB colour of the full-surface backdrop drawn behind the card.
     */
    private static final int DIM = 0xC0070A0E;

    private static final float RAIL_W = 104f;
    private static final float RAIL_ITEM_H = 34f;
    private static final float HEADER_H = 46f;
    private static final float MARGIN = 26f;
    private static final float MAX_W = 720f;
    private static final float MAX_H = 460f;

    private final ScanContext ctx;
    private final List<ScanView> views = new ArrayList<>();
    /** Spring-animated position of the active-item indicator, in rail items. */
    private final Spring railIndicator = new Spring(0f, 120f, 21f, 1f);

    private Rect card = Rect.EMPTY;
    private Rect rail = Rect.EMPTY;
    private Rect header = Rect.EMPTY;
    private Rect bodyArea = Rect.EMPTY;

    private int activeIndex;
    private float width;
    private float height;

    public NetscanShell(ScanContext ctx) {
        this.ctx = ctx;
        views.add(new MapView(ctx));
        views.add(new InspectorView(ctx));
        views.add(new LedgerView(ctx));
        views.add(new NetworkView(ctx));
    }

    public ScanContext context() {
        return ctx;
    }

    /** Size + place the card within a {@code width x height} surface and lay out each view. */
    public void layout(float width, float height) {
        this.width = width;
        this.height = height;
        // The card is capped at 720 × 460 and kept MARGIN away from each edge. For example, a 480
        // × 270 GUI gives a 428 × 218 card centred at (26, 26).
        float cardW = Math.min(MAX_W, width - MARGIN * 2f);
        float cardH = Math.min(MAX_H, height - MARGIN * 2f);
        card = new Rect((width - cardW) * 0.5f, (height - cardH) * 0.5f, cardW, cardH);
        rail = new Rect(card.x, card.y, RAIL_W, card.h);
        header = new Rect(card.x + RAIL_W, card.y, card.w - RAIL_W, HEADER_H);
        float bodyX = card.x + RAIL_W + 16f;
        // The body sits to the right of the rail, inset 16 on the left, right and bottom; a card
        // 428 wide gives a body 428 - 104 - 32 = 292 wide.
        bodyArea = new Rect(bodyX, card.y + HEADER_H, card.w - RAIL_W - 32f, card.h - HEADER_H - 16f);
        // Lay out every view, not just the active one.
        for (ScanView v : views) v.layout(bodyArea);
        railIndicator.jump(activeIndex); // snap, then glide on change
    }

    public void update(float dt) {
        // The indicator is driven toward the active view by the spring; jump() only on layout.
        railIndicator.set(activeIndex);
        railIndicator.step(dt);
        active().update(dt);
    }

    public void hover(double mx, double my) {
        active().hover(mx, my);
    }

    private ScanView active() {
        // The index is clamped into 0..size-1 before lookup.
        return views.get(Math.max(0, Math.min(activeIndex, views.size() - 1)));
    }

    // ---- rendering -----------------------------------------------------------

    public void draw(PanelSurface s, double mx, double my) {
        // Dimmed backdrop, then the floating card.
        Shapes.rect(s, new Rect(0, 0, width, height), DIM);
        s.shadow(card, 12f, 18f, 0x60000000);
        s.card(card, 12f, 0xFF0A0B0E, 0xFF242932);

        drawRail(s, mx, my);
        drawHeader(s);

        // The view body renders clipped to its own area.
        s.clip(bodyArea.inset(-8f));
        active().draw(s);
        s.unclip();
    }

    private void drawRail(PanelSurface s, double mx, double my) {
        s.hairlineV(rail.right(), rail.y + 1f, rail.h - 2f, 0xFF242932);
        s.text(Text.track("Survey"), rail.x + 12f, rail.y + 12f, 0xFF5F6773, 0.75f);

        // The same rail.y + 46 offset as railItem, so the bar lines up with the items. For
        // example, an indicator value of 1.5 puts the bar's top at itemTop0 + 51 + 4.
        float itemTop0 = rail.y + 46f;
        // Slim accent bar at the spring-animated indicator position, drawn before the item highlights.
        Shapes.roundedRect(s, new Rect(rail.x + 8f, itemTop0 + railIndicator.value() * RAIL_ITEM_H + 4f, 2f, RAIL_ITEM_H - 8f),
            1f, 0xFFFF5C90);
        for (int i = 0; i < views.size(); i++) {
            ScanView v = views.get(i);
            Rect r = railItem(i);
            boolean active = i == activeIndex;
            boolean hover = r.contains(mx, my);
            if (active || hover) {
                // The active item is filled at full opacity and a hovered item at 0.6.
                s.roundedRect(r, 6.8f, Tokens.alpha(0xFF171A21, active ? 1f : 0.6f));
            }
            int color = active ? 0xFFECEEF2 : (hover ? 0xFF98A0AD : 0xFF5F6773);
            v.drawIcon(s, r.x + 16f, r.centerY(), color);
            s.textV(v.label(), r.x + 30f, r.centerY(), color, 1f);
        }
    }

    private Rect railItem(int i) {
        // Item i's top is rail.y + 46 + 34·i; both drawing and click hit-testing use this, so they
        // always agree.
        return new Rect(rail.x + 8f, rail.y + 46f + i * RAIL_ITEM_H, rail.w - 16f, RAIL_ITEM_H);
    }

    private void drawHeader(PanelSurface s) {
        ScanGraph g = ctx.graph;
        s.text("Topology Scanner", header.x, header.y + 10f, 0xFFECEEF2, 1.5f);
        // Title-cases the tier name: the first character is kept and the rest lower-cased, so ABC
        // becomes Abc.
        String tier = ctx.tier.name().charAt(0) + ctx.tier.name().substring(1).toLowerCase(Locale.ROOT);
        String form = ctx.form.isInline() ? "inline" : "clamp-on";
        s.text(tier + " \u00b7 " + form + " \u00b7 " + ctx.pos.toShortString(), header.x, header.y + 28f, 0xFF5F6773, 0.75f);

        // Right-aligned live verdict + element count.
        String verdict = statusLine(g);
        int vc = statusColor(g);
        s.textRight(verdict, header.right() - 16f, header.y + 12f, vc, 1f);
        // The element count against the tier's budget is shown only when there is a graph.
        if (!g.isEmpty()) {
            s.textRight(g.size() + " of " + ctx.tier.elementBudget() + " elements",
                header.right() - 16f, header.y + 28f, 0xFF5F6773, 0.75f);
        }
        s.hairlineH(header.x, header.bottom(), header.w - 8f, 0xFF242932);
        if (ctx.sweeping) {
            // Sweep progress is sweepCount over the tier budget, with the budget floored at 1 to
            // avoid division by zero and the result capped at 1; for example, 64 of 256 fills a
            // quarter of the line.
            float frac = Math.min(1f, ctx.sweepCount / (float) Math.max(1, ctx.tier.elementBudget()));
            Shapes.rect(s, header.x, header.bottom() - 1f, (header.w - 8f) * frac, 2f, 0xFFFF5C90);
        }
    }

    private String statusLine(ScanGraph g) {
        // The order of checks sets priority: power, then seed, sweep, empty graph, overstress and
        // finally load. For example, a load fraction of 0.734 reads "73% of capacity".
        if (!ctx.powered) return ctx.form.isInline() ? "No rotation" : "No power";
        if (ctx.seedMissing) return "Not clamped";
        if (ctx.sweeping) return "Sweeping " + ctx.sweepCount;
        if (g.isEmpty()) return "No network";
        if (g.isOverStressed()) return "OVERSTRESSED";
        return String.format(Locale.ROOT, "%.0f%% of capacity", g.loadFraction() * 100f);
    }

    private int statusColor(ScanGraph g) {
        // Unlike statusLine, the colour has no sweeping case, so during a sweep it follows the
        // graph's current state.
        if (!ctx.powered || ctx.seedMissing) return 0xFFFBBF24;
        if (g.isEmpty()) return 0xFF5F6773;
        if (g.isOverStressed()) return 0xFFFF5A47;
        return Tokens.statusFor(g.loadFraction());
    }

    // ---- input -----------------------------------------------------------------

    public boolean mouseClicked(double mx, double my, int button) {
        for (int i = 0; i < views.size(); i++) {
            if (railItem(i).contains(mx, my)) {
                // Clicking the item that is already active consumes the click without calling
                // onEnter again.
                if (i != activeIndex) {
                    activeIndex = i;
                    active().onEnter();
                }
                return true;
            }
        }
        // Clicks that miss every rail item go to the active view.
        return active().mouseClicked(mx, my, button);
    }

    public boolean mouseReleased(double mx, double my, int button) {
        return active().mouseReleased(mx, my, button);
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return active().mouseDragged(mx, my, button, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double scrollY) {
        return active().mouseScrolled(mx, my, scrollY);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Number keys 1..n switch views before the active view sees the key.
        if (keyCode >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && keyCode < org.lwjgl.glfw.GLFW.GLFW_KEY_1 + views.size()) {
            activeIndex = keyCode - org.lwjgl.glfw.GLFW.GLFW_KEY_1;
            active().onEnter();
            return true;
        }
        return active().keyPressed(keyCode, scanCode, modifiers);
    }
}
