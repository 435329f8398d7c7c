/*
 * Paints a storage panel face as fill levels. It filters the model's stores by an optional kind
 * and orders them by descending urgency. It then picks one layout by space and detail level: a
 * no-data message, a single glyph, a solo readout for short faces, or a header with rows and a "+N
 * more" tally. Every size comes from faceScale, so padding, rows and text grow with the square
 * root of the face's smaller side. Before drawing rows, one width check decides whether all rows
 * use the two-line stacked form.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.page.StorageArt;
import com.alsator.statsmk3.page.StorageReadings;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints linked stores as fill levels rather than lists.
 *
 * <p>Stores are ranked by urgency, so the most pressing one is drawn first. Small faces show only
 * that store, tiny ones just its icon and bar. A store without a known capacity reports "amount
 * only" instead of a fill bar.
 */
@OnlyIn(Dist.CLIENT)
public final class StorageFacePainter {
    /**
     * Row height before face scaling; at z = 1 a row is 22 units tall.
     */
    private static final float ROW_UNIT = 22f;

    private StorageFacePainter() {}

    public static void paint(PanelSurface s, final Rect r, final PanelModel model, Lod lod) {
        Shapes.rect(s, r, model.style.ground);
        s.advanceLayer();

        // A null or empty storageKind means no filter, so every linked store is kept.
        final StorageReadings.Kind filter =
                model.storageKind == null || model.storageKind.isEmpty() ? null : StorageReadings.Kind.of(model.storageKind);
        final List<StorageReadings.Store> rows = ranked(model.storage, filter);
        final float z = faceScale(r);
        final float pad = 8f * z;

        if (rows.isEmpty()) {
            // The messages tell apart a panel with nothing linked from one whose filter excludes
            // every linked store; the second case counts the unfiltered stores.
            paintNoData(s, r,
                    model.storage.isEmpty() ? "No store linked" : "No " + name(filter) + " store",
                    model.storage.isEmpty() ? "Link a container to this panel" : model.storage.size() + " other stores are linked");
            return;
        }
        // The glyph view shows only the top-ranked store.
        if (lod.isGlyph()) {
            paintGlyph(s, r, rows.get(0));
            return;
        }

        final float row = ROW_UNIT * z;
        // Room for two rows plus a small margin. At z = 1 the minimum is 2 * 22 + 18 = 62, so with
        // 8 padding on each side, a face under 78 tall falls back to the solo view.
        final float minimum = 2f * row + 18f * z;
        if (r.h - pad * 2f < minimum) {
            paintSolo(s, r, rows, z);
            return;
        }

        float headerBottom = r.y + pad;
        // Without a header the body starts one pad below the top edge.
        if (lod.showsHeader()) headerBottom = drawHeader(s, r, rows, filter, z, pad, lod);

        final Rect body = new Rect(r.x + pad, headerBottom, r.w - pad * 2f, r.bottom() - pad - headerBottom);
        if (body.h <= 8f) return;
        // At least one row is always attempted. If rows overflow, a line is reserved for the "+N
        // more" note, and one row is dropped when the leftover space cannot hold it. Example at z
        // = 1 with body.h = 100: visible = 4, leftover = 12, and the count drops to 3 if the
        // note's height exceeds 12.
        int visible = Math.max(1, (int) (body.h / row));
        boolean overflows = rows.size() > visible;
        float moreHeight = overflows ? Text.lineHeight(0.75f * z) + 3f * z : 0f;
        if (overflows && body.h - visible * row < moreHeight) visible = Math.max(1, visible - 1);

        // Rows stretch to share the body but are capped at 1.5 row units, so a few stores don't
        // become tall bands. Example: body.h = 100, visible = 4, no overflow gives cell = min(33,
        // 25) = 25.
        final float cell = Math.min(row * 1.5f, (body.h - moreHeight) / visible);
        final int count = Math.min(rows.size(), visible);
        // One stacking decision covers every drawn row, so rows keep a uniform layout.
        final boolean mustStack = mustStack(s, rows, count, body.w, z);

        for (int i = 0; i < rows.size() && i < visible; i++) {
            Rect rowRect = new Rect(body.x, body.y + i * cell, body.w, cell - 2f * z);
            // Stops before a row would spill past the face's bottom edge.
            if (rowRect.bottom() > r.bottom()) break;
            drawRow(s, rowRect, rows.get(i), z, lod, model.time, mustStack);
        }

        if (rows.size() > visible) {
            s.textRight("+" + (rows.size() - visible) + " more", body.right(), body.bottom() - moreHeight + 2f * z, 0xFF5F6773, 0.75f * z);
        }
    }

    /**
     * Applies the kind filter, then sorts on negated urgency, so the highest urgency comes first.
     * List.sort is stable, so equal urgencies keep their linked order.
     */
    private static List<StorageReadings.Store> ranked(List<StorageReadings.Store> all, StorageReadings.Kind filter) {
        List<StorageReadings.Store> keep = new ArrayList<StorageReadings.Store>();
        for (StorageReadings.Store store : all) {
            if (filter != null && store.vessel().kind() != filter) continue;
            keep.add(store);
        }
        // Most urgent store first.
        keep.sort(Comparator.comparingDouble(s -> -s.vessel().urgency()));
        return keep;
    }

    /**
     * Draws the title, tally and divider, and returns the y where the row body begins. The title
     * scale is fitted to 55% of the width and 17% of the height. The tally shows alarming stores
     * in amber when any exist, otherwise the total store count.
     */
    private static float drawHeader(PanelSurface s, Rect r, List<StorageReadings.Store> rows,
            StorageReadings.Kind filter, float z, float pad, Lod lod) {
        final String title = filter == null ? "STORAGE" : name(filter).toUpperCase(Locale.ROOT);
        float textScale = Text.fitScale(s, title, r.w * 0.55f, r.h * 0.17f, 1.5f * z, 0.75f);
        s.text(title, r.x + pad, r.y + pad, Tokens.fade(0xFFECEEF2, lod.headerAlpha()), textScale);

        int alarming = 0;
        for (StorageReadings.Store store : rows) if (store.vessel().alarming()) alarming++;
        String tally = alarming > 0 ? alarming + " at a limit" : rows.size() + " stores";
        s.textRight(tally, r.right() - pad, r.y + pad, Tokens.fade(alarming > 0 ? 0xFFFBBF24 : 0xFF5F6773, lod.headerAlpha()), 0.75f * z);

        // The divider sits 2z below the title line, and the body starts 4z below the divider.
        float y = r.y + pad + Text.lineHeight(textScale) + 2f * z;
        Shapes.rect(s, r.x + pad, y, r.w - pad * 2f, 1f, Tokens.fade(0xFF323844, lod.headerAlpha()));
        return y + 4f * z;
    }

    /**
     * Returns true as soon as any visible store's name is wider than the label space left beside
     * its icon allowance, figure and bar. Example at z = 1, bodyW = 200, figureW = 26: bar =
     * max(24, 159 * 0.46) ≈ 73, leaving a label budget of about 78.
     */
    private static boolean mustStack(PanelSurface s, List<StorageReadings.Store> rows, int visible, float bodyW, float z) {
        final float small = 1.0f * z;
        final float iconW = 4f * z * 2f + 7f * z;
        for (int i = 0; i < visible; i++) {
            StorageReadings.Vessel v = rows.get(i).vessel();
            final String figure = v.hasCapacity() ? Math.round(v.pct()) + "%" : v.compact(v.level());
            float figureW = s.textWidth(figure, small) + 6f * z;
            float bar = Math.max(24f, (bodyW - iconW - figureW) * 0.46f);
            float labelBudget = bodyW - iconW - figureW - bar - 8f * z;
            if (labelBudget < s.textWidth(rows.get(i).name(), small)) return true;
        }
        return false;
    }

    /** Only the most urgent store, for faces too short for rows. */
    private static void paintSolo(PanelSurface s, Rect r, List<StorageReadings.Store> rows, float z) {
        final StorageReadings.Store store = rows.get(0);
        final StorageReadings.Vessel v = store.vessel();
        final int c = v.statusColor();
        final Rect m = r.inset(4f * z);

        s.text(Text.truncate(s, store.name(), m.w, 0.75f * z), m.x, m.y, 0xFF98A0AD, 0.75f * z);

        // The icon is capped by both height and width, so it stays small on wide or tall faces.
        float icon = Math.min(m.h * 0.20f, m.w * 0.12f);
        float barH = Math.max(4f, 7f * z);
        float iconTop = m.y + Text.lineHeight(0.75f * z) + 2f * z;
        float iconBottom = m.bottom() - barH - 4f * z;
        // Centers the icon between the name line and the bar area.
        float iconCy = (iconTop + iconBottom) * 0.5f;
        StorageArt.kindIcon(s, m.x + icon, iconCy, icon, v.kind(), c);

        String read = v.hasCapacity() ? Math.round(v.pct()) + "%" : v.compact(v.level());
        // The readout is fitted into the width not taken by the icon, and into the height above
        // the bar.
        float scale = Text.fitScale(s, read, m.w - icon * 2.4f, m.bottom() - barH - 6f * z - iconTop, 2f * z, 0.75f);
        s.textRightV(read, m.right(), iconCy, c, scale);

        // A time of 0 freezes any trend pulse at its lowest alpha, since sin(0) = 0 gives 0.45.
        drawBar(s, new Rect(m.x, m.bottom() - barH, m.w, barH), v, c, z, 0f);
        // Counts the other stores hidden by the solo view.
        if (rows.size() > 1) s.textRight("+" + (rows.size() - 1), m.right(), m.y, 0xFF5F6773, 0.75f * z);
    }

    /**
     * Draws one store, either inline (icon, name, bar, figure on one line) or stacked (icon, name
     * and figure on one line, bar below). Both forms share the same width arithmetic.
     */
    private static void drawRow(PanelSurface s, Rect r, StorageReadings.Store store, float z, Lod lod,
            float time, boolean stack) {
        final StorageReadings.Vessel v = store.vessel();
        final int c = v.statusColor();
        final float small = 1.0f * z;

        // Alarming stores get a faint tint of their status color behind the row.
        if (v.alarming()) Shapes.roundedRect(s, r, 2f * z, Tokens.alpha(c, 0.09f));

        final float iconSize = 4f * z;
        final float textX = r.x + iconSize * 2f + 7f * z;
        final String figure = v.hasCapacity() ? Math.round(v.pct()) + "%" : v.compact(v.level());
        final float figureW = s.textWidth(figure, small) + 6f * z;
        // The bar takes 46% of the width left after icon and figure, and is never under 24. The
        // name gets what remains after an 8z gap.
        final float barW = Math.max(24f, (r.w - (textX - r.x) - figureW) * 0.46f);
        final float labelW = r.w - (textX - r.x) - figureW - barW - 8f * z;
        final float barH = 8f * z;

        if (stack) {
            final float lineH = Text.lineHeight(small);
            final float top = r.y + 1f * z;
            StorageArt.kindIcon(s, r.x + iconSize + 2f * z, top + lineH * 0.5f, iconSize, v.kind(), c);
            s.text(Text.truncate(s, store.name(), r.w - (textX - r.x) - figureW, small), textX, top, 0xFFECEEF2, small);
            s.textRight(figure, r.right() - 1f * z, top, c, small);
            float barTop = top + lineH + 2f * z;
            // The stacked bar is skipped when the row is too short to hold it below the text.
            if (barTop + barH <= r.bottom()) drawBar(s, new Rect(r.x + 2f * z, barTop, r.w - 4f * z, barH), v, c, z, time);
            return;
        }

        StorageArt.kindIcon(s, r.x + iconSize + 2f * z, r.centerY(), iconSize, v.kind(), c);
        s.textV(Text.truncate(s, store.name(), labelW, small), textX, r.centerY(), 0xFFECEEF2, small);

        drawBar(s, new Rect(r.right() - figureW - barW, r.centerY() - barH * 0.5f, barW, barH), v, c, z, time);
        s.textRightV(figure, r.right() - 1f * z, r.centerY(), c, small);

        // The detail line needs labels enabled at this detail level and a row taller than 2.2 text
        // lines.
        if (lod.showsLabels() && r.h > Text.lineHeight(small) * 2.2f) {
            String detail = detailOf(v);
            if (!detail.isEmpty() && labelW > 0f) {
                s.text(Text.truncate(s, detail, labelW, 0.75f * z), textX, r.centerY() + Text.lineHeight(small) * 0.5f, 0xFF5F6773, 0.75f * z);
            }
        }
    }

    /**
     * Draws the track, then a fill proportional to v.fill(). Fills are widened to at least the
     * track height so the rounded ends keep their shape, and fills under 0.5 are skipped. Lower
     * and upper threshold ticks (green and amber) reach 1.5z past the track. Stores without
     * capacity get a label instead of a fill.
     */
    private static void drawBar(PanelSurface s, Rect track, StorageReadings.Vessel v, int color, float z, float time) {
        Shapes.roundedRect(s, track, track.h * 0.5f, 0xFF242932);
        if (!v.hasCapacity()) {
            s.textCenterV("amount only", track.centerX(), track.centerY(), 0xFF5F6773, 0.75f * z);
            return;
        }
        float fillW = track.w * v.fill();
        if (fillW > 0.5f) Shapes.roundedRect(s, track.withWidth(Math.max(track.h, fillW)), track.h * 0.5f, color);

        if (v.hasThresholds()) {
            float lowX = track.x + track.w * v.lowerPct() / 100f;
            float highX = track.x + track.w * v.upperPct() / 100f;
            Shapes.rect(s, lowX, track.y - 1.5f * z, Math.max(1f, z), track.h + 3f * z, 0xFF34D399);
            Shapes.rect(s, highX, track.y - 1.5f * z, Math.max(1f, z), track.h + 3f * z, 0xFFFBBF24);
        }

        Float trend = v.slopePerSecond();
        if (trend != null && !v.steady() && fillW > 2f) {
            // The trend edge's alpha swings between 0.45 and 1.0 as time advances. It is green
            // when rising and amber when falling, and is drawn only when the fill is wider than 2.
            float pulse = 0.45f + 0.55f * (float) Math.abs(Math.sin(time * 2.2));
            int edge = trend > 0 ? 0xFF34D399 : 0xFFFBBF24;
            Shapes.rect(s, track.x + fillW - Math.max(1f, z), track.y, Math.max(1f, z) * 2f, track.h, Tokens.alpha(edge, pulse));
        }
    }

    /**
     * Builds text such as "amount / capacity · content". When content is empty but several types
     * are held, it ends with the type count instead.
     */
    private static String detailOf(StorageReadings.Vessel v) {
        StringBuilder line = new StringBuilder(v.amountText());
        if (v.hasCapacity()) line.append(" / ").append(v.capacityText());
        if (!v.content().isEmpty()) line.append(" · ").append(v.content());
        else if (v.uniqueTypes() > 1) line.append(" · ").append(v.uniqueTypes()).append(" types");
        return line.toString();
    }

    /**
     * Tints the whole face 10% with the status color, places the icon above center, and centers a
     * track spanning 72% of the width. The fill is drawn only above 0.1%.
     */
    private static void paintGlyph(PanelSurface s, Rect r, StorageReadings.Store store) {
        final StorageReadings.Vessel v = store.vessel();
        final int c = v.statusColor();
        Shapes.rect(s, r, Tokens.alpha(c, 0.10f));
        float icon = Math.min(r.w, r.h) * 0.18f;
        StorageArt.kindIcon(s, r.centerX(), r.centerY() - icon * 0.9f, icon, v.kind(), c);
        Rect track = new Rect(r.x + r.w * 0.14f, r.centerY() + icon * 0.45f, r.w * 0.72f, Math.max(3f, r.h * 0.10f));
        Shapes.roundedRect(s, track, track.h * 0.5f, 0xFF242932);
        if (v.hasCapacity() && v.fill() > 0.001f) Shapes.roundedRect(s, track.withWidth(Math.max(track.h, track.w * v.fill())), track.h * 0.5f, c);
    }

    /**
     * A null kind reads as "storage".
     */
    private static String name(StorageReadings.Kind kind) {
        return kind == null ? "storage" : kind.label.toLowerCase(Locale.ROOT);
    }

    /**
     * Uses fixed text scales, not face-scaled ones, and omits the second line when it is empty.
     */
    private static void paintNoData(PanelSurface s, Rect r, String line1, String line2) {
        final float cx = r.centerX(), cy = r.centerY();
        s.textCenter(line1, cx, cy - Text.lineHeight(1.5f), 0xFF5F6773, 1.5f);
        if (!line2.isEmpty()) s.textCenter(Text.truncate(s, line2, r.w * 0.90f, 0.75f), cx, cy + 4f, 0xFF5F6773, 0.75f);
    }

    /**
     * Square root of the smaller side over 92, clamped to 0.6–2.4. A 92-unit face gives 1, 368
     * gives 2, and 23 would give 0.5 but is raised to 0.6.
     */
    private static float faceScale(Rect r) {
        return Math.max(0.6f, Math.min(2.4f, (float) Math.sqrt(Math.min(r.w, r.h) / 92.0f)));
    }
}
