/*
 * Builds the style page of the studio as eight fixed-height rows in a scrolling region below a
 * title. Accent and ground are picked from swatch rows. Grid, glass, glow, density and face scale
 * are set through widgets, and the last row binds alert lamps. build lays out the rows area,
 * creates the widgets and records each one against its row in rowWidgets; update then re-syncs the
 * scroll and repositions every widget from its row each frame. All row geometry comes from
 * rowRect, so drawing, hit testing and widget placement move together with the scroll offset, and
 * every edit writes into the context's settings and then calls commit.
 */
package com.alsator.statsmk3.view;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Slider;
import com.alsator.statsmk3.ui.Toggle;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.ui.Widget;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Editing style on the face.
 */
@OnlyIn(Dist.CLIENT)
public final class StyleView extends StudioView {

    /** The six preset accents. */
    private static final int[] ACCENTS = {
            -41840, -12877066, -13315175, -278748, -7643914, -1809878
    };

    /** The ground tones offered. */
    private static final int[] GROUNDS = {
            -16447734, -15986666, -15722464, -15331564
    };

    /** Density levels and the scale behind each. */
    private static final float[] DENSITIES = {0.85f, 1.0f, 1.18f};

    /**
     * Fixed height of every row; content height is ROW_COUNT * ROW_H, so eight rows give 320 units
     * to scroll through.
     */
    private static final float ROW_H = 40.0f;

    /** Row identifiers. */
    private static final int ROW_ACCENT = 0;
    private static final int ROW_GROUND = 1;
    private static final int ROW_GRID = 2;
    private static final int ROW_GLASS = 3;
    private static final int ROW_GLOW = 4;
    private static final int ROW_DENSITY = 5;
    private static final int ROW_FACE_SCALE = 6;
    private static final int ROW_LAMPS = 7;
    /**
     * Must stay one past the last row index because it sizes the scroll content; a row index at or
     * above it would lie beyond the scrollable range.
     */
    private static final int ROW_COUNT = 8;

    /**
     * Holds the vertical offset shared by rowRect, the bar, wheel handling and bar dragging.
     */
    private final Scroll scroll = new Scroll();

    /**
     * Region below the 46-unit header where rows live; stays EMPTY until build runs.
     */
    private Rect rowsArea = Rect.EMPTY;
    /**
     * Maps a row index to the one widget placed on it; only the grid, glass, glow, density and
     * face scale rows have entries, while accent, ground and lamps are drawn and hit-tested by
     * hand.
     */
    private final Map<Integer, Widget> rowWidgets = new HashMap<>();

    public StyleView(final StudioContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "style";
    }

    @Override
    public String label() {
        return "Style";
    }

    @Override
    public void drawIcon(final PanelSurface s, final float cx, final float cy, final int color) {
        Shapes.circle(s, cx, cy, 6.0f, Tokens.alpha(color, 0.28f));
        Shapes.circle(s, cx - 2.0f, cy - 1.5f, 1.8f, color);
        Shapes.circle(s, cx + 2.5f, cy + 1.0f, 1.8f, color);
    }

    @Override
    protected void build() {
        // Leaves 46 units at the top for the title and subtitle that draw paints outside the clip;
        // the rows scroll in the rest.
        rowsArea = area.inset(0, 46.0f, 0, 0);
        // Clearing first means a rebuild leaves only this pass's widgets in the row map.
        rowWidgets.clear();
        // Sets the range before placeWidgets asks the scroll for an offset, using content height
        // 320 against the visible height.
        scroll.setMetrics(ROW_COUNT * ROW_H, rowsArea.h);

        // Each widget reads the live setting through its supplier and writes back through its
        // consumer, committing after every change.
        final Toggle grid = new Toggle(() -> this.ctx.settings().grid, v -> {
            this.ctx.settings().grid = v;
            this.ctx.commit();
        });
        rowWidgets.put(ROW_GRID, grid);
        widgets.add(grid);

        final Toggle glass = new Toggle(() -> this.ctx.settings().glass, v -> {
            this.ctx.settings().glass = v;
            this.ctx.commit();
        });
        rowWidgets.put(ROW_GLASS, glass);
        widgets.add(glass);

        final Slider glow = new Slider(() -> this.ctx.settings().glow, v -> {
            this.ctx.settings().glow = v;
            this.ctx.commit();
        });
        rowWidgets.put(ROW_GLOW, glow);
        widgets.add(glow);

        // The setter indexes DENSITIES directly, so these three labels must keep the same order
        // and count as that array.
        final Segmented density = new Segmented(new String[] {"Compact", "Normal", "Roomy"},
                () -> densityIndex(this.ctx.settings().density),
                i -> {
                    this.ctx.settings().density = DENSITIES[i];
                    this.ctx.commit();
                });
        rowWidgets.put(ROW_DENSITY, density);
        widgets.add(density);

        // Labels and scales both come from Mk3Settings, so index i refers to the same entry in
        // each.
        final Segmented faceScale = new Segmented(Mk3Settings.FACE_SCALE_LABELS,
                () -> Mk3Settings.faceScaleIndex(this.ctx.settings().faceScale),
                i -> {
                    this.ctx.settings().faceScale = Mk3Settings.FACE_SCALES[i];
                    this.ctx.commit();
                });
        rowWidgets.put(ROW_FACE_SCALE, faceScale);
        widgets.add(faceScale);

        // Places widgets once here so they have bounds before the first update.
        placeWidgets();
    }

    /** Position scrollable widgets to match their rows. */
    private void placeWidgets() {
        // HashMap order does not matter because each widget is positioned only from its own row.
        for (Map.Entry<Integer, Widget> e : rowWidgets.entrySet()) {
            final Rect r = rowRect(e.getKey());
            final Widget w = e.getValue();
            // Right-edged controls, vertically centred on their row.
            if (w instanceof Toggle) {
                // A 30x17 toggle whose top is 8.5 above the row centre; a row at y=100 has centre
                // 120, so the toggle sits at 111.5.
                w.setBounds(new Rect(r.right() - 30.0f, r.centerY() - 8.5f, 30.0f, 17.0f));
            } else if (w instanceof Slider) {
                w.setBounds(new Rect(r.right() - 150.0f, r.centerY() - 7.0f, 150.0f, 14.0f));
            } else {
                // Segmented controls.
                w.setBounds(new Rect(r.right() - 180.0f, r.centerY() - 13.0f, 180.0f, 26.0f));
            }
            // Only rows scrolled fully out of the rows area hide their widget; a partly visible
            // row keeps it visible.
            w.setVisible(rowVisible(r));
        }
    }

    @Override
    public void update(final float dt) {
        super.update(dt);
        // Metrics are reset every frame to keep the range in step with rowsArea after any rebuild,
        // and placeWidgets runs after scroll.update so widgets follow this frame's offset.
        scroll.setMetrics(ROW_COUNT * ROW_H, rowsArea.h);
        scroll.update(dt);
        placeWidgets();
    }

    /** Nearest density step for a stored scale. */
    private static int densityIndex(final float scale) {
        // Starts at the Normal index, which is kept only when no distance compares smaller, as
        // with a NaN scale; strict less-than keeps the first of equally close steps. A stored 1.1
        // gives distances 0.25, 0.1 and 0.08, so Roomy (2) wins.
        int best = 1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < DENSITIES.length; i++) {
            final float d = Math.abs(DENSITIES[i] - scale);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** A row's position after scrolling. */
    private Rect rowRect(final int row) {
        // Rows stack from the rows area's top, shifted up by the scroll offset, and lose 8 units
        // on the right for the bar while content overflows; row 2 with offset 30 lands at
        // rowsArea.y + 50.
        return new Rect(rowsArea.x, rowsArea.y + row * ROW_H - scroll.value(),
                rowsArea.w - (scroll.scrollable() ? 8 : 0), ROW_H);
    }

    private boolean rowVisible(final Rect row) {
        // Strict overlap test: a row counts as visible if any part lies inside the rows area,
        // while a row merely touching an edge does not.
        return row.bottom() > rowsArea.y && row.y < rowsArea.bottom();
    }

    /** Scrollbar position on the rows area's right edge. */
    private Rect track() {
        // A 3-unit strip inside the margin rowRect leaves; pressBar, dragBar and drawBar all use
        // this same rect.
        return new Rect(rowsArea.right() - 3, rowsArea.y, 3, rowsArea.h);
    }

    @Override
    public void draw(final PanelSurface s) {
        // The header is drawn before the clip, so it never scrolls.
        s.text("Style", area.x, area.y, -1249550, 1.5f);
        s.text("Good, caution and critical stay reserved and never follow the accent.",
                area.x, area.y + 20.0f, -10524813, 1.0f);

        // Rows and widgets are clipped to the rows area, and the bar is drawn after unclip so it
        // is not trimmed.
        s.clip(rowsArea);
        super.draw(s);
        s.unclip();
        scroll.drawBar(s, track());
    }

    @Override
    protected void drawContent(final PanelSurface s) {
        // Every helper recomputes rowRect, so drawn content follows the current scroll offset
        // without caching positions.
        drawRow(s, ROW_ACCENT, "Accent", "Structure only: active step, focus ring, primary action");
        drawSwatches(s, rowRect(ROW_ACCENT), ACCENTS, ctx.settings().accent);

        drawRow(s, ROW_GROUND, "Ground", "The panel surface behind the data");
        drawSwatches(s, rowRect(ROW_GROUND), GROUNDS, ctx.settings().ground);

        drawRow(s, ROW_GRID, "Grid", "Recessive rules behind plots");
        drawRow(s, ROW_GLASS, "Glass", "Specular sweep across the cover");
        drawRow(s, ROW_GLOW, "Emission", "How much the face glows in a dark room");
        drawRow(s, ROW_DENSITY, "Density", "Padding and type scale on the face");
        drawRow(s, ROW_FACE_SCALE, "Screen scale", faceScaleHint());

        // The lamp hint depends on the pointer, so it is rebuilt each draw from the last
        // mouseMoved coordinates.
        drawRow(s, ROW_LAMPS, "Alert lamps", lampHint());
        drawLamps(s, rowRect(ROW_LAMPS));
    }

    /** Hint for the face scale row, with the current scale. */
    private String faceScaleHint() {
        // Rounded percentage, so a faceScale of 1.25 reads as 125%.
        return "Size of everything drawn on the block face, now "
                + Math.round(ctx.settings().faceScale * 100.0f) + "%";
    }

    private void drawLamps(final PanelSurface s, final Rect row) {
        if (!rowVisible(row)) {
            return;
        }
        // The cell count comes from the settings array length, while lampSlot lays cells out as a
        // block of six.
        final String[] lamps = ctx.settings().lampChannels;
        for (int i = 0; i < lamps.length; i++) {
            final Rect cell = lampSlot(row, i);
            // A null or empty entry means unbound and draws in a neutral colour with lower fill
            // and border alpha; a bound one uses its series colour.
            final boolean bound = lamps[i] != null && !lamps[i].isEmpty();
            final int colour = bound ? Tokens.seriesFor(lamps[i]) : -13486012;
            s.card(cell, cell.h * 0.5f, Tokens.alpha(colour, bound ? 0.16f : 0.06f),
                    Tokens.alpha(colour, bound ? 0.55f : 0.30f));
            Shapes.circle(s, cell.centerX(), cell.centerY(), 4.0f, colour);
        }
    }

    /** Hint text for the lamp row, describing the hovered lamp. */
    private String lampHint() {
        // Uses the same lampSlot geometry as drawing and clicking, so the hint names the cell a
        // click would hit.
        final Rect row = rowRect(ROW_LAMPS);
        final String[] lamps = ctx.settings().lampChannels;
        for (int i = 0; i < lamps.length; i++) {
            if (lampSlot(row, i).contains(hoverX, hoverY)) {
                if (lamps[i] == null || lamps[i].isEmpty()) {
                    return "Lamp " + (i + 1) + ": follows signal " + (i + 1) + ". Click to bind.";
                }
                // A bound id whose channel the panel no longer returns falls back to showing the
                // raw id.
                final StatsDisplayPanelBE.DataChannel ch = ctx.panel.getChannel(lamps[i]);
                return "Lamp " + (i + 1) + ": " + (ch == null ? lamps[i] : ch.getLabel())
                        + ". Right click to clear.";
            }
        }
        return "Six LEDs on the bezel. Click one to bind the selected signal.";
    }

    /** One lamp cell. */
    private static Rect lampSlot(final Rect row, final int index) {
        // Cells are right-aligned as a block of six: 6*22 + 5*6 = 162 wide, so index 0 starts 162
        // before the row's right edge and each next cell is 28 further right.
        final float size = 22.0f;
        final float gap = 6.0f;
        final float width = 6 * size + 5 * gap;
        final float x = row.right() - width + index * (size + gap);
        return new Rect(x, row.centerY() - size * 0.5f, size, size);
    }

    /**
     * Last pointer position from mouseMoved, read by lampHint; -1 until the pointer first moves.
     */
    private double hoverX = -1;
    private double hoverY = -1;

    @Override
    public boolean mouseMoved(final double mouseX, final double mouseY) {
        hoverX = mouseX;
        hoverY = mouseY;
        return super.mouseMoved(mouseX, mouseY);
    }

    private void drawRow(final PanelSurface s, final int row, final String name, final String hint) {
        final Rect r = rowRect(row);
        if (!rowVisible(r)) {
            return;
        }
        // Name sits 5 above and hint 5 below the row centre, with a hairline along the row bottom
        // as separator.
        s.textV(name, r.x, r.centerY() - 5.0f, -1249550, 1.0f);
        s.textV(hint, r.x, r.centerY() + 5.0f, -10524813, 0.75f);
        s.hairlineH(r.x, r.bottom() - 1.0f, r.w, -14407374);
    }

    private void drawSwatches(final PanelSurface s, final Rect row, final int[] colours,
            final int selected) {
        if (!rowVisible(row)) {
            return;
        }
        final float size = 22.0f;
        final float gap = 6.0f;
        // Right-aligned strip: the six accents are 6*22 + 5*6 = 162 wide, and the four grounds are
        // 106.
        final float width = colours.length * size + (colours.length - 1) * gap;
        float x = row.right() - width;
        for (int c : colours) {
            final Rect r = new Rect(x, row.centerY() - size * 0.5f, size, size);
            Shapes.roundedRect(s, r, 6.0f, c);
            // Selection compares exact colour values, so a stored colour outside the preset list
            // highlights no swatch.
            if (c == selected) {
                // The outline sits 3 units outside the swatch, with the radius grown from 6 to 9
                // to stay concentric.
                Shapes.roundedRectOutline(s, r.inset(-3.0f), 9.0f, 1.5f, -1249550);
            }
            x += size + gap;
        }
    }

    @Override
    protected boolean onScroll(final double mouseX, final double mouseY, final double delta) {
        // Wheel events outside the rows area are not consumed here.
        if (!rowsArea.contains(mouseX, mouseY)) {
            return false;
        }
        return scroll.wheel(delta);
    }

    @Override
    protected boolean onMouseDown(final double mouseX, final double mouseY, final int button) {
        // A bar press is tested before the area check and takes priority over any row click.
        if (scroll.pressBar(track(), mouseX, mouseY)) {
            return true;
        }
        if (!rowsArea.contains(mouseX, mouseY)) {
            return false;
        }

        // Left click rebinds a lamp to the selected signal, right click clears it.
        if (button == 0 || button == 1) {
            final Rect lampRow = rowRect(ROW_LAMPS);
            final String[] lamps = ctx.settings().lampChannels;
            for (int i = 0; i < lamps.length; i++) {
                // Lamp cells are checked before the left-only swatch test so that right click can
                // clear; a left click stores the context's focused channel id and a right click
                // stores the empty string that means unbound.
                if (rowVisible(lampRow) && lampSlot(lampRow, i).contains(mouseX, mouseY)) {
                    lamps[i] = button == 1 ? "" : ctx.focusedChannelId;
                    ctx.commit();
                    return true;
                }
            }
        }
        // Past this point only left clicks act, and only on swatches.
        if (button != 0) {
            return false;
        }

        // Returns the boxed colour that was hit, or null for none, so any int colour, negative
        // ones included, can be stored.
        final Integer accentHit = swatchAt(rowRect(ROW_ACCENT), ACCENTS, mouseX, mouseY);
        if (accentHit != null) {
            ctx.settings().accent = accentHit;
            ctx.commit();
            return true;
        }
        final Integer groundHit = swatchAt(rowRect(ROW_GROUND), GROUNDS, mouseX, mouseY);
        if (groundHit != null) {
            ctx.settings().ground = groundHit;
            ctx.commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button,
            final double dragX, final double dragY) {
        // An active bar drag consumes the movement before widgets see it.
        if (scroll.dragBar(track(), mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseUp(final double mouseX, final double mouseY, final int button) {
        // Ending the drag on any button release stops a finished drag from taking later movement.
        scroll.endDrag();
        return super.mouseUp(mouseX, mouseY, button);
    }

    /**
     * Repeats the drawSwatches layout exactly, so the two must change together or clicks will miss
     * the drawn squares.
     */
    private Integer swatchAt(final Rect row, final int[] colours, final double mouseX,
            final double mouseY) {
        if (!rowVisible(row)) {
            return null;
        }
        final float size = 22.0f;
        final float gap = 6.0f;
        final float width = colours.length * size + (colours.length - 1) * gap;
        float x = row.right() - width;
        for (int c : colours) {
            final Rect r = new Rect(x, row.centerY() - size * 0.5f, size, size);
            if (r.contains(mouseX, mouseY)) {
                return c;
            }
            x += size + gap;
        }
        return null;
    }
}
