/*
 * Renders a full-screen dashboard for Refined Storage controllers and turns mouse input into
 * changes to the shared settings. Each update re-reads the boards from the panel through
 * RsReadings, clamps the selected network, picks the hero stock item and sizes the scroll range
 * from the row count. Drawing is handed to RsArt, which reports every row rectangle it drew.
 * Clicks, hover and wheel input are matched against those rectangles. The time window, focused
 * item and face mode live in ctx.settings() and are committed on change, while the chosen network
 * index is kept only in this view.
 */
package com.alsator.statsmk3.page;

import com.alsator.data.WindowedTrend;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Storage Network — the full-screen Refined Storage dashboard. A network selector sits above
 * the list when several controllers are present, and the face button pins this storage page
 * onto the face.
 */
@OnlyIn(Dist.CLIENT)
public final class RefinedStorageView extends StudioView {
    private final Scroll scroll = new Scroll();
    private final Spring heroCount = Spring.ui(0f);

    private Segmented windowControl;
    private Segmented networkControl;
    private Button faceButton;

    /**
     * Board list from the latest update; its size decides whether build adds the network selector.
     */
    private List<RsReadings.Board> networks = List.of();
    private List<RsReadings.Stock> stock = List.of();
    /**
     * Index into networks of the shown board; it is held only here, not in the settings.
     */
    private int networkIndex;

    /**
     * Item id of the row under the pointer, where an empty string means no row.
     */
    private String hoveredItemId = "";
    /**
     * Parallel to rowIds: entry i is the rectangle drawn for item rowIds[i] in the last
     * drawContent call.
     */
    private final List<Rect> rowRects = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();

    public RefinedStorageView(StudioContext context) { super(context); }

    @Override public String id() { return "refined_storage"; }
    @Override public String label() { return "Storage Net"; }
    @Override public boolean usesDock() { return false; }
    @Override public void drawIcon(PanelSurface surface, float cx, float cy, int tint) {
        RsArt.diskGlyph(surface, cx - 5f, cy - 5.5f, 11f, tint);
    }

    @Override
    protected void build() {
        // Segment i is Window.values()[i], so the stored rsWindow is an ordinal that window() maps
        // back through byOrdinal.
        var windows = WindowedTrend.Window.values();
        String[] labels = new String[windows.length];
        for (int i = 0; i < windows.length; i++) labels[i] = windows[i].label();
        windowControl = new Segmented(labels, () -> ctx.settings().rsWindow, i -> {
            ctx.settings().rsWindow = i;
            ctx.commit();
        });
        windowControl.textScale(1f);
        windowControl.setBounds(new Rect(area.right() - 132f, area.y + 4f, 132f, 24f));
        widgets.add(windowControl);

        faceButton = new Button(faceLabel(), this::toggleFace).textScale(0.75f);
        // Sits left of the 132 px window control with an 8 px gap: its x is area.right() - 244.
        faceButton.setBounds(new Rect(area.right() - 132f - 8f - 104f, area.y + 4f, 104f, 24f));
        widgets.add(faceButton);

        // The selector exists only when more than one board is present, so build depends on
        // networks being current.
        if (networks.size() > 1) {
            String[] names = new String[networks.size()];
            for (int i = 0; i < names.length; i++) names[i] = networks.get(i).label();
            networkControl = new Segmented(names, () -> networkIndex, i -> networkIndex = i);
            networkControl.textScale(0.75f);
            float w = Math.min(300f, 268f);
            // Placed 64 px below the top of the area, under the header row that holds the window
            // control and face button.
            networkControl.setBounds(new Rect(area.right() - w, area.y + 60f + 4f, w, 22f));
            widgets.add(networkControl);
        } else {
            networkControl = null;
        }
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        int before = networks.size();
        // Boards are re-read every frame, and a change in count re-lays the page so the selector
        // can appear or disappear.
        networks = RsReadings.boardsOf(ctx.panel);
        if (networks.size() != before) { layout(area); settle(); }
        // For example, if index 2 was chosen and the panel now reports two boards, the choice
        // falls back to the first board.
        if (networkIndex >= networks.size()) networkIndex = 0;

        RsReadings.Board board = current();
        stock = board == null ? List.of() : board.stock();
        RsReadings.Stock hero = hero();
        // The spring eases toward the hero amount, or toward 0 when there is no stock, so the
        // large count animates.
        heroCount.set(hero == null ? 0f : hero.amount()).step(dt);

        // 30 px per row plus list padding
        scroll.setMetrics(stock.size() * 30f + 6f,
            listArea().h);
        scroll.update(dt);

        // The label is refreshed each frame because the face mode can also change outside this
        // view.
        if (faceButton != null) faceButton.setLabel(faceLabel());
    }

    private RsReadings.Board current() {
        // The min clamp keeps this in range even before update has reset a stale index.
        return networks.isEmpty() ? null : networks.get(Math.min(networkIndex, networks.size() - 1));
    }

    private RsReadings.Stock hero() {
        return RsReadings.hero(stock, ctx.settings().rsFocusItem);
    }

    private WindowedTrend.Window window() {
        return WindowedTrend.Window.byOrdinal(ctx.settings().rsWindow);
    }

    private boolean hasSelector() {
        return networks.size() > 1;
    }

    private Rect listArea() {
        // The list box moves when the selector is shown, so hit tests must use this and not a
        // fixed rectangle.
        return RsArt.listBox(area, hasSelector());
    }

    private Rect scrollTrack() {
        Rect box = listArea();
        return new Rect(box.right() - 5f, box.y, 5f, box.h);
    }

    @Override
    protected void drawContent(PanelSurface surface) {
        // Both lists are rebuilt on every draw through the callback, so input handlers always test
        // against the rows of the last frame.
        rowRects.clear();
        rowIds.clear();
        RsArt.page(surface, area, current(), networks.size(), window(), ctx.settings().rsFocusItem,
            heroCount.value(), ctx.time, scroll.value(), hoveredItemId,
            (rect, itemId) -> { rowRects.add(rect); rowIds.add(itemId); });
        if (scroll.scrollable()) scroll.drawBar(surface, scrollTrack());
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // The scrollbar gets the first chance at a press, before any row.
        if (scroll.scrollable() && scroll.pressBar(scrollTrack(), mx, my)) return true;
        for (int i = 0; i < rowRects.size(); i++) {
            // A row also has to be inside the list box, so a row rectangle that lies outside the
            // visible list takes no clicks.
            if (rowRects.get(i).contains(mx, my) && listArea().contains(mx, my)) {
                focusOn(rowIds.get(i));
                return true;
            }
        }
        return false;
    }

    private void focusOn(String itemId) {
        var settings = ctx.settings();
        // Clicking the focused item again clears the focus to an empty string, and hero then falls
        // back to the first row.
        settings.rsFocusItem = itemId.equals(settings.rsFocusItem) ? "" : itemId;
        ctx.commit();
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        boolean consumed = super.mouseMoved(mx, my);
        String hovered = "";
        if (listArea().contains(mx, my)) {
            for (int i = 0; i < rowRects.size(); i++) {
                if (rowRects.get(i).contains(mx, my)) { hovered = rowIds.get(i); break; }
            }
        }
        hoveredItemId = hovered;
        // Hovering a row counts as handled even when the base view did not consume the move.
        return consumed || !hovered.isEmpty();
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While the bar is being dragged, every drag goes to the scroll bar and never reaches the
        // base view.
        if (scroll.dragging()) return scroll.dragBar(scrollTrack(), my);
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        // The drag is always ended before delegating, so releasing anywhere stops a bar drag.
        scroll.endDrag();
        return super.mouseUp(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Wheel input scrolls only when the pointer is over the list, and is unhandled elsewhere.
        if (listArea().contains(mx, my)) return scroll.wheel(delta);
        return false;
    }

    private String faceLabel() {
        return showingOnFace() ? "On face ✓" : "Show on face";
    }

    private boolean showingOnFace() {
        return ctx.settings().faceMode == Mk3Settings.FaceMode.REFINED_STORAGE;
    }

    private void toggleFace() {
        // From any mode other than REFINED_STORAGE, the toggle switches to REFINED_STORAGE, and
        // from REFINED_STORAGE it switches to INSTRUMENTS.
        ctx.settings().faceMode =
            showingOnFace() ? Mk3Settings.FaceMode.INSTRUMENTS : Mk3Settings.FaceMode.REFINED_STORAGE;
        ctx.commit();
    }
}
