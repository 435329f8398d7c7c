/*
 * Paints a station-board face. It matches the panel text against the client rail snapshot to find
 * platforms, then draws one of four things: a placeholder, a one-glyph tile, one merged arrivals
 * list, or one column per group of platforms. paint picks the layout from the columns that fit the
 * width and from the platform count. The merged path runs through plan, which can shrink the board
 * and give the space below to a status supplement or footer, and then paintList, which can split
 * the rows into columns; the column path runs through balance and headingFor. Every path ends in
 * drawRows, drawRow and drawSubLine, which fill the ETA, destination and train name from the right
 * on the first line and put details on optional second and third lines.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.TrainGraphArt;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The station board: one platform, or a comma- or semicolon-separated group of
 * platforms behind one screen.
 */
@OnlyIn(Dist.CLIENT)
final class TrainBoardFace {

    /**
     * Smallest row height in unscaled units; every call multiplies it by f.unit before passing it
     * to TrainFaceArt.rows as the lower bound.
     */
    private static final float MIN_ROW = 11f;

    private TrainBoardFace() {}

    static void paint(PanelSurface s, Rect r, PanelModel model, Lod lod, String text) {
        RailSnapshot snap = ClientRailNetwork.get();
        FaceType f = FaceType.of(r);

        List<RailSnapshot.Station> stops = TrainIntel.stationsMatching(snap, text);
        // A null or blank text is shown as "no choice", with a hint as the subtitle; any other
        // text is shown as "not found", with the text itself echoed as the subtitle.
        if (stops.isEmpty()) {
            TrainFaceArt.noData(s, r, f,
                    text == null || text.isBlank() ? "No station chosen" : "Station not found",
                    text == null || text.isBlank() ? "Pick one in the display's Trains tab" : text);
            return;
        }

        boolean live = ClientRailNetwork.isLive();
        // A single match uses that station's own name; a group uses groupTitle on the raw text
        // rather than any station name.
        String title = stops.size() == 1 ? stops.get(0).name : groupTitle(text);

        // The glyph level of detail skips the header and body and draws only the first arrival.
        if (lod.isGlyph()) {
            glyph(s, r, f, snap, stops);
            return;
        }

        // The status slot stays empty while the network is live and shows "NO SIGNAL" otherwise;
        // crumb adds a platform count only for groups on tall tiles.
        TrainFaceArt.Head head = TrainFaceArt.header(s, r, f, lod, title,
                live ? "" : "NO SIGNAL", -278748, crumb(snap, stops, r, f));

        Rect body = new Rect(r.x + f.pad, head.bottom(), r.w - f.pad * 2f,
                r.bottom() - f.pad - head.bottom());
        // When the space left under the header is too short or narrow for even one row, only the
        // header is drawn.
        if (body.h <= 6.6000004f || body.w < 24f) return;

        int cols = columnsFor(s, body, f);
        // Separate columns need at least as many platforms as columns; for example, room for 3
        // columns but only 2 platforms gives one merged list, which paintList may still split
        // across columns.
        boolean perStop = cols > 1 && stops.size() >= cols;
        float idealRow = idealRow(f, lod);

        if (!perStop) {
            // All requested platforms share one stream of arrivals.
            List<TrainIntel.BoardRow> rows = TrainIntel.board(snap, stops, 64);
            if (rows.isEmpty()) {
                TrainFaceArt.noData(s, body, f, "No arrivals",
                        stops.size() == 1 ? "Nothing is booked into this platform"
                                : "Nothing is booked into these platforms");
                return;
            }
            // plan may shrink the rectangle to the board's own rows, so paintList lays out rows
            // only in what plan returns.
            paintList(s, plan(s, body, f, lod, snap, rows, cols, idealRow), f, lod, snap,
                    model, rows, stops.size() > 1, cols, idealRow);
            return;
        }

        paintColumns(s, body, f, lod, snap, model, stops, cols, idealRow);
    }

    /** Shrinks the board to its rows and fills the space left below with a status supplement or footer. */
    private static Rect plan(PanelSurface s, Rect body, FaceType f, Lod lod, RailSnapshot snap,
                             List<TrainIntel.BoardRow> rows, int cols, float ideal) {
        // need is the number of row slots tall the board must be; for example, 10 rows over 3
        // columns gives (10+2)/3 = 4.
        int perRow = cols >= 2 ? cols : 1;
        int need = (rows.size() + perRow - 1) / perRow;
        TrainFaceArt.Rows board = TrainFaceArt.rows(body.h, need, MIN_ROW * f.unit, ideal);
        float leftover = body.h - board.used();
        // The whole body is kept for the board when not every needed row fits, when less than 2.5
        // micro lines would be left over, or when the level of detail hides headers.
        if (board.count() < need || leftover < Text.lineHeight(f.micro) * 2.5f || !lod.showsHeader())
            return body;

        Rect boardRect = new Rect(body.x, body.y, body.w, board.used());
        Rect extra = new Rect(body.x, boardRect.bottom() + f.gap, body.w,
                body.bottom() - boardRect.bottom() - f.gap);
        // Four or more micro lines of leftover space get the status supplement; anything smaller
        // gets a footer sized to that height.
        if (extra.h >= Text.lineHeight(f.micro) * 4f) TrainStatusFace.supplement(s, extra, f, lod, snap);
        else TrainFaceArt.footer(s, extra, f, snap, extra.h);
        return boardRect;
    }

    private static int columnsFor(PanelSurface s, Rect body, FaceType f) {
        float train = s.textWidth("MMMMMMMMMM", f.row);
        float dest = s.textWidth("MMMMMMMM", f.row);
        float eta = s.textWidth("00m 00s", f.meta);
        // The estimated row width is a ten-M train name, an eight-M destination and a "00m 00s"
        // ETA, plus three pads.
        float rowW = train + dest + eta + f.pad * 3f;
        // One pad is added to the width because n columns have only n-1 gutters; for example,
        // width 400, row 150 and pad 10 give floor(410/160) = 2, and the result is clamped to 1–4.
        int fit = (int) Math.floor((body.w + f.pad) / (rowW + f.pad));
        return Math.max(1, Math.min(4, fit));
    }

    /** One column per group of platforms, each with its own heading and arrivals. */
    private static void paintColumns(PanelSurface s, Rect body, FaceType f, Lod lod,
                                     RailSnapshot snap, PanelModel model,
                                     List<RailSnapshot.Station> stops, int cols,
                                     float idealRow) {
        // Column width is what remains after cols-1 gutters, split evenly.
        float cw = (body.w - f.pad * (cols - 1)) / (float) cols;
        List<List<RailSnapshot.Station>> columns = balance(snap, stops, cols);
        for (int col = 0; col < cols; col++) {
            Rect cell = new Rect(body.x + col * (cw + f.pad), body.y, cw, body.h);
            List<RailSnapshot.Station> local = columns.get(col);
            if (local.isEmpty()) continue;

            // The heading is tracked and then truncated to the cell width in the micro font.
            String heading = Text.truncate(s, Text.track(headingFor(s, local, cell.w, f)), cell.w, f.micro);
            s.text(heading, cell.x, cell.y, -6774611, f.micro);
            float headH = Text.lineHeight(f.micro) + f.gap;
            // The divider sits half a gap above where the arrivals start.
            Shapes.rect(s, cell.x, cell.y + headH - f.gap * 0.5f, cell.w,
                    Math.max(1f, f.hair), Tokens.alpha(-14407374, 0.9f));

            Rect items = new Rect(cell.x, cell.y + headH, cell.w, cell.h - headH);
            // Each column queries only its own platforms, capped at 32 arrivals.
            List<TrainIntel.BoardRow> rows = TrainIntel.board(snap, local, 32);
            if (rows.isEmpty()) {
                // An empty column shows its notice centred on where its first row would have been.
                s.textCenterV("no arrivals", items.centerX(), items.y + idealRow * 0.5f,
                        -10524813, f.micro);
                continue;
            }
            TrainFaceArt.Rows board = TrainFaceArt.rows(items.h, rows.size(), MIN_ROW * f.unit,
                    idealRow);
            // Platform names appear on sub-lines only when the column holds more than one
            // platform.
            drawRows(s, items, f, lod, snap, model, rows, board, local.size() > 1);
        }
    }

    /** Puts each platform into the least loaded column, weighted by its booked arrivals. */
    private static List<List<RailSnapshot.Station>> balance(RailSnapshot snap,
                                                            List<RailSnapshot.Station> stops,
                                                            int cols) {
        List<List<RailSnapshot.Station>> out = new ArrayList<>();
        int[] load = new int[cols];
        for (int i = 0; i < cols; i++) out.add(new ArrayList<>());
        for (RailSnapshot.Station stop : stops) {
            int best = 0;
            // Strict less-than sends ties to the lowest index; for example, platforms with 5, 1
            // and 1 arrivals in 2 columns go to column 0 (load 5), then column 1 (load 1), then
            // column 1 again (load 2).
            for (int i = 1; i < cols; i++) if (load[i] < load[best]) best = i;
            out.get(best).add(stop);
            // A platform without arrivals still counts as one.
            load[best] += Math.max(1, TrainIntel.board(snap, stop, 32).size());
        }
        return out;
    }

    private static String headingFor(PanelSurface s, List<RailSnapshot.Station> local,
                                     float width, FaceType f) {
        if (local.size() == 1) return local.get(0).name;
        StringBuilder out = new StringBuilder();
        for (RailSnapshot.Station stop : local) {
            // Names are joined with " · ", and the tracked width is checked before each one is
            // added.
            String next = out.length() == 0 ? stop.name : out + " · " + stop.name;
            // Once the joined names overflow, the whole heading becomes a count such as "3
            // platforms" rather than a partial list.
            if (s.textWidth(Text.track(next), f.micro) > width) return local.size() + " platforms";
            out.setLength(0);
            out.append(next);
        }
        return out.toString();
    }

    private static void paintList(PanelSurface s, Rect body, FaceType f, Lod lod, RailSnapshot snap,
                                  PanelModel model, List<TrainIntel.BoardRow> rows,
                                  boolean filtered, int cols, float idealRow) {
        TrainFaceArt.Rows board = TrainFaceArt.rows(body.h, rows.size(), MIN_ROW * f.unit, idealRow);
        // A single column, or a list that fits entirely in one column of slots, is drawn straight
        // into the body.
        if (cols < 2 || rows.size() <= board.count()) {
            drawRows(s, body, f, lod, snap, model, rows, board, filtered);
            return;
        }
        // span is how many columns the rows actually need, capped at cols; for example, 20 rows, 8
        // slots and 4 columns give span 3 and per 7, so the columns hold 7, 7 and 6 rows.
        int span = Math.min(cols, (rows.size() + board.count() - 1) / board.count());
        float cw = (body.w - f.pad * (span - 1)) / (float) span;
        int per = (rows.size() + span - 1) / span;
        for (int col = 0; col < span; col++) {
            // Both bounds are clamped to the list size, so a trailing column can come out empty
            // and be skipped instead of throwing.
            List<TrainIntel.BoardRow> part = rows.subList(
                    Math.min(col * per, rows.size()),
                    Math.min((col + 1) * per, rows.size()));
            if (part.isEmpty()) continue;
            Rect cell = new Rect(body.x + col * (cw + f.pad), body.y, cw, body.h);
            // Slots are recomputed for each cell's own row count; rows that still don't fit are
            // dropped by drawRows.
            drawRows(s, cell, f, lod, snap, model, part,
                    TrainFaceArt.rows(cell.h, part.size(), MIN_ROW * f.unit, idealRow), filtered);
        }
    }

    private static void drawRows(PanelSurface s, Rect body, FaceType f, Lod lod, RailSnapshot snap,
                                 PanelModel model, List<TrainIntel.BoardRow> rows,
                                 TrainFaceArt.Rows board, boolean showPlatform) {
        // Drawing stops at whichever runs out first, the board's slots or the rows.
        for (int i = 0; i < board.count() && i < rows.size(); i++) {
            // Each row gives up half a gap at its bottom for the separator drawn beneath it.
            Rect row = new Rect(body.x, body.y + i * board.height(), body.w,
                    board.height() - f.gap * 0.5f);
            // A half-unit tolerance stops rounding from dropping a last row that only just fits.
            if (row.bottom() > body.bottom() + 0.5f) break;
            drawRow(s, row, f, lod, snap, model, rows.get(i), showPlatform);
            // Separators are drawn only between two drawn rows, never after the last one.
            if (i + 1 < board.count() && i + 1 < rows.size()) {
                Shapes.rect(s, row.x, row.bottom() + f.gap * 0.25f, row.w,
                        Math.max(1f, f.hair), Tokens.alpha(-14407374, 0.55f));
            }
        }
    }

    // === rows ===

    private static void drawRow(PanelSurface s, Rect row, FaceType f, Lod lod, RailSnapshot snap,
                                PanelModel model, TrainIntel.BoardRow b, boolean showPlatform) {
        // ts stays null for rows without a train id; trainColor and drawSubLine both receive it
        // that way.
        RailSnapshot.TrainState ts = b.trainId == null ? null : snap.train(b.trainId);
        int accent = statusColor(b);
        int tracked = TrainGraphArt.trainColor(ts, b.trainId);

        // A tinted background marks rows that are present, blocked or imminent.
        if (b.present || !b.blockedBy.isEmpty() || b.imminent)
            Shapes.roundedRect(s, row, 2f * f.unit, Tokens.alpha(accent, 0.10f));

        // Train identity as a narrow stripe in the train's colour.
        float bar = Math.max(1.5f, 2f * f.unit);
        // The identity stripe is fully opaque while the train is at the platform and faded
        // otherwise.
        Shapes.rect(s, row.x, row.y, bar, row.h, Tokens.alpha(tracked, b.present ? 1f : 0.75f));
        float x = row.x + bar + f.gap;
        float right = row.right() - f.gap;
        float contentW = right - x;

        String eta = b.eta();
        float etaW = s.textWidth(eta, f.row) + f.gap * 2f;
        // When less than five M widths would remain beside the ETA, a compact layout is used: the
        // name sits in the upper part and the ETA at the lower right, both in the meta font.
        if (contentW - etaW < s.textWidth("MMMMM", f.row)) {
            float half = row.h * 0.5f;
            s.textV(Text.truncate(s, b.train, contentW, f.meta), x, row.y + half * 0.75f,
                    -1249550, f.meta);
            s.textRightV(eta, right, row.bottom() - half * 0.4f, accent, f.meta);
            return;
        }

        // A second line needs room for a row line plus a micro line plus one unit, and a level of
        // detail that shows labels.
        boolean twoLine = row.h >= Text.lineHeight(f.row) + Text.lineHeight(f.micro) + 1f
                && lod.showsLabels();
        float line1 = twoLine ? row.y + f.gap * 0.5f
                : row.centerY() - Text.lineHeight(f.row) * 0.5f;

        s.textRight(eta, right, line1, accent, f.row);
        float left = contentW - etaW;
        String dest = destinationOf(b);
        if (!dest.isEmpty()) {
            // The destination is capped at 45% of the content width and is drawn only if the name
            // still keeps five M widths.
            float w = Math.min(s.textWidth(dest, f.row) + f.pad, contentW * 0.45f);
            if (left - w > s.textWidth("MMMMM", f.row)) {
                String shown = Text.truncate(s, dest, w - f.gap, f.row);
                // The destination is right-aligned against the ETA, and terminating trains use a
                // different colour from through trains.
                s.textRight(shown, right - etaW, line1,
                        b.terminates ? -6774611 : -1249550, f.row);
                left -= w;
            }
        }
        // The train name takes whatever width is left after the ETA and any destination.
        s.text(Text.truncate(s, b.train, left, f.row), x, line1, -1249550, f.row);

        if (!twoLine) return;

        float line2 = line1 + Text.lineHeight(f.row) + f.gap * 0.25f;
        // The final argument tells the sub-line that a third line will carry the calling list, so
        // the list is not shown twice.
        drawSubLine(s, f, model, b, ts, x, right, line2, showPlatform, lod,
                threeLine(f, row) && !b.callingAt.isEmpty());

        if (threeLine(f, row) && !b.callingAt.isEmpty() && model.faceFlag(2)) {
            // The third line lists up to 6 calling points, truncated to the full content width.
            s.text(Text.truncate(s, "calling " + TrainFaceArt.join(b.callingAt, 6),
                            right - x, f.nano), x, line2 + Text.lineHeight(f.micro) + f.gap * 0.25f,
                    Tokens.fade(-10524813, lod.labelAlpha()), f.nano);
        }
    }

    private static void drawSubLine(PanelSurface s, FaceType f, PanelModel model, TrainIntel.BoardRow b,
                                    RailSnapshot.TrainState ts, float x, float right, float y,
                                    boolean showPlatform, Lod lod, boolean callingElsewhere) {
        float la = lod.labelAlpha();
        // cursor moves leftward as each right-aligned item takes its space; the descriptive text
        // gets only what remains.
        float cursor = right;

        // Lateness first, for trains that are not driven manually.
        if (!b.manual && !Float.isNaN(b.lateBy)) {
            String late = TrainFaceArt.lateShort(b.lateBy);
            // Lateness is drawn only when at least three times its width is still free.
            if (!late.isEmpty() && cursor - x > s.textWidth(late, f.micro) * 3f) {
                s.textRight(late, cursor, y, Tokens.fade(TrainFaceArt.latenessColor(b.lateBy), la), f.micro);
                cursor -= s.textWidth(late, f.micro) + f.gap * 1.5f;
            }
        }

        // Speed, plus a meter when the top speed is known and there is room for one.
        if (ts != null && b.speed > 0.05f && model.faceFlag(1)) {
            String kmh = TrainIntel.speed(b.speed);
            float kmhW = s.textWidth(kmh, f.micro);
            float meterW = Math.max(6f, 10f * f.unit);
            // Speed, with room for a meter, is drawn only when 2.5 times their combined width is
            // free.
            if (cursor - x > (kmhW + meterW) * 2.5f) {
                s.textRight(kmh, cursor, y, Tokens.fade(-6774611, la), f.micro);
                cursor -= kmhW + f.gap;
                // The meter's fill is speed over top speed; requiring a top speed above 0.01 keeps
                // the division away from zero.
                if (b.maxSpeed > 0.01f && f.hasNano()) {
                    float mh = Math.max(1.5f, 2f * f.unit);
                    TrainFaceArt.meter(s, new Rect(cursor - meterW,
                            y + Text.lineHeight(f.micro) * 0.5f - mh * 0.5f, meterW, mh),
                            b.speed / b.maxSpeed, Tokens.fade(-13315175, la));
                    cursor -= meterW + f.gap;
                }
            }
        }

        float avail = cursor - x;
        // With less than four M widths left, the descriptive text is skipped entirely.
        if (avail < s.textWidth("MMMM", f.micro)) return;

        StringBuilder out = new StringBuilder();
        int col = -10524813;
        if (showPlatform && !b.station.isEmpty()) out.append(b.station);

        // A blocking reason always wins over the ordinary cause; the ordinary cause shows only
        // when face flag 4 is set.
        String cause = !b.blockedBy.isEmpty() ? b.blockedBy
                : (model.faceFlag(4) ? b.cause : "");
        if (!cause.isEmpty()) {
            if (out.length() > 0) out.append(" · ");
            out.append(cause);
            // Blocked rows always take the critical colour; otherwise the cause's own severity
            // picks the colour.
            col = TrainFaceArt.color(!b.blockedBy.isEmpty()
                    ? TrainIntel.Severity.CRITICAL : b.causeSeverity);
        } else if (b.present) {
            if (out.length() > 0) out.append(" · ");
            out.append("at platform");
            col = -13315175;
        } else if (b.imminent) {
            if (out.length() > 0) out.append(" · ");
            out.append("approaching");
            col = -13315175;
        } else if (!b.callingAt.isEmpty() && model.faceFlag(2) && !callingElsewhere) {
            if (out.length() > 0) out.append(" · ");
            out.append("calling ").append(TrainFaceArt.join(b.callingAt, 4));
        } else if (!b.scheduleTitle.isEmpty()) {
            if (out.length() > 0) out.append(" · ");
            out.append(b.scheduleTitle);
        }

        if (out.length() > 0)
            s.text(Text.truncate(s, out.toString(), avail, f.micro),
                    x, y, Tokens.fade(col, la), f.micro);
    }

    private static String destinationOf(TrainIntel.BoardRow b) {
        // Terminating trains show the word "terminates" instead of their destination.
        if (b.terminates) return "terminates";
        return b.destination;
    }

    private static int statusColor(TrainIntel.BoardRow b) {
        // Colour priority runs from blocked, to present, to a warning-level cause, to arrival
        // within 200 ticks, and then to the default; negative ticks fall through to the default.
        if (!b.blockedBy.isEmpty()) return -42425;
        if (b.present) return -13315175;
        if (b.causeSeverity == TrainIntel.Severity.WARN) return -278748;
        if (b.ticks >= 0 && b.ticks < 200) return -13315175;
        return -1249550;
    }

    private static float idealRow(FaceType f, Lod lod) {
        // The ideal row height matches the label setting: the two-line height when labels show,
        // the one-line height otherwise, plus a gap.
        return lod.showsLabels() ? f.twoLineRow() + f.gap : f.oneLineRow() + f.gap;
    }

    private static boolean threeLine(FaceType f, Rect row) {
        // A third line needs row, micro and nano line heights plus two gaps.
        return row.h >= Text.lineHeight(f.row) + Text.lineHeight(f.micro)
                + Text.lineHeight(f.nano) + f.gap * 2f;
    }

    private static String crumb(RailSnapshot snap, List<RailSnapshot.Station> stops, Rect r, FaceType f) {
        // The crumb is empty for a single platform or for tiles under 70 units tall; otherwise it
        // counts the stations that have a present train.
        if (stops.size() < 2 || r.h < 70f) return "";
        int occupied = 0;
        for (RailSnapshot.Station st : stops) if (st.presentTrain != null) occupied++;
        return stops.size() + " platforms · " + occupied + " occupied";
    }

    /** First entry of the list without a trailing '*', marked with " +" when more entries follow. */
    private static String groupTitle(String text) {
        // For example, "Central*, North" gives first "Central*", then base "Central", and because
        // of the comma the title is "Central +".
        String first = text.split("[,;]")[0].trim();
        String base = first.endsWith("*")
                ? first.substring(0, first.length() - 1).trim() : first;
        // A first entry that is only "*" would strip to nothing, so the raw entry is kept instead.
        if (base.isEmpty()) base = first;
        return text.contains(",") || text.contains(";") ? base + " +" : base;
    }

    /** A single glyph gets the whole tiny tile. */
    private static void glyph(PanelSurface s, Rect r, FaceType f, RailSnapshot snap,
                              List<RailSnapshot.Station> stops) {
        // Only the earliest merged arrival is requested; with none, the tile gets a faint neutral
        // tint.
        List<TrainIntel.BoardRow> bf = TrainIntel.board(snap, stops, 1);
        if (bf.isEmpty()) {
            Shapes.rect(s, r, Tokens.alpha(-10524813, 0.10f));
            return;
        }
        TrainIntel.BoardRow b = bf.get(0);
        int color = statusColor(b);
        Shapes.rect(s, r, Tokens.alpha(color, 0.14f));
        // The ETA is drawn after advanceLayer, so it sits on a later layer than the tint.
        s.advanceLayer();
        String main = b.eta();
        // The ETA scale is fitted between the hero and row sizes, within 82% of the tile width and
        // 45% of its height.
        float scale = Text.fitScale(s, main, r.w * 0.82f, r.h * 0.45f, f.hero, f.row);
        s.textCenter(main, r.centerX(), r.y + r.h * 0.28f, color, scale);
    }

}
