/*
 * Lays out a studio page with a distance strip, a scaled preview of the panel face and a column of
 * display settings. It also draws them each frame. build computes the three regions and must run
 * first, because they start empty and every draw and input path returns early on an empty region.
 * The settings widgets read and write DisplayPrefs directly, and drawContent reads back from
 * DisplayPrefs the ranges that the strip, the preview and the prose depend on. Mouse and scroll
 * handlers change only previewDistance, which the marker, the preview and its level caption all
 * read on the next frame.
 */
package com.alsator.statsmk3.view;

import com.alsator.client.DisplayPrefs;
import com.alsator.statsmk3.paint.Lod;
import com.alsator.statsmk3.paint.PanelModel;
import com.alsator.statsmk3.paint.PanelPainter;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Slider;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Toggle;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Screen: what the panel shows out in the world, and at what distance it changes.
 *
 * <p>Draws a horizontal distance axis with render range as the ceiling, and bands across it
 * marking where detail drops to a glyph and where the face is not drawn at all. A draggable
 * marker picks a distance on that axis, and the preview shows the rendering a player standing
 * there would get.
 */
@OnlyIn(Dist.CLIENT)
public final class ScreenView extends StudioView {

    /**
     * Assigned only in build; until then each stays EMPTY and the drawing and hit tests that
     * depend on it do nothing.
     */
    private Rect bandArea = Rect.EMPTY;
    private Rect previewArea = Rect.EMPTY;
    private Rect controlsArea = Rect.EMPTY;

    /** The point on the distance axis whose rendering the preview shows, in blocks. */
    private float previewDistance = 6f;
    /** True while the marker is being dragged along the axis. */
    private boolean draggingMarker;

    public ScreenView(StudioContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "screen";
    }

    @Override
    public String label() {
        return "Screen";
    }

    @Override
    public void drawIcon(PanelSurface g, float cx, float cy, int color) {
        Shapes.arc(g, cx, cy + 3f, 6.5f, 1.2f, -2.6f, 1.4f, color);
        Shapes.arc(g, cx, cy - 3f, 6.5f, 1.2f, 0.55f, 1.4f, color);
        Shapes.circle(g, cx, cy, 2.1f, color);
    }

    @Override
    public boolean usesDock() {
        return false;
    }

    @Override
    protected void build() {
        // The top 46 units are left for the title and summary lines that drawContent draws at
        // area.y and area.y + 20.
        Rect body = area.inset(0, 46f, 0, 0);

        bandArea = body.top(58f);

        Rect visual = body.below(74f);
        // Preview width is the smaller of 42% of the width and 1.05 times the height: for a 600 by
        // 300 region that is min(252, 315) = 252. The controls then begin 24 units further right.
        float previewW = Math.min(visual.w * 0.42f, visual.h * 1.05f);
        previewArea = visual.left(previewW);
        controlsArea = visual.afterLeft(previewW + 24f);
        // Must follow the controlsArea assignment, since controlRow positions every widget from
        // it.
        buildControls();
    }

    private void buildControls() {
        DisplayPrefs.Simplify[] levels = DisplayPrefs.Simplify.values();
        String[] labels = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            labels[i] = levels[i].label();
        }

        // Rows run top to bottom, one control per row.
        Rect simplifyRow = controlRow(0);
        // The segment index is used as the enum index in both directions, so labels must follow
        // values() order, as ordinal() does.
        Segmented simplify = new Segmented(labels, () -> DisplayPrefs.simplify().ordinal(),
                i -> DisplayPrefs.setSimplify(levels[i]));
        simplify.setBounds(new Rect(simplifyRow.x, simplifyRow.bottom() - 30f, Math.min(simplifyRow.w, 320f), 26f));
        widgets.add(simplify);

        Rect fadeRow = controlRow(1);
        Toggle fade = new Toggle(DisplayPrefs::crossFade, DisplayPrefs::setCrossFade);
        fade.setBounds(new Rect(fadeRow.right() - 30f, fadeRow.centerY() - 8.5f, 30f, 17f));
        widgets.add(fade);

        Rect headerRow = controlRow(2);
        Toggle header = new Toggle(DisplayPrefs::keepHeader, DisplayPrefs::setKeepHeader);
        header.setBounds(new Rect(headerRow.right() - 30f, headerRow.centerY() - 8.5f, 30f, 17f));
        widgets.add(header);

        Rect rangeRow = controlRow(3);
        // The slider works on 0..1 mapped linearly over 16..128 blocks: 72 blocks reads as (72 -
        // 16) / 112 = 0.5, and setting 0.5 rounds back to 72.
        Slider range = new Slider(() -> (DisplayPrefs.maxRenderDistance() - 16f) / (128f - 16f),
                v -> DisplayPrefs.setMaxRenderDistance(Math.round(16f + v * (128f - 16f))));
        range.setBounds(new Rect(rangeRow.right() - 170f, rangeRow.centerY() - 7f, 170f, 14f));
        widgets.add(range);
    }

    /**
     * Row pitch; each row rect is 6 units shorter than this, leaving a gap under its hairline.
     */
    private static final float CONTROL_ROW_H = 54f;

    private Rect controlRow(int index) {
        // Rows start 22 units down to clear the "Settings" caption, so row 3 spans controlsArea.y
        // + 184 to + 232.
        return new Rect(controlsArea.x, controlsArea.y + 22f + index * CONTROL_ROW_H, controlsArea.w, CONTROL_ROW_H - 6f);
    }

    @Override
    protected void drawContent(PanelSurface g) {
        // Both sizes are floored at 1, so the aspect ratio in drawPreview never divides by zero.
        int w = Math.max(1, ctx.panel.getMultiblockWidth());
        int h = Math.max(1, ctx.panel.getMultiblockHeight());
        // full can be infinite, and summary, drawBands and consequence each handle that case.
        float full = DisplayPrefs.fullRangeFor(w, h);
        float simplify = DisplayPrefs.glyphRangeFor(w, h);

        g.text("Screen", area.x, area.y, -1249550, 1.5f);
        g.text(summary(w, h, full), area.x, area.y + 20f, -10524813, 1.0f);

        drawBands(g, full, simplify);
        drawPreview(g, w, h);
        drawControls(g, full, simplify);
    }

    private String summary(int w, int h, float full) {
        if (Float.isInfinite(full)) {
            return "This " + w + " x " + h + " panel never simplifies. It draws every instrument at any range it renders at.";
        }
        return "This " + w + " x " + h + " panel holds full detail out to " + metres(full) + ", because a larger face carries larger type.";
    }

    // ── The distance axis ────────────────────────────────────────────────────────

    private void drawBands(PanelSurface g, float full, float simplify) {
        Rect b = bandArea;
        if (b.isEmpty()) {
            return;
        }
        float max = DisplayPrefs.maxRenderDistance();
        Rect track = new Rect(b.x, b.y + 20f, b.w, 18f);
        g.roundedRect(track, 4f, -16119026);

        // Both thresholds are capped at the render limit, so the three bands tile exactly 0..max.
        // With max 64, full 20 and simplify 96, the glyph band is skipped because simplifyT equals
        // max.
        float fullT = Math.min(full, max);
        float simplifyT = Math.min(simplify, max);

        band(g, track, 0, fullT, max, Tokens.alpha(-13315175, 0.55f));
        band(g, track, fullT, simplifyT, max, Tokens.alpha(-278748, 0.45f));
        band(g, track, simplifyT, max, max, Tokens.alpha(-10524813, 0.4f));

        g.text(Text.track("Detail by distance"), b.x, b.y, -10524813, 0.75f);
        g.textRight("renders to " + (int) max + " m", b.right(), b.y, -10524813, 0.75f);

        // Ticks use the uncapped values but appear only strictly inside the render range. An
        // infinite full fails this test, so it gets no tick.
        if (full < max) {
            tick(g, track, full, max, metres(full), -13315175);
        }
        if (simplify < max) {
            tick(g, track, simplify, max, metres(simplify), -278748);
        }

        // The marker sits at the fraction previewDistance / max of the track. For example, 6 m on
        // a 64 m range falls about 9.4% along.
        float markerT = clamp01(previewDistance / max);
        float mx = track.x + track.w * markerT;
        Shapes.roundedRect(g, new Rect(mx - 1.5f, track.y - 5f, 3f, track.h + 10f), 1.5f, -1249550);
        g.textCenter(metres(previewDistance), mx, track.bottom() + 8f, -1249550, 0.75f);
    }

    private void band(PanelSurface g, Rect track, float from, float to, float max, int color) {
        // Empty or reversed spans draw nothing. Any span that remains is at least 1 unit wide, so
        // a thin band stays visible.
        if (to <= from || max <= 0f) {
            return;
        }
        float x0 = track.x + track.w * clamp01(from / max);
        float x1 = track.x + track.w * clamp01(to / max);
        Shapes.rect(g, x0, track.y, Math.max(1f, x1 - x0), track.h, color);
    }

    private void tick(PanelSurface g, Rect track, float distance, float max, String label, int color) {
        float x = track.x + track.w * clamp01(distance / max);
        Shapes.rect(g, x - 0.5f, track.y - 3f, 1f, track.h + 6f, Tokens.fade(color, 0.9f));
        g.textCenter(label, x, track.y - 14f, Tokens.fade(color, 0.9f), 0.75f);
    }

    // ── The preview ──────────────────────────────────────────────────────────────

    private void drawPreview(PanelSurface g, int w, int h) {
        Rect p = previewArea;
        if (p.isEmpty()) {
            return;
        }
        g.text(Text.track("From " + metres(previewDistance)), p.x, p.y, -10524813, 0.75f);

        Rect box = p.inset(0, 16f, 0, 0);
        // Fits the panel's aspect into the box, top-aligned and centred horizontally. A 3 by 1
        // panel in a 200 by 150 box gets height 66.7 at full width. A 1 by 2 panel would need 400,
        // so it is capped at 150 tall and 75 wide.
        float aspect = (float) w / (float) h;
        float ph = box.w / aspect;
        float pw;
        if (ph > box.h) {
            ph = box.h;
            pw = ph * aspect;
        } else {
            pw = box.w;
        }
        Rect panel = new Rect(box.centerX() - pw * 0.5f, box.y, pw, ph);
        // A face 24 units tall or less is not drawn, and the level caption below it is skipped as
        // well.
        if (panel.h <= 24f) {
            return;
        }

        g.roundedRect(panel, 8f, -14670804);
        g.roundedRectOutline(panel, 8f, 1f, -13024946);

        Rect paintArea = panel.inset(7f);
        if (paintArea.isEmpty()) {
            return;
        }

        PanelModel model = ctx.currentModel;
        // Lod.forView takes the squared distance, hence the multiplication. The level captions
        // below are drawn from this lod even when there is no model to paint.
        Lod lod = Lod.forView((double) previewDistance * previewDistance, w, h, ctx.settings().faceScale);
        if (model != null) {
            // The clip keeps the painter inside the 7-unit inset of the face and is removed
            // straight after.
            g.clip(paintArea);
            PanelPainter.paint(g, paintArea, model, lod);
            g.unclip();
        }

        g.text(levelName(lod), p.x, panel.bottom() + 8f, -6774611, 1.0f);
        g.text(levelDetail(lod), p.x, panel.bottom() + 8f + 13f, -10524813, 0.75f);
    }

    /**
     * Checks run glyph, then reduced, then hero, the same order as levelDetail, so the name and
     * the detail always describe the same level.
     */
    private static String levelName(Lod lod) {
        if (lod.isGlyph()) {
            return "Status glyph";
        }
        if (lod.collapsesToPrimary()) {
            return "Reduced";
        }
        return lod.showsHero() ? "Full, simplifying" : "Full detail";
    }

    private static String levelDetail(Lod lod) {
        if (lod.isGlyph()) {
            return lod.showsHeader() ? "Status colour, one magnitude bar, and the title band"
                    : "Status colour and one magnitude bar";
        }
        if (lod.collapsesToPrimary()) {
            return "Title, status, the oversized readout and your largest tile";
        }
        if (lod.showsHero()) {
            return "Labels fading out, the oversized readout growing in";
        }
        return "Every tile, its labels, gridlines and " + lod.historyBudget() + " history points";
    }

    // ── The controls and what one change does ────────────────────────────────────

    private void drawControls(PanelSurface g, float full, float simplify) {
        if (controlsArea.isEmpty()) {
            return;
        }
        g.text(Text.track("Settings"), controlsArea.x, controlsArea.y, -10524813, 0.75f);

        row(g, 0, "Simplify at distance", DisplayPrefs.simplify().detail());
        row(g, 1, "Smooth transitions", "Blend between levels instead of switching on one frame");
        row(g, 2, "Always show the title", "A distant panel still says which machine it is watching");
        row(g, 3, "Render distance", "The hard ceiling. Past this the face is not drawn at all");

        // What the axis shows, said in prose.
        Rect consequence = new Rect(controlsArea.x, controlsArea.y + 22f + 4 * CONTROL_ROW_H + 8f, controlsArea.w, 40f);
        if (consequence.bottom() <= controlsArea.bottom()) {
            g.card(consequence, 8f, -15263199, -14407374);
            g.textV(consequence(full, simplify), consequence.x + 12f, consequence.centerY(), -6774611, 0.75f);
        }
    }

    private String consequence(float full, float simplify) {
        int max = DisplayPrefs.maxRenderDistance();
        if (Float.isInfinite(full) || full >= max) {
            return "Full detail everywhere, out to " + max + " m.";
        }
        // When the glyph range reaches the render limit, the strip has no glyph band, so the
        // sentence ends at the reduced span.
        if (simplify >= max) {
            return "Full to " + metres(full) + ", reduced from there to the " + max + " m render limit.";
        }
        return "Full to " + metres(full) + ", reduced to " + metres(simplify) + ", a status glyph out to " + max + " m.";
    }

    private void row(PanelSurface g, int index, String label, String note) {
        Rect r = controlRow(index);
        // Rows that would spill past the controls area get no text. The widget built for that row
        // in buildControls is still in the list.
        if (r.bottom() > controlsArea.bottom()) {
            return;
        }
        g.text(label, r.x, r.y, -1249550, 1.0f);
        g.text(note, r.x, r.y + 13f, -10524813, 0.75f);
        // Only the render distance row prints its current value, right-aligned beside the label.
        if (index == 3) {
            g.textRight(DisplayPrefs.maxRenderDistance() + " m", r.right(), r.y, -6774611, 1.0f);
        }
        g.hairlineH(r.x, r.bottom(), r.w, -14407374);
    }

    // ── The marker is draggable anywhere along the bar, not only on its thumb ────

    @Override
    protected boolean onMouseDown(double mouseX, double mouseY, int mouseButton) {
        // The hit area runs from 12 to 46 units below the strip's top, enclosing the 18-unit track
        // at 20..38. A left press anywhere in it starts a drag and jumps the marker to the pointer
        // at once.
        if (mouseButton == 0 && markerTrack().contains(mouseX, mouseY)) {
            draggingMarker = true;
            moveMarker(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int mouseButton, double dragX, double dragY) {
        // Widgets get the first claim on a drag, so the marker moves only when none of them takes
        // it.
        if (super.mouseDragged(mouseX, mouseY, mouseButton, dragX, dragY)) {
            return true;
        }
        if (draggingMarker) {
            moveMarker(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseUp(double mouseX, double mouseY, int mouseButton) {
        // Cleared before delegating, so any release ends a marker drag even if a widget also
        // handles it.
        draggingMarker = false;
        return super.mouseUp(mouseX, mouseY, mouseButton);
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double delta) {
        if (!markerTrack().contains(mouseX, mouseY)) {
            return false;
        }
        // Each scroll step shifts the distance by delta blocks within 0.5 to the render limit. For
        // example, 6 m and a delta of 1 gives 7 m.
        previewDistance = clamp((float) (previewDistance + delta), 0.5f, DisplayPrefs.maxRenderDistance());
        return true;
    }

    private Rect markerTrack() {
        return bandArea.isEmpty() ? Rect.EMPTY : new Rect(bandArea.x, bandArea.y + 12f, bandArea.w, 34f);
    }

    private void moveMarker(double mouseX) {
        Rect track = markerTrack();
        if (track.w <= 0f) {
            return;
        }
        // The pointer's fraction of the track is scaled by the render limit and floored at 0.5. On
        // a 64-block range, a quarter of the way along gives 16, and the left edge gives 0.5
        // rather than 0.
        previewDistance = Math.max(0.5f, clamp01((float) ((mouseX - track.x) / track.w))
                * DisplayPrefs.maxRenderDistance());
    }

    private static String metres(float distance) {
        if (Float.isInfinite(distance)) {
            return "any range";
        }
        // Under 10 blocks the distance shows one decimal, and Locale.ROOT keeps the decimal point
        // a dot. Otherwise it is rounded, so 9.96 prints "10.0 m" while 12.4 prints "12 m".
        return distance < 10f ? String.format(Locale.ROOT, "%.1f m", distance) : Math.round(distance) + " m";
    }

    private static float clamp01(float v) {
        return clamp(v, 0f, 1f);
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN maps to lo, so a 0/0 fraction lands at the start of the range rather than spreading
        // NaN into coordinates.
        return Float.isNaN(v) ? lo : v < lo ? lo : Math.min(v, hi);
    }
}
