/*
 * Lets the player edit a stats display panel's tile layout on the client. build lays out four
 * regions (preset strip, canvas, inspector, signal tray) and the Y-axis widgets. update keeps the
 * selection index in range and syncs those widgets each frame. drawContent paints every region
 * and, while painting, refills the hit lists that the mouse handlers read on the next press. A
 * press on a tile or tray chip sets drag to MOVE, RESIZE or SIGNAL, drag events update the ghost
 * cell rectangle, and release applies it; every edit changes the layout in ctx.settings() and then
 * calls ctx.commit().
 */
package com.alsator.statsmk3.view;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.YAxisRange;
import com.alsator.statsmk3.instrument.Instrument;
import com.alsator.statsmk3.instrument.InstrumentCtx;
import com.alsator.statsmk3.instrument.InstrumentRegistry;
import com.alsator.statsmk3.layout.LayoutPresets;
import com.alsator.statsmk3.layout.Mk3Layout;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.paint.LayoutResolver;
import com.alsator.statsmk3.paint.Lod;
import com.alsator.statsmk3.paint.PanelModel;
import com.alsator.statsmk3.paint.PanelPainter;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The layout composer: preset starting points, a canvas with a live render of
 * the panel behind the editing chrome, an inspector for the selected tile and
 * a tray of signals that can be dragged onto tiles.
 */
@OnlyIn(Dist.CLIENT)
public final class ComposeView extends StudioView {

    /**
     * Fixed heights of the preset strip and the inspector card; the canvas and tray share whatever
     * height build leaves between them.
     */
    private static final float PRESET_H = 46f;
    private static final float INSPECTOR_H = 86f;
    private static final float TRAY_H = 74f;

    /**
     * Height of one tray chip, side of the resize knob in a selected tile's bottom-right corner,
     * and vertical spacing between chips; ROW_GAP also seeds gap until the first canvas draw
     * replaces it with the painter's value.
     */
    private static final float CHIP_H = 20f;
    private static final float HANDLE = 7f;
    private static final float ROW_GAP = 4f;

    // Size of a tile created on empty canvas, by a click or a signal drop.
    private static final int DROP_W = 2;
    private static final int DROP_H = 2;

    /**
     * Shown in the tray when ctx.sources() is empty, one line per row, 11 units apart.
     */
    private static final String[] TRAY_EMPTY = {
            "No sources linked.",
            "Point a Create Display",
            "Link at this panel."
    };

    /**
     * What the current press-drag-release gesture is doing: MOVE or RESIZE for a pressed tile,
     * SIGNAL while a tray chip is carried; mouseUp resets it to NONE every time.
     */
    private enum Drag { NONE, MOVE, RESIZE, SIGNAL }

    /** One hit region, carrying whatever the click on it should mean. */
    private record Hit<T>(Rect rect, T value) {}

    /**
     * Scroll offset of the tray list; drawTray sets its content height each frame.
     */
    private final Scroll trayScroll = new Scroll();
    /**
     * Eases toward 1 while any drag is active and back toward 0 afterwards, scaling the grid
     * hint's opacity.
     */
    private final Spring gridFade = Spring.ui(0f);

    // Reused for every instrument miniature.
    private final InstrumentCtx thumbCtx = new InstrumentCtx();

    /**
     * Y-axis widgets in the inspector's bottom row; they stay null until build runs, so
     * capturesTyping and syncYAxisControls check them first.
     */
    private Segmented yModeControl;
    private TextField yMinField;
    private TextField yMaxField;

    /**
     * Hit regions recorded while drawing and read by the next press. Each list is cleared at the
     * start of the draw method that fills it, so it describes the last painted frame. buttonHits
     * carries action codes 0 to 6 that pressInspector switches on.
     */
    private final List<Hit<String>> presetHits = new ArrayList<>();
    private final List<Hit<String>> instrumentHits = new ArrayList<>();
    private final List<Hit<String>> chipHits = new ArrayList<>();
    private final List<Hit<Integer>> buttonHits = new ArrayList<>();

    /**
     * Screen regions computed once in build from area.
     */
    private Rect presetArea = Rect.EMPTY;
    private Rect canvasArea = Rect.EMPTY;
    private Rect inspectorArea = Rect.EMPTY;
    private Rect trayArea = Rect.EMPTY;

    /**
     * face is the rectangle the panel is rendered into, body the tile grid inside it, and gap the
     * spacing between cells. drawCanvas recomputes all three each frame, and the input handlers
     * map the cursor to cells with them. body stays EMPTY when no model is present, which turns
     * off canvas input and ghost drawing.
     */
    private Rect face = Rect.EMPTY;
    private Rect body = Rect.EMPTY;
    private float gap = ROW_GAP;

    /**
     * Index into the layout's tiles, -1 for none; update clears it when the layout shrinks below
     * it.
     */
    private int selectedIndex = -1;
    private Drag drag = Drag.NONE;
    /**
     * Cell offset from the grabbed tile's origin to the pressed cell, which keeps the grip point
     * under the cursor. Example: pressing cell (3,2) on a tile at (2,1) gives an offset of (1,1),
     * and dragging to cell (5,4) then puts the ghost at (4,3).
     */
    private int grabDx;
    private int grabDy;
    /**
     * Candidate position and size, in grid cells, of the tile being moved or resized, plus whether
     * layout.canPlace accepted it; mouseUp applies it only when ghostValid is true.
     */
    private int ghostX;
    private int ghostY;
    private int ghostW = 1;
    private int ghostH = 1;
    private boolean ghostValid = true;

    /**
     * Id of the channel carried by a SIGNAL drag; empty outside one.
     */
    private String dragChannelId = "";

    /**
     * Last cursor position. Move, press, drag and release refresh it, and drawing reads it for
     * hover states.
     */
    private double mouseX;
    private double mouseY;

    public ComposeView(StudioContext context) {
        super(context);
    }

    @Override public String id() { return "compose"; }

    @Override public String label() { return "Compose"; }

    @Override public boolean usesDock() { return false; }

    @Override
    public boolean capturesTyping() {
        // True while either Y-axis field is in edit mode; the null checks cover calls made before
        // build.
        return (yMinField != null && yMinField.editing())
                || (yMaxField != null && yMaxField.editing());
    }

    @Override
    public void drawIcon(PanelSurface surface, float cx, float cy, int color) {
        // A tile with a divider.
        Shapes.roundedRectOutline(surface, new Rect(cx - 6.5f, cy - 6f, 13f, 12f), 2f, 1.1f, color);
        Shapes.rect(surface, cx - 6.5f, cy - 0.6f, 8f, 1.1f, color);
        Shapes.rect(surface, cx - 1.6f, cy - 6f, 1.1f, 6.6f, color);
        Shapes.rect(surface, cx + 1.5f, cy - 0.6f, 1.1f, 6.6f, color);
    }

    /**
     * Lays the view out from area. The time-range selector goes top right, the preset strip 40
     * units below the top and the inspector along the bottom. Between them runs a rail split into
     * the canvas on the left and the signal tray on the right, and the Y-axis widgets sit in the
     * inspector's bottom row.
     */
    @Override
    protected void build() {
        // Time range selector.
        Segmented range = new Segmented(Mk3Settings.TIME_RANGE_LABELS,
                () -> Mk3Settings.timeRangeIndex(ctx.settings().timeRangeSeconds),
                index -> {
                    // The selector works by index into TIME_RANGES; the chosen seconds are written
                    // to settings and committed at once.
                    ctx.settings().timeRangeSeconds = Mk3Settings.TIME_RANGES[index];
                    ctx.commit();
                });
        range.setBounds(new Rect(area.right() - 150f, area.y - 2f, 150f, 20f));
        widgets.add(range);

        float top = area.y + 40f;
        presetArea = new Rect(area.x, top, area.w, PRESET_H);
        inspectorArea = new Rect(area.x, area.bottom() - INSPECTOR_H, area.w, INSPECTOR_H);

        // The tray is 28 percent of the area width, kept between 140 and 220: an area 600 wide
        // gives 168, 400 gives 140 and 1000 gives 220.
        float trayW = Math.max(140f, Math.min(area.w * 0.28f, 220f));
        // The rail runs from 12 below the presets to 12 above the inspector; the canvas takes the
        // rail width minus the tray and a 12-unit gutter.
        float railTop = presetArea.bottom() + 12f;
        float railBottom = inspectorArea.y - 12f;
        float railH = railBottom - railTop;

        trayArea = new Rect(area.right() - trayW, railTop, trayW, railH);
        canvasArea = new Rect(area.x, railTop, area.w - trayW - 12f, railH);

        // Segment 1 shows when the selected tile's range is fixed; with no selection,
        // selectedRange returns auto, so Auto shows.
        yModeControl = new Segmented(new String[]{"Auto", "Fixed"},
                () -> selectedRange().isFixed() ? 1 : 0,
                this::setYAxisMode).textScale(0.75f);
        yModeControl.setBounds(yModeBounds());
        widgets.add(yModeControl);

        yMinField = new TextField(this::commitYMin).placeholder("Min").textScale(0.75f);
        yMinField.setBounds(yMinBounds());
        widgets.add(yMinField);

        yMaxField = new TextField(this::commitYMax).placeholder("Max").textScale(0.75f);
        yMaxField.setBounds(yMaxBounds());
        widgets.add(yMaxField);
    }

    @Override
    public void update(float dt) {
        // Advances the animations, then clears the selection if the layout has shrunk below it so
        // selected() never reads past the end, then refreshes the Y-axis widgets from the selected
        // tile.
        super.update(dt);
        trayScroll.update(dt);
        gridFade.set(drag == Drag.NONE ? 0f : 1f).step(dt);

        // Tiles can disappear through preset stamping or removal, and a stale index would make
        // selected() read outside the tile list.
        if (selectedIndex >= layout().size()) {
            selectedIndex = -1;
            drag = Drag.NONE;
        }
        syncYAxisControls();
    }

    private Rect yModeBounds() {
        // The mode control sits 42 units in from the inspector's inner left edge, which leaves
        // room for the Plot Y label, on a 19-unit bottom row; the Min and Max fields follow 5
        // units apart, each 68 wide.
        Rect row = inspectorArea.inset(8f, 6f, 8f, 6f);
        return new Rect(row.x + 42f, row.bottom() - 19f, 84f, 19f);
    }

    private Rect yMinBounds() {
        Rect mode = yModeBounds();
        return new Rect(mode.right() + 5f, mode.y, 68f, mode.h);
    }

    private Rect yMaxBounds() {
        Rect min = yMinBounds();
        return new Rect(min.right() + 5f, min.y, 68f, min.h);
    }

    private YAxisRange selectedRange() {
        // Returns an auto range when nothing is selected, so callers never get null.
        Tile tile = selected();
        return tile == null ? YAxisRange.auto() : tile.yAxis();
    }

    private void syncYAxisControls() {
        if (yModeControl == null) {
            return;
        }
        // The mode control shows only with a selection, and the Min/Max fields only when the range
        // is fixed; their text is overwritten with the stored bounds.
        boolean present = selected() != null;
        YAxisRange range = selectedRange();
        yModeControl.setVisible(present);
        yMinField.setVisible(present && range.isFixed());
        yMaxField.setVisible(present && range.isFixed());
        if (range.isFixed()) {
            yMinField.setText(Float.toString(range.min()));
            yMaxField.setText(Float.toString(range.max()));
        }
    }

    /**
     * Switching to Fixed seeds the bounds from what the tile currently shows: the full history
     * extent of its slot's channel, passed through YAxisRange.rounded. It uses 0 to 1 when the
     * tile has no slot, no channel or no history yet. Switching to Auto discards any fixed bounds.
     * The controls are synced right away so the new values appear without waiting for the next
     * update.
     */
    private void setYAxisMode(int segment) {
        Tile tile = selected();
        if (tile == null) {
            return;
        }
        YAxisRange range = YAxisRange.auto();
        if (segment != 0) {
            // slotFor matches tiles by identity, so only a tile present in the current model's
            // slots yields a channel here.
            PanelModel.Slot slot = slotFor(tile);
            ChannelView channel = slot == null ? null : slot.channel;
            if (channel == null || channel.historyCount == 0) {
                range = YAxisRange.fixed(0f, 1f);
            } else {
                float[] extent = channel.historyExtent(
                        channel.historyCount, 0f);
                range = YAxisRange.rounded(extent[0], extent[1]);
            }
        }
        tile.setYAxis(range);
        ctx.commit();
        syncYAxisControls();
    }

    private void commitYMin(String text) {
        commitYAxis(text, true);
    }

    private void commitYMax(String text) {
        commitYAxis(text, false);
    }

    /**
     * Shared by both fields: parses the text and replaces one bound, keeping the other from the
     * stored range. Nothing is stored when no tile is selected, the range is auto, the text fails
     * to parse, or the new pair does not give a fixed range. Every path ends by resyncing, so the
     * fields show the stored values again.
     */
    private void commitYAxis(String text, boolean min) {
        Tile tile = selected();
        YAxisRange range = selectedRange();
        if (tile == null || !range.isFixed()) {
            syncYAxisControls();
            return;
        }
        try {
            // Spaces are removed first, so input such as "1 000" parses as 1000.
            float value = Float.parseFloat(text.replace(" ", "").trim());
            range = min ? YAxisRange.fixed(value, range.max()) : YAxisRange.fixed(range.min(), value);
            // YAxisRange.fixed can return a range that is not fixed for the entered pair; that
            // input is dropped rather than switching the tile to auto.
            if (!range.isFixed()) {
                syncYAxisControls();
                return;
            }
            tile.setYAxis(range);
            ctx.commit();
        } catch (NumberFormatException ignored) {
            // Unparseable input leaves the range unchanged.
        }
        syncYAxisControls();
    }

    @Override
    protected void drawContent(PanelSurface surface) {
        // Draws the title and help line, then each region in turn. The region draws rebuild the
        // hit lists read by the next press, and the drag ghost comes last so it lies over the
        // canvas and tray.
        surface.text("Compose", area.x, area.y, -1249550, 1.5f);
        surface.text("Drag a signal onto a tile, or a tile to move it. "
                        + "Arrows nudge, shift resizes, D copies, Delete removes.",
                area.x, area.y + 20f, -10524813, 1f);

        drawPresets(surface);
        drawCanvas(surface);
        drawInspector(surface);
        drawTray(surface);
        drawDragGhost(surface);
    }

    // --- Starting points ----------------------------------------------------

    private void drawPresets(PanelSurface surface) {
        presetHits.clear();

        Mk3Layout current = layout();
        // Only presets that fit the layout's grid size are offered; when none fit, the strip stays
        // blank and presetHits stays empty.
        List<LayoutPresets.Preset> presets = LayoutPresets.fitting(current.cols(), current.rows());
        if (presets.isEmpty()) {
            return;
        }

        surface.text(Text.track("Start from"), presetArea.x, presetArea.y, -10524813, 0.75f);

        Rect strip = presetArea.inset(0f, 13f, 0f, 0f);
        int count = presets.size();
        // Chips share the strip width with 4-unit gaps, at most 58 each: for 5 presets on a
        // 200-wide strip, (200 - 16) / 5 = 36.8.
        float chipW = Math.min(58f, (strip.w - 4 * (count - 1)) / Math.max(1, count));

        for (int i = 0; i < count; i++) {
            Rect rect = new Rect(strip.x + i * (chipW + 4f), strip.y, chipW, strip.h);
            // A chip that would overflow the strip by more than half a unit is not drawn, gets no
            // hit region, and ends the loop.
            if (rect.right() > strip.right() + 0.5f) {
                break;
            }
            LayoutPresets.Preset preset = presets.get(i);
            // A chip is highlighted when the layout's presetId equals the preset's id.
            drawPresetChip(surface, rect, preset, preset.id().equals(current.presetId));
            presetHits.add(new Hit<>(rect, preset.id()));
        }
    }

    private void drawPresetChip(PanelSurface surface, Rect rect, LayoutPresets.Preset preset, boolean chosen) {
        // The fill depends only on chosen; the outline uses chosen first and hover second.
        boolean hot = rect.contains(mouseX, mouseY);
        surface.card(rect, 4f,
                chosen ? -15263199 : -15658216,
                chosen ? -41840 : (hot ? -13486012 : -14407374));

        // A miniature of the arrangement the preset builds.
        Mk3Layout shape = LayoutPresets.build(preset.id(), layout().cols(), layout().rows(),
                channelCount());
        // The preset's layout is rebuilt every frame at the current grid size and channel count,
        // and its tiles are scaled into the chip with a 1-unit gap. The 12 units left at the
        // bottom hold the name.
        Rect pad = rect.inset(4f, 3f, 4f, 12f);
        for (Tile tile : shape.tiles()) {
            Rect cell = LayoutResolver.rectOf(tile, shape, pad, 1f);
            if (!cell.isEmpty()) {
                Shapes.roundedRect(surface, cell, 1f, chosen ? Tokens.alpha(-41840, 0.55f) : -13486012);
            }
        }

        surface.textCenterV(Text.truncate(surface, preset.name(), rect.w - 4f, 0.75f),
                rect.centerX(), rect.bottom() - 6f,
                chosen ? -1249550 : -10524813, 0.75f);
    }

    // --- The canvas ---------------------------------------------------------

    private void drawCanvas(PanelSurface surface) {
        PanelModel model = ctx.currentModel;
        // Without a model, or with under 40 units of height, body is cleared, which stops canvas
        // input and ghost drawing until a frame can paint the panel.
        if (model == null || canvasArea.h < 40f) {
            body = Rect.EMPTY;
            return;
        }

        Mk3Layout layout = layout();
        // face keeps the layout's cols:rows aspect. body and gap come from the painter, so the
        // chrome drawn here lines up with the tiles it renders.
        face = fitFace(canvasArea, layout.cols(), layout.rows());
        if (face.isEmpty()) {
            body = Rect.EMPTY;
            return;
        }
        body = PanelPainter.bodyOf(face, model, Lod.FULL);
        gap = PanelPainter.gapOf(face, model);

        // Frame around the live display.
        Rect cloth = face.inset(-6f);
        surface.roundedRect(cloth, 8f, -14670804);
        surface.roundedRectOutline(cloth, 8f, 1f, -13024946);

        // A FULL-detail render of the real panel.
        surface.clip(face);
        PanelPainter.paint(surface, face, model, Lod.FULL);
        surface.unclip();

        // A face too small for a body still shows the render, but it gets no grid hint or tile
        // chrome.
        if (body.isEmpty()) {
            return;
        }

        drawGridHint(surface);
        drawTileChrome(surface, model);
    }

    /**
     * Fits the largest centred rectangle of aspect cols:rows inside the area inset by 8. Width is
     * tried first, and height becomes the limit when it would overflow. Example: a 300 by 100
     * inner area with a 4 by 2 grid has aspect 2, so height 150 is too tall and the rectangle
     * becomes 200 by 100. rows below 1 count as 1.
     */
    private static Rect fitFace(Rect area, int cols, int rows) {
        Rect inner = area.inset(8f);
        if (inner.isEmpty()) {
            return Rect.EMPTY;
        }
        float aspect = (float) cols / Math.max(1, rows);
        float w = inner.w;
        float h = w / aspect;
        if (h > inner.h) {
            h = inner.h;
            w = h * aspect;
        }
        return new Rect(inner.centerX() - w * 0.5f, inner.centerY() - h * 0.5f, w, h);
    }

    /** Ruled lines across the body, present only while something is being moved. */
    private void drawGridHint(PanelSurface surface) {
        float show = gridFade.value();
        // Near zero the lines would be invisible, so the tail of the fade skips drawing.
        if (show <= 0.02f) {
            return;
        }
        Mk3Layout layout = layout();
        int cols = layout.cols();
        int rows = layout.rows();
        float cw = cellWidth();
        float ch = cellHeight();
        int color = Tokens.alpha(-10524813, 0.32f * show);

        for (int c = 1; c < cols; c++) {
            // Each line sits in the middle of the gap after column c, at body.x + c*(cw+gap) -
            // gap/2. With cw 50 and gap 4, the first line is at body.x + 52.
            surface.hairlineV(body.x + c * (cw + gap) - gap * 0.5f, body.y, body.h, color);
        }
        for (int r = 1; r < rows; r++) {
            surface.hairlineH(body.x, body.y + r * (ch + gap) - gap * 0.5f, body.w, color);
        }
    }

    /**
     * Draws selection and hover outlines, a channel swatch and the resize knob over the rendered
     * tiles. It uses the same LayoutResolver geometry as hit-testing, so what is drawn matches
     * what a press hits.
     */
    private void drawTileChrome(PanelSurface surface, PanelModel model) {
        Mk3Layout layout = layout();
        if (layout.isEmpty()) {
            surface.textCenterV("Click anywhere on the screen to add a tile",
                    face.centerX(), face.centerY(), -10524813, 1f);
            return;
        }

        // Hover is suppressed during any drag, so only the ghost marks a target.
        Tile hot = drag == Drag.NONE ? tileUnder(mouseX, mouseY) : null;

        for (int i = 0; i < layout.size(); i++) {
            Tile tile = layout.get(i);
            Rect rect = LayoutResolver.rectOf(tile, layout, body, gap);
            if (rect.isEmpty()) {
                continue;
            }

            boolean selected = i == selectedIndex;

            if (selected) {
                Shapes.roundedRectOutline(surface, rect.inset(-1f), 4f, 1.4f, -41840);
            } else if (tile == hot) {
                Shapes.roundedRectOutline(surface, rect.inset(-1f), 4f, 1f,
                        Tokens.alpha(-6774611, 0.7f));
            }

            // Colour swatch of the bound channel in the corner.
            if (tile.isBound() && rect.w > 16f && rect.h > 16f) {
                // A bound tile whose channel the model lacks still gets a swatch, in a fixed
                // colour instead of a series colour; tiles 16 units or smaller on either side get
                // none.
                ChannelView channel = model.channelById(tile.channelId);
                Shapes.circle(surface, rect.right() - 5f, rect.y + 5f, 2f,
                        channel == null ? -278748 : channel.color());
            }

            if (selected) {
                Rect knob = handleRect(rect);
                Shapes.roundedRect(surface, knob, 2f, -41840);
                Shapes.roundedRect(surface, knob.inset(2f), 1f, -16119026);
            }
        }
    }

    /**
     * A square of side HANDLE in the tile's bottom-right corner; pressCanvas grows it by 2 on each
     * side when testing for a resize grab.
     */
    private static Rect handleRect(Rect tile) {
        return new Rect(tile.right() - HANDLE, tile.bottom() - HANDLE, HANDLE, HANDLE);
    }

    /**
     * During MOVE or RESIZE, draws the candidate rectangle with its size in cells, or "blocked"
     * when canPlace refused it. Nothing is drawn while the ghost still equals the tile's own
     * placement, as it does right after the press.
     */
    private void drawDragGhost(PanelSurface surface) {
        if (drag == Drag.NONE || body.isEmpty()) {
            return;
        }

        if (drag == Drag.SIGNAL) {
            drawSignalDrag(surface);
            return;
        }

        Tile moving = selected();
        if (moving != null && ghostX == moving.gx && ghostY == moving.gy
                && ghostW == moving.gw && ghostH == moving.gh) {
            return;
        }

        // A throwaway tile, built only to reuse rectOf's cell-to-screen mapping.
        Tile ghost = new Tile(ghostX, ghostY, ghostW, ghostH);
        Rect rect = LayoutResolver.rectOf(ghost, layout(), body, gap);
        if (rect.isEmpty()) {
            return;
        }
        int color = ghostValid ? -41840 : -42425;
        Shapes.roundedRect(surface, rect, 4f, Tokens.alpha(color, 0.16f));
        Shapes.roundedRectOutline(surface, rect, 4f, 1.4f, color);
        surface.textCenterV(ghostValid ? ghostW + " x " + ghostH : "blocked",
                rect.centerX(), rect.centerY(),
                ghostValid ? Tokens.alpha(-1249550, 0.85f) : -42425, 0.75f);
    }

    /**
     * Previews where a carried signal will land, in the same order dropSignal uses: an existing
     * tile under the cursor is highlighted, otherwise the free 2 by 2 slot a drop would create. A
     * pill with the channel's label and colour then follows the cursor, showing the raw id when
     * the model lacks the channel.
     */
    private void drawSignalDrag(PanelSurface surface) {
        Tile under = tileUnder(mouseX, mouseY);
        if (under != null) {
            Rect rect = LayoutResolver.rectOf(under, layout(), body, gap);
            Shapes.roundedRect(surface, rect, 4f, Tokens.alpha(-41840, 0.20f));
            Shapes.roundedRectOutline(surface, rect, 4f, 1.6f, -41840);
        } else {
            Tile cell = freeTileUnder(mouseX, mouseY);
            if (cell != null) {
                Rect rect = LayoutResolver.rectOf(cell, layout(), body, gap);
                int color = -13315175;
                Shapes.roundedRect(surface, rect, 4f, Tokens.alpha(color, 0.16f));
                Shapes.roundedRectOutline(surface, rect, 4f, 1.4f, color);
                surface.textCenterV("new tile", rect.centerX(), rect.centerY(),
                        color, 0.75f);
            }
        }

        ChannelView channel = channelView(dragChannelId);
        String text = channel == null ? dragChannelId : channel.label;
        float pillW = surface.textWidth(text, 0.75f) + 22f;
        // The pill starts 10 units right of the cursor, and its 20-unit height puts its middle 2
        // units below the cursor.
        Rect pill = new Rect((float) mouseX + 10f, (float) mouseY - 8f, pillW, 20f);
        surface.shadow(pill, 4f, 8f, Integer.MIN_VALUE);
        surface.card(pill, 4f, -14802389, -41840);
        Shapes.roundedRect(surface, new Rect(pill.x + 6f, pill.centerY() - 3f, 6f, 6f), 1.5f,
                channel == null ? -10524813 : channel.color());
        surface.textV(text, pill.x + 16f, pill.centerY(), -1249550, 0.75f);
    }

    // --- The inspector ------------------------------------------------------

    private void drawInspector(PanelSurface surface) {
        // Both hit lists are cleared before the selection check, so with no selection
        // pressInspector finds nothing to press.
        buttonHits.clear();
        instrumentHits.clear();

        surface.card(inspectorArea, 8f, -15658216, -14407374);

        Rect inner = inspectorArea.inset(8f, 6f, 8f, 6f);
        Tile tile = selected();

        if (tile == null) {
            surface.textV("Select a tile to choose its signal and its instrument",
                    inner.x, inner.centerY(), -10524813, 1f);
            return;
        }

        PanelModel model = ctx.currentModel;
        PanelModel.Slot slot = slotFor(tile);
        ChannelView channel = slot == null ? null : slot.channel;

        // Unbound tiles read Auto with "next in order"; a bound tile whose slot has no channel
        // reads "signal lost".
        String sourceName = tile.isBound()
                ? ctx.sourceNameOf(tile.channelId)
                : "Auto";
        String signalName = channel != null ? channel.label
                : (tile.isBound() ? "signal lost" : "next in order");

        // Identity: swatch, signal name and a summary line.
        Shapes.roundedRect(surface, new Rect(inner.x, inner.y + 2f, 7f, 7f), 2f,
                channel == null ? -278748 : channel.color());
        surface.text(Text.truncate(surface, signalName, inner.w * 0.36f, 1f),
                inner.x + 12f, inner.y, -1249550, 1f);
        surface.text(Text.truncate(surface,
                sourceName + "  /  " + tile.gw + " x " + tile.gh + "  /  #"
                        + (selectedIndex + 1) + " of " + layout().size(),
                inner.w * 0.36f, 0.75f), inner.x + 12f, inner.y + 12f, -10524813, 0.75f);

        // Buttons, laid out right to left.
        float right = inner.right();
        // Each call returns the button's left edge, which becomes the next button's right edge
        // after a small gap. The integer after the colour is the action code pressInspector uses:
        // 0 remove, 4 copy, 1 unpin, 2 value, 3 label, 6 next, 5 previous.
        right = drawMiniButton(surface, right, inner.y, "Remove", -42425, 0);
        right = drawMiniButton(surface, right - 4f, inner.y, "Copy", -6774611, 4) - 4f;
        right = drawMiniButton(surface, right, inner.y, "Unpin", tile.isBound() ? -6774611 : -10524813, 1) - 4f;
        right = drawMiniButton(surface, right, inner.y, tile.value ? "Value on" : "Value off",
                tile.value ? -41840 : -10524813, 2) - 4f;
        right = drawMiniButton(surface, right, inner.y, tile.label ? "Label on" : "Label off",
                tile.label ? -41840 : -10524813, 3) - 4f;
        // The arrows are dimmed at the ends of the tile order, but their hits are still recorded;
        // moveSelection ignores moves past either end.
        right = drawMiniButton(surface, right, inner.y, ">",
                selectedIndex < layout().size() - 1 ? -6774611 : -10524813, 6) - 2f;
        drawMiniButton(surface, right, inner.y, "<",
                selectedIndex > 0 ? -6774611 : -10524813, 5);

        // The instrument row.
        Rect strip = new Rect(inner.x, inner.y + 26f, inner.w, 23f);
        drawInstrumentStrip(surface, strip, model, channel, tile);

        surface.textV("Plot Y", inner.x, inner.bottom() - 9.5f, -10524813, 0.75f);
    }

    /**
     * Draws an Auto cell with the empty id, then one cell per registered instrument. Each cell is
     * recorded as a hit carrying the id that pressInspector writes to tile.instrumentId. Cells are
     * at most 38 wide and share the strip with 4-unit gaps; below 14 the whole strip is skipped.
     * Example: 9 instruments on a 300-wide strip give count 10 and (300 - 36) / 10 = 26.4.
     */
    private void drawInstrumentStrip(PanelSurface surface, Rect strip, PanelModel model,
                                     ChannelView channel, Tile tile) {
        List<Instrument> instruments = InstrumentRegistry.all();
        int count = instruments.size() + 1; // + Auto
        float cell = Math.min(38f, (strip.w - 4 * (count - 1)) / count);

        if (cell < 14f || strip.h < 10f) {
            return;
        }

        for (int i = 0; i < count; i++) {
            Rect rect = new Rect(strip.x + i * (cell + 4f), strip.y, cell, strip.h);

            boolean auto = i == 0;
            String id = auto ? "" : instruments.get(i - 1).id();
            // Auto counts as chosen only when instrumentId is the empty string; a null id matches
            // no cell.
            boolean chosen = id.equals(tile.instrumentId);
            boolean hot = rect.contains(mouseX, mouseY);

            surface.card(rect, 3f,
                    chosen ? -15263199 : -16119026,
                    chosen ? -41840 : (hot ? -13486012 : -14407374));
            instrumentHits.add(new Hit<>(rect, id));

            if (auto) {
                surface.textCenterV("AUTO", rect.centerX(), rect.centerY(),
                        chosen ? -1249550 : -10524813, 0.75f);
                continue;
            }

            // A live miniature of the instrument.
            if (channel != null && model != null) {
                // The shared thumbCtx is refilled on every pass, so each miniature draws the
                // tile's own channel and Y axis at reduced detail, clipped to the cell inset by 3.
                thumbCtx.primary = channel;
                thumbCtx.all = model.channels;
                thumbCtx.style = model.style;
                thumbCtx.lod = Lod.REDUCED;
                thumbCtx.time = model.time;
                thumbCtx.yAxis = tile.yAxis();
                Rect thumb = rect.inset(3f);
                surface.clip(thumb);
                instruments.get(i - 1).draw(surface, thumb, thumbCtx);
                surface.unclip();
            } else {
                // Without a channel or model, the first two letters of the id, uppercased, are
                // drawn in the cell.
                surface.textCenterV(id.substring(0, Math.min(2, id.length())).toUpperCase(Locale.ROOT),
                        rect.centerX(), rect.centerY(), -10524813, 0.75f);
            }
        }
    }

    /** Draws one text button right-aligned at {@code right}; returns its left edge. */
    private float drawMiniButton(PanelSurface surface, float right, float y, String text, int color, int action) {
        // The width is the label plus 6 units of padding on each side; the button starts 2 above y
        // and is 16 tall.
        float w = surface.textWidth(text, 0.75f) + 12f;
        Rect rect = new Rect(right - w, y - 2f, w, 16f);
        boolean hot = rect.contains(mouseX, mouseY);
        surface.card(rect, 4f, hot ? -15263199 : -16119026,
                hot ? color : -14407374);
        surface.textCenterV(text, rect.centerX(), rect.centerY(), color, 0.75f);
        buttonHits.add(new Hit<>(rect, action));
        return rect.x;
    }

    // --- The signal tray ----------------------------------------------------

    private void drawTray(PanelSurface surface) {
        // Lists each source's name followed by one chip per channel, scrolled by trayScroll and
        // clipped to the list. Each chip's hit is recorded at its scrolled position even when
        // outside the clip, and onMouseDown only looks at hits inside trayList().
        chipHits.clear();

        surface.card(trayArea, 8f, -15658216, -14407374);
        Rect inner = trayArea.inset(8f, 6f, 8f, 6f);

        surface.text(Text.track("Signals"), inner.x, inner.y, -10524813, 0.75f);

        List<StudioContext.Source> sources = ctx.sources();
        if (sources.isEmpty()) {
            for (int i = 0; i < TRAY_EMPTY.length; i++) {
                surface.text(TRAY_EMPTY[i], inner.x, inner.y + 22f + i * 11f,
                        -10524813, 0.75f);
            }
            return;
        }

        Rect list = trayList();
        surface.clip(list);
        float y = list.y - trayScroll.value();

        for (StudioContext.Source source : sources) {
            surface.text(Text.truncate(surface, Text.track(source.displayName()), list.w, 0.75f),
                    list.x, y, -10524813, 0.75f);
            y += 12f;

            for (StatsDisplayPanelBE.DataChannel channel : source.channels) {
                Rect chip = new Rect(list.x, y, list.w, CHIP_H);
                drawSignalChip(surface, chip, channel);
                chipHits.add(new Hit<>(chip, channel.getId()));
                y += CHIP_H + ROW_GAP;
            }
            y += 8f;
        }

        surface.unclip();
        // y already has the scroll offset subtracted, so adding it back and removing the list top
        // gives the content height. Example: offset 30, list top 100 and final y 250 give 180.
        trayScroll.setMetrics(y + trayScroll.value() - list.y, list.h);
        trayScroll.drawBar(surface, trayTrack());
    }

    private void drawSignalChip(PanelSurface surface, Rect chip, StatsDisplayPanelBE.DataChannel channel) {
        // A chip is outlined in its series colour while any tile is bound to its channel.
        boolean pinned = isPinnedAnywhere(channel.getId());
        boolean hot = chip.contains(mouseX, mouseY) && drag == Drag.NONE;
        // Falls back to Tokens.seriesFor when the model has no view for the channel.
        int color = seriesColor(channel.getId());

        surface.card(chip, 4f,
                hot ? -15263199 : -16119026,
                pinned ? Tokens.alpha(color, 0.75f) : (hot ? -13486012 : -14407374));

        Shapes.roundedRect(surface, new Rect(chip.x + 5f, chip.centerY() - 3f, 6f, 6f), 1.5f, color);
        surface.textV(Text.truncate(surface, channel.getLabel(), chip.w - 20f, 0.75f),
                chip.x + 15f, chip.centerY(),
                pinned ? -1249550 : -6774611, 0.75f);
    }

    private Rect trayTrack() {
        // The scroll track and the list share the tray's inner area below the 13-unit heading; the
        // track takes the rightmost 3 units and the list stops 6 units short of the right edge.
        Rect inner = trayArea.inset(8f, 6f, 8f, 6f);
        return new Rect(inner.right() - 3f, inner.y + 13f, 3f, inner.h - 13f);
    }

    private Rect trayList() {
        Rect inner = trayArea.inset(8f, 6f, 8f, 6f);
        return new Rect(inner.x, inner.y + 13f, inner.w - 6f, inner.h - 13f);
    }

    // --- Input --------------------------------------------------------------

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        // A left press outside an editing Y-axis field commits that field before the press is
        // routed, so clicking elsewhere keeps the typed bound.
        if (button == 0) {
            if (yMinField != null && yMinField.editing() && !yMinField.bounds().contains(mx, my)) {
                yMinField.commit();
            }
            if (yMaxField != null && yMaxField.editing() && !yMaxField.bounds().contains(mx, my)) {
                yMaxField.commit();
            }
        }
        return super.mouseDown(mx, my, button);
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        // Hover states are drawn from these fields, not from the event.
        mouseX = mx;
        mouseY = my;
        return super.mouseMoved(mx, my);
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // Routes a press by region in a fixed order: preset strip, inspector, tray, then canvas
        // body. A press on an empty part of the preset strip or tray returns false. Any button can
        // grab the tray's scroll bar, but only the left button on a chip starts a SIGNAL drag.
        mouseX = mx;
        mouseY = my;

        if (button == 0 && presetArea.contains(mx, my)) {
            for (Hit<String> hit : presetHits) {
                if (hit.rect().contains(mx, my)) {
                    stampPreset(hit.value());
                    return true;
                }
            }
            return false;
        }

        if (button == 0 && inspectorArea.contains(mx, my)) {
            return pressInspector(mx, my);
        }

        if (trayArea.contains(mx, my)) {
            if (trayScroll.pressBar(trayTrack(), mx, my)) {
                return true;
            }
            if (button == 0 && trayList().contains(mx, my)) {
                for (Hit<String> hit : chipHits) {
                    if (hit.rect().contains(mx, my)) {
                        drag = Drag.SIGNAL;
                        dragChannelId = hit.value();
                        return true;
                    }
                }
            }
            return false;
        }

        if (!body.isEmpty() && body.contains(mx, my)) {
            return pressCanvas(mx, my, button);
        }

        return false;
    }

    /**
     * Stamps a preset while carrying over the bound tiles' channels,
     * instruments and Y axes, in order.
     */
    private void stampPreset(String presetId) {
        // Bound tiles are collected in layout order and handed to the new tiles by index. Channels
        // beyond the new tile count are dropped, and new tiles beyond the channel count stay as
        // the preset built them. An empty instrument id keeps the preset's own instrument, while
        // the Y axis is always copied. Example: bound tiles A, B, C stamped into a 2-tile preset
        // give tiles bound to A and B.
        Mk3Layout current = layout();
        List<String> channels = new ArrayList<>();
        List<String> instruments = new ArrayList<>();
        List<YAxisRange> yAxes = new ArrayList<>();
        for (Tile tile : current.tiles()) {
            if (tile.isBound()) {
                channels.add(tile.channelId);
                // A null instrument id is stored as empty so the isEmpty check below treats it as
                // none.
                instruments.add(tile.instrumentId == null ? "" : tile.instrumentId);
                yAxes.add(tile.yAxis());
            }
        }

        Mk3Layout stamped = LayoutPresets.build(presetId, current.cols(), current.rows(), channelCount());
        for (int i = 0; i < stamped.size() && i < channels.size(); i++) {
            stamped.get(i).channelId = channels.get(i);
            if (!instruments.get(i).isEmpty()) {
                stamped.get(i).instrumentId = instruments.get(i);
            }
            stamped.get(i).setYAxis(yAxes.get(i));
        }
        stamped.presetId = presetId;

        ctx.settings().adopt(stamped);
        // Selection and drag are reset because old indices no longer refer to the stamped tiles.
        selectedIndex = -1;
        drag = Drag.NONE;
        ctx.commit();
    }

    private boolean pressInspector(double mx, double my) {
        // Buttons are checked before instrument cells, and each hit applies one edit, commits and
        // consumes the press.
        Tile tile = selected();
        if (tile == null) {
            return false;
        }

        for (Hit<Integer> hit : buttonHits) {
            if (!hit.rect().contains(mx, my)) {
                continue;
            }
            switch (hit.value()) {
                case 0 -> {
                    layout().remove(tile);
                    selectedIndex = -1;
                }
                case 1 -> tile.channelId = "";
                case 2 -> tile.value = !tile.value;
                case 3 -> tile.label = !tile.label;
                case 4 -> duplicateSelection();
                case 5 -> moveSelection(-1);
                // Code 6 reaches the default branch and moves the tile one place later in the
                // order.
                default -> moveSelection(1);
            }
            ctx.commit();
            return true;
        }

        for (Hit<String> hit : instrumentHits) {
            if (hit.rect().contains(mx, my)) {
                tile.instrumentId = hit.value();
                ctx.commit();
                return true;
            }
        }

        return false;
    }

    private boolean pressCanvas(double mx, double my, int button) {
        // Right-click on a bound tile unbinds it. Left-click on empty canvas adds a 2 by 2 tile
        // there when freeTileAt yields one, and clears the selection otherwise. Left-click on a
        // tile selects it, seeds the ghost with its placement, and starts RESIZE near the knob or
        // MOVE elsewhere.
        Tile under = tileUnder(mx, my);

        // Right-click unbinds the tile instead of removing it.
        if (button == 1) {
            if (under != null && under.isBound()) {
                under.channelId = "";
                ctx.commit();
                return true;
            }
            return false;
        }
        if (button != 0) {
            return false;
        }

        if (under == null) {
            // Clicking empty canvas creates a tile there.
            Tile cell = freeTileUnder(mx, my);
            Tile created = cell == null ? null : layout().add(cell);
            if (created != null) {
                // The new tile's index is looked up with indexOf rather than assumed to be last.
                selectedIndex = layout().indexOf(created);
                ctx.commit();
                return true;
            }
            selectedIndex = -1;
            return false;
        }

        selectedIndex = layout().indexOf(under);
        ghostX = under.gx;
        ghostY = under.gy;
        ghostW = under.gw;
        ghostH = under.gh;
        ghostValid = true;

        Rect rect = LayoutResolver.rectOf(under, layout(), body, gap);
        // The knob test comes first, so a press on the corner resizes rather than moves.
        if (handleRect(rect).inset(-2f).contains(mx, my)) {
            drag = Drag.RESIZE;
            return true;
        }

        int[] cell = LayoutResolver.cellAt(layout(), body, gap, mx, my);
        // When cellAt returns null the tile stays selected, but drag remains NONE.
        if (cell != null) {
            drag = Drag.MOVE;
            grabDx = cell[0] - under.gx;
            grabDy = cell[1] - under.gy;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mouseX = mx;
        mouseY = my;

        // A drag claimed by trayScroll.dragBar goes no further.
        if (trayScroll.dragBar(trayTrack(), my)) {
            return true;
        }

        if (drag == Drag.SIGNAL) {
            // Hit-testing happens on release; the draw reads the live cursor.
            return true;
        }

        Tile selected = selected();
        if (drag == Drag.NONE || selected == null) {
            return super.mouseDragged(mx, my, button, dx, dy);
        }

        Mk3Layout layout = layout();

        if (drag == Drag.MOVE) {
            int[] cell = LayoutResolver.nearestCell(layout, body, gap, mx, my);
            // The ghost origin is the cursor's cell minus the grab offset, clamped so the tile
            // stays inside the grid at its current size.
            ghostX = clamp(cell[0] - grabDx, 0, layout.cols() - selected.gw);
            ghostY = clamp(cell[1] - grabDy, 0, layout.rows() - selected.gh);
            ghostW = selected.gw;
            ghostH = selected.gh;
        } else {
            // The corner is looked up half a cell right and down from the cursor. Width is the
            // corner column minus gx plus 1, between 1 and the columns left: a tile at column 2
            // with the corner found at column 4 gets width 3.
            int[] corner = LayoutResolver.nearestCell(layout, body, gap,
                    mx + cellWidth() * 0.5f, my + cellHeight() * 0.5f);
            ghostX = selected.gx;
            ghostY = selected.gy;
            ghostW = clamp(corner[0] - selected.gx + 1, 1, layout.cols() - selected.gx);
            ghostH = clamp(corner[1] - selected.gy + 1, 1, layout.rows() - selected.gy);
        }

        // The selected tile is passed along with the candidate rectangle.
        ghostValid = layout.canPlace(ghostX, ghostY, ghostW, ghostH, selected);
        return true;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        // Ends every gesture. It releases a tray scroll drag and, for MOVE or RESIZE, applies a
        // valid ghost with place, committing only if place succeeds. For SIGNAL it drops the
        // carried channel. drag and dragChannelId are always cleared.
        mouseX = mx;
        mouseY = my;
        trayScroll.endDrag();

        switch (drag) {
            case MOVE, RESIZE -> {
                Tile selected = selected();
                if (ghostValid && selected != null
                        && layout().place(selected, ghostX, ghostY, ghostW, ghostH)) {
                    ctx.commit();
                }
            }
            case SIGNAL -> dropSignal(mx, my);
            default -> { }
        }

        drag = Drag.NONE;
        dragChannelId = "";
        return super.mouseUp(mx, my, button);
    }

    /**
     * Tries three targets in order. The tile under the cursor gets the channel and becomes
     * selected. Empty canvas gets a new 2 by 2 tile bound to it, if one fits. A drop off the
     * canvas binds it to the selected tile, if any. A drop on canvas where no tile fits does
     * nothing and does not fall through to the selected tile.
     */
    private void dropSignal(double mx, double my) {
        if (dragChannelId.isEmpty()) {
            return;
        }

        Tile under = tileUnder(mx, my);
        if (under != null) {
            under.channelId = dragChannelId;
            selectedIndex = layout().indexOf(under);
            ctx.commit();
            return;
        }

        // No tile there: create a fresh one for the signal on the canvas.
        if (!body.isEmpty() && body.contains(mx, my)) {
            Tile cell = freeTileUnder(mx, my);
            Tile created = cell == null ? null : layout().add(cell);
            if (created != null) {
                created.channelId = dragChannelId;
                selectedIndex = layout().indexOf(created);
                ctx.commit();
            }
            return;
        }

        // Dropped off the canvas: the signal goes to the selected tile.
        Tile selected = selected();
        if (selected != null) {
            selected.channelId = dragChannelId;
            ctx.commit();
        }
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Base-class handling comes first. Then, with a selection, Delete or Backspace removes the
        // tile, D duplicates it, Escape deselects it, and arrows nudge it one cell, or with Shift
        // move its right or bottom edge. Arrow keys are consumed even when place refuses, and
        // commit runs only on success.
        if (super.keyPressed(key, scanCode, modifiers)) {
            return true;
        }

        Tile tile = selected();
        if (tile == null) {
            return false;
        }

        if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
            layout().remove(tile);
            selectedIndex = -1;
            ctx.commit();
            return true;
        }

        if (key == GLFW.GLFW_KEY_D) {
            duplicateSelection();
            ctx.commit();
            return true;
        }

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            selectedIndex = -1;
            return true;
        }

        int dx = 0;
        int dy = 0;
        if (key == GLFW.GLFW_KEY_LEFT) dx = -1;
        else if (key == GLFW.GLFW_KEY_RIGHT) dx = 1;
        else if (key == GLFW.GLFW_KEY_UP) dy = -1;
        else if (key == GLFW.GLFW_KEY_DOWN) dy = 1;
        else {
            return false;
        }

        Mk3Layout layout = layout();
        boolean placed;
        if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
            // Shift+Right on a 2-wide tile at column 5 of 8 asks for width 3, which is capped at 8
            // - 5 = 3; Shift+Left never goes below width 1.
            placed = layout.place(tile, tile.gx, tile.gy,
                    clamp(tile.gw + dx, 1, layout.cols() - tile.gx),
                    clamp(tile.gh + dy, 1, layout.rows() - tile.gy));
        } else {
            // Moves are clamped inside the grid, so Left at column 0 keeps gx 0, and place is
            // still called with the unchanged position.
            placed = layout.place(tile,
                    clamp(tile.gx + dx, 0, layout.cols() - tile.gw),
                    clamp(tile.gy + dy, 0, layout.rows() - tile.gh),
                    tile.gw, tile.gh);
        }
        if (placed) {
            ctx.commit();
        }
        return true;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // The wheel scrolls the tray when over it. Over the canvas body with a selection, each
        // notch grows or shrinks both width and height by one cell within the grid, and the event
        // is consumed even when the size does not change.
        if (trayArea.contains(mx, my)) {
            return trayScroll.wheel(delta);
        }

        // Over the canvas, the wheel resizes the selected tile.
        Tile tile = selected();
        if (tile != null && !body.isEmpty() && body.contains(mx, my)) {
            // Only the sign of delta is used, so a large wheel delta still resizes by one cell.
            int step = delta > 0 ? 1 : -1;
            Mk3Layout layout = layout();
            int w = clamp(tile.gw + step, 1, layout.cols() - tile.gx);
            int h = clamp(tile.gh + step, 1, layout.rows() - tile.gy);
            if (w != tile.gw || h != tile.gh) {
                if (layout.place(tile, tile.gx, tile.gy, w, h)) {
                    ctx.commit();
                }
            }
            return true;
        }

        return false;
    }

    // --- Helpers ------------------------------------------------------------

    private Mk3Layout layout() {
        // Read from settings on every call rather than held in a field.
        return ctx.settings().layout;
    }

    private Tile selected() {
        // Relies on selectedIndex being below the tile count, which update restores every frame.
        return selectedIndex < 0 ? null : layout().get(selectedIndex);
    }

    private void duplicateSelection() {
        // When duplicate returns null, the selection stays on the original; both callers commit
        // afterwards.
        Tile copy = layout().duplicate(selected());
        if (copy != null) {
            selectedIndex = layout().indexOf(copy);
        }
    }

    private void moveSelection(int delta) {
        // The selection follows the moved tile, and moves past either end are ignored.
        int target = selectedIndex + delta;
        if (target < 0 || target >= layout().size()) {
            return;
        }
        layout().reorder(selectedIndex, target);
        selectedIndex = target;
    }

    private int channelCount() {
        return ctx.currentModel == null ? 0 : ctx.currentModel.channels.size();
    }

    private float cellWidth() {
        int cols = Math.max(1, layout().cols());
        // The body minus the gaps between cells, divided evenly: a 212-wide body with 4 columns
        // and gap 4 gives (212 - 12) / 4 = 50.
        return (body.w - gap * (cols - 1)) / cols;
    }

    private float cellHeight() {
        int rows = Math.max(1, layout().rows());
        return (body.h - gap * (rows - 1)) / rows;
    }

    private Tile tileUnder(double mx, double my) {
        // Returns null outside the body or when the cursor's cell holds no tile.
        if (body.isEmpty()) {
            return null;
        }
        int[] cell = LayoutResolver.cellAt(layout(), body, gap, mx, my);
        return cell == null ? null : layout().tileAtCell(cell[0], cell[1]);
    }

    /**
     * A new tile seeded over the cell under the cursor, or null when there is
     * no cell there or no free tile can be made.
     */
    private Tile freeTileUnder(double mx, double my) {
        if (body.isEmpty()) {
            return null;
        }
        int[] cell = LayoutResolver.cellAt(layout(), body, gap, mx, my);
        // Asks the layout for a DROP_W by DROP_H tile seeded at the cursor's cell; freeTileAt
        // decides where it fits.
        return cell == null ? null : layout().freeTileAt(cell[0], cell[1], DROP_W, DROP_H);
    }

    private PanelModel.Slot slotFor(Tile tile) {
        if (ctx.currentModel == null) {
            return null;
        }
        // Linear search by identity over the current model's slots.
        for (PanelModel.Slot slot : ctx.currentModel.slots) {
            if (slot.tile == tile) {
                return slot;
            }
        }
        return null;
    }

    private ChannelView channelView(String channelId) {
        return ctx.currentModel == null ? null : ctx.currentModel.channelById(channelId);
    }

    private int seriesColor(String channelId) {
        ChannelView view = channelView(channelId);
        return view != null ? view.color() : Tokens.seriesFor(channelId);
    }

    private boolean isPinnedAnywhere(String channelId) {
        // Linear scan, run once per tray chip every frame.
        for (Tile tile : layout().tiles()) {
            if (tile.isBound() && tile.channelId.equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        // Example: clamp(9, 0, 6) gives 6 and clamp(-1, 0, 6) gives 0.
        return value < min ? min : Math.min(value, max);
    }
}
