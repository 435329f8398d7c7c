/*
 * Paints a single rail service, taking control from paint through a chain of early exits: no map,
 * no named line, or an empty chainage each end in a notice. Otherwise it draws either the glyph or
 * a header above a body. The body holds either a vertical board or a horizontal strip with a
 * roster and a status supplement under it. Stops and trains are placed by dividing their chainage
 * by the chain's total length. Overlapping labels are avoided with per-drawing lists of placed
 * spans that hits checks. Each drawing starts a new layer on the surface between its stops and its
 * trains.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.ClientRailMap;
import com.alsator.train.map.LineChainage;
import com.alsator.train.map.RailMap;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints one rail service: a horizontal route strip with a roster of its
 * trains below on a wide host, a vertical board with stop names and next
 * arrivals on a tall host, or a compact glyph. A missing map or service gets
 * an explanation instead of a blank panel ({@link TrainFaceArt#noData}).
 */
@OnlyIn(Dist.CLIENT)
final class TrainRouteFace {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private TrainRouteFace() {
    }

    /**
     * Each check returns before any later drawing, so only one notice or one layout is ever
     * painted per call.
     */
    static void paint(final PanelSurface out, final Rect bounds, final PanelModel model, final Lod lod) {
        final FaceType type = FaceType.of(bounds);
        final RailMap map = ClientRailMap.get();
        if (map.isEmpty()) {
            TrainFaceArt.noData(out, bounds, type, "No railway", "Waiting for the network");
            return;
        }
        // A negative index means model.diagramLine names no line in the current map.
        final int lineIndex = ClientRailMap.lineNamed(map, model.diagramLine);
        if (lineIndex < 0) {
            TrainFaceArt.noData(out, bounds, type, "No scheduled service",
                    "A route strip needs a schedule with stops on it");
            return;
        }
        final RailMap.Line line = map.lines().get(lineIndex);
        final LineChainage chain = map.chainage(lineIndex);
        if (chain.isEmpty()) {
            TrainFaceArt.noData(out, bounds, type, line.label(map), "That service has one stop");
            return;
        }
        final RailSnapshot snapshot = ClientRailNetwork.get();
        // The modulo wraps the line's colour index over the palette, so index 9 on an 8-entry
        // palette picks entry 1.
        final int color = Tokens.SERIES[line.colorIndex % Tokens.SERIES.length];
        // The glyph replaces the header and body completely; nothing below runs at glyph detail.
        if (lod.isGlyph()) {
            glyph(out, bounds, type, snapshot, line, chain, color);
            return;
        }

        // The header: the line label and how many of its trains are running.
        final int trains = running(snapshot, line);
        final String status = trains + " RUNNING";
        // The status tint depends only on whether at least one train is running on the line.
        final TrainFaceArt.Head head = TrainFaceArt.header(out, bounds, type, lod, line.label(map),
                status, trains > 0 ? -13315175 : -10524813, crumb(chain, line));

        // The body starts under the header and is inset by type.pad on the left, right and bottom.
        final Rect body = new Rect(bounds.x + type.pad, head.bottom(), bounds.w - type.pad * 2F,
                bounds.bottom() - type.pad - head.bottom());
        // Below 12 high or 24 wide, only the header stays on the panel.
        if (body.h < 12F || body.w < 24F) {
            return;
        }
        // Tall layouts switch to the vertical board; a 100 wide, 140 high body gives 140 > 135, so
        // it is vertical.
        final boolean vertical = body.h > body.w * 1.35F;
        if (vertical) {
            drawVertical(out, body, type, lod, snapshot, chain, color, model);
            return;
        }
        // The strip never grows past the body, even when stripHeight asks for more.
        final float stripHeight = Math.min(body.h, stripHeight(type, lod, model));
        drawHorizontal(out, new Rect(body.x, body.y, body.w, stripHeight), type, lod, snapshot, chain, color, model);
        final Rect rest = new Rect(body.x, body.y + stripHeight + type.gap, body.w, body.h - stripHeight - type.gap);
        // The roster and supplement need room for at least two micro lines, and only appear when
        // labels are shown.
        if (rest.h < Text.lineHeight(type.micro) * 2F || !lod.showsLabels()) {
            return;
        }
        // Only trains whose chainage resolves on this service are listed; with none, the
        // supplement takes the whole rest area.
        final List<UUID> on = trainsOn(snapshot, chain);
        if (on.isEmpty()) {
            TrainStatusFace.supplement(out, rest, type, lod, snapshot);
        } else {
            // drawRoster returns the rectangle it actually filled, so the supplement starts one
            // gap under its last row.
            final Rect left = drawRoster(out, rest, type, snapshot, chain, on);
            final Rect supplement = new Rect(rest.x, left.bottom() + type.gap, rest.w,
                    rest.bottom() - left.bottom() - type.gap);
            // The supplement is dropped unless it gets at least four micro lines.
            if (supplement.h >= Text.lineHeight(type.micro) * 4F) {
                TrainStatusFace.supplement(out, supplement, type, lod, snapshot);
            }
        }
    }

    /** The tallest horizontal band the strip may take, shaped to what is drawn. */
    private static float stripHeight(final FaceType type, final Lod lod, final PanelModel model) {
        // This must use the same test as drawHorizontal, or the band would not match the spaces
        // the strip reserves.
        final boolean labels = lod.showsLabels() && model.faceFlag(16);
        // Twice the micro line is kept above, matching drawHorizontal, which subtracts its top
        // space twice when centring the rail.
        final float above = labels ? (Text.lineHeight(type.micro) + type.gap) * 2F : 0F;
        final float below = labels ? Text.lineHeight(type.nano) + type.gap : 0F;
        // The rail itself is at least 2.5 high: at unit 0.5, 4 × 0.5 = 2 is raised to 2.5.
        return above + below + Math.max(2.5F, 4F * type.unit) + type.gap * 2F;
    }

    // ---------------------------------------------------------------
    // Roster: every train on the service, named, with its status and
    // its cause or destination.
    // ---------------------------------------------------------------

    private static Rect drawRoster(final PanelSurface out, final Rect area, final FaceType type,
                                   final RailSnapshot snapshot, final LineChainage chain,
                                   final List<UUID> trains) {
        final List<RailSnapshot.TrainState> states = new ArrayList<>();
        for (final UUID id : trains) {
            // Ids with no state in the snapshot are skipped rather than drawn.
            final RailSnapshot.TrainState state = snapshot.train(id);
            if (state != null) {
                states.add(state);
            }
        }
        // Trains needing attention come first: unhealthy 0, waiting for a signal 1, moving 2,
        // anything else 3, and ties are ordered by name.
        states.sort(Comparator
                .comparingInt((RailSnapshot.TrainState s) -> s.unhealthy() ? 0 : s.waitingForSignal ? 1
                        : s.moving() ? 2 : 3)
                .thenComparing(s -> s.name));

        final float rowH = Text.lineHeight(type.row) + type.gap * 1.5F;
        // The row helper gets the area height, the state count and two candidate row heights; its
        // count, height and used values then bound how many rows are drawn, their pitch and the
        // height consumed.
        final TrainFaceArt.Rows rows = TrainFaceArt.rows(area.h,
                states.size(), Text.lineHeight(type.micro) + type.gap * 0.5F, rowH);
        // Both limits are checked, so the loop stays inside the list even if count exceeds the
        // states.
        for (int i = 0; i < rows.count() && i < states.size(); i++) {
            final RailSnapshot.TrainState state = states.get(i);
            final Rect row = new Rect(area.x, area.y + i * rows.height(), area.w, rows.height());
            final int color = TrainFaceArt.health(state);
            // A thin bar in the train's health colour marks the left edge of each row, inset a
            // quarter gap at the top.
            Shapes.rect(out, row.x, row.y + type.gap * 0.25F, Math.max(1.5F, 2F * type.unit),
                    Math.max(3F, row.h - type.gap * 0.5F), color);
            final float x = row.x + Math.max(1.5F, 2F * type.unit) + type.gap;
            final float right = row.right();

            // Status column on the right: lateness, then speed.
            final float seconds = state.secondsLate();
            float statusRight = right;
            // Status items are laid right to left; each one moves statusRight left by its width
            // plus 1.5 gaps. Lateness is skipped for manual trains and when the seconds are NaN.
            if (!state.manual && !Float.isNaN(seconds)) {
                final String late = TrainFaceArt.lateShort(seconds);
                out.textRightV(late, statusRight, row.centerY(),
                        TrainFaceArt.latenessColor(seconds), type.micro);
                statusRight -= out.textWidth(late, type.micro) + type.gap * 1.5F;
            }
            if (state.moving()) {
                final String speed = TrainIntel.speed(state.metresPerSecond());
                out.textRightV(speed, statusRight, row.centerY(), -6774611, type.micro);
                statusRight -= out.textWidth(speed, type.micro) + type.gap * 1.5F;
            }

            // Name, then the cause, or the destination when there is none.
            final String cause = TrainIntel.cause(snapshot, state);
            // A cause always wins over the destination; with neither, the detail stays empty and
            // is not drawn.
            final String detail;
            if (!cause.isEmpty()) {
                detail = cause;
            } else {
                detail = state.destinationName.isEmpty() ? ""
                        : "to " + state.destinationName;
            }
            // The name gets its own width plus a gap, capped at 55% of the room left of the status
            // column: with 200 free, at most 110.
            final float nameW = Math.min(out.textWidth(state.name, type.row) + type.gap,
                    Math.max(0F, statusRight - x) * 0.55F);
            out.textV(Text.truncate(out, state.name, nameW, type.row),
                    x, row.centerY(), -1249550, type.row);
            // The detail is drawn only when more than the width of "MMM" is left after the name.
            if (!detail.isEmpty() && statusRight - x - nameW > out.textWidth("MMM", type.micro)) {
                out.textV(Text.truncate(out, detail, statusRight - x - nameW, type.micro),
                        x + nameW, row.centerY(),
                        cause.isEmpty() ? -10524813 : color, type.micro);
            }
        }
        // The height is capped at the area, so a caller never sees rows past the area's bottom.
        return new Rect(area.x, area.y, area.w, Math.min(area.h, rows.used()));
    }

    // ---------------------------------------------------------------
    // Route strip: the rail, its stops with alternating labels, and
    // a marker for each train on it.
    // ---------------------------------------------------------------

    private static void drawHorizontal(final PanelSurface out, final Rect area, final FaceType type,
                                       final Lod lod, final RailSnapshot snapshot, final LineChainage chain,
                                       final int color, final PanelModel model) {
        // Labels need both a labelling detail level and face flag 16, the same test used in
        // stripHeight.
        final boolean labels = lod.showsLabels() && model.faceFlag(16);
        final float topSpace = labels ? Text.lineHeight(type.micro) + type.gap : 0F;
        final float bottomSpace = labels ? Text.lineHeight(type.nano) + type.gap : 0F;
        // The rail is centred in what the labels leave: with h 40, top space 8 and bottom space 6,
        // (40 - 16 - 6) / 2 = 9, so the rail sits 17 below the top.
        final float lineY = area.y + topSpace
                + Math.max(0F, (area.h - topSpace * 2F - bottomSpace) * 0.5F);
        final float railH = Math.max(2.5F, 4F * type.unit);
        // The rail is inset by at least 4 (or six units) at each end, so the end dots and markers
        // are not clipped.
        final float x0 = area.x + Math.max(4F, 6F * type.unit);
        final float width = Math.max(1F, area.right() - x0 - Math.max(4F, 6F * type.unit));
        // Forcing the total to at least 1 keeps the fraction finite when the chain length is zero.
        final float total = Math.max(1F, chain.total);

        // Rail, then the stop dots and their names.
        Shapes.roundedRect(out, new Rect(x0, lineY, width, railH), railH * 0.5F,
                Tokens.alpha(color, 0.42F));

        // Each list holds {x, width} spans of names already placed, one list for the row above the
        // rail and one for the row below.
        final List<float[]> staff = new ArrayList<>();
        final List<float[]> track = new ArrayList<>();
        for (int i = 0; i < chain.stopCount(); i++) {
            final RailMap.Node node = chain.node(i);
            final float x = x0 + width * (chain.chainAt(i) / total);
            // The first and last stops get bigger dots and always keep their names.
            final boolean key = i == 0 || i == chain.stopCount() - 1;
            final boolean train = node != null && node.presentTrain() != null;
            TrainFaceArt.node(out, x, lineY + railH * 0.5F,
                    Math.max(2F, (key ? 3.4F : 2.6F) * type.unit), train,
                    node != null && node.isInterchange());
            if (!labels || node == null) {
                continue;
            }
            // Alternate above/below so neighbouring names stop colliding; the
            // two ends always label.
            final boolean above = i % 2 == 0;
            // Names are cut to 30% of the rail width, then clamped so they never leave the area
            // sideways.
            final String name = Text.truncate(out, node.name, width * 0.3F, type.micro);
            final float nameW = out.textWidth(name, type.micro);
            final float nameX = clamp(x - nameW * 0.5F, area.x, area.right() - nameW);
            final float nameY = above ? lineY - topSpace : lineY + railH + type.gap;
            final List<float[]> placed = above ? staff : track;
            // A middle stop whose name would overlap an already placed one on the same side is
            // left unnamed; the ends are drawn regardless and still recorded.
            if (!key && hits(placed, nameX, nameW)) {
                continue;
            }
            placed.add(new float[] {nameX, nameW});
            out.text(name, nameX, nameY,
                    train ? -1249550 : -6774611, type.micro);
        }
        // Stops and names are finished before the layer changes, so train markers go on the next
        // layer.
        out.advanceLayer();

        // Each train at its chainage on the line; plates avoid each other.
        final List<float[]> plates = new ArrayList<>();
        final List<UUID> present = trainsOn(snapshot, chain);
        for (final UUID id : present) {
            final RailSnapshot.TrainState states = snapshot.train(id);
            // trainsOn already dropped trains without a chainage; the check repeats here per
            // train.
            final float chainage = chain.chainageOf(states);
            if (Float.isNaN(chainage)) {
                continue;
            }
            // The position is clamped to 0–1 so a train past either end sits on the end of the
            // rail. Plates go below the stop names under the rail.
            drawTrain(out, type, snapshot, states, x0 + width * clamp01(chainage / total),
                    lineY + railH * 0.5F, railH, labels, lineY + railH + type.gap
                            + (labels ? topSpace : 0F), plates, area);
        }
    }

    // ---------------------------------------------------------------
    // Vertical board — line on the left, stop names and next arrivals
    // beside it.
    // ---------------------------------------------------------------

    private static void drawVertical(final PanelSurface out, final Rect area, final FaceType type,
                                     final Lod lod, final RailSnapshot snapshot, final LineChainage chain,
                                     final int color, final PanelModel model) {
        final boolean labels = lod.showsLabels() && model.faceFlag(16);
        // The board uses the same insets as the strip, turned onto the vertical axis.
        final float railW = Math.max(2.5F, 4F * type.unit);
        final float x = area.x + Math.max(4F, 6F * type.unit);
        final float top = area.y + Math.max(4F, 6F * type.unit);
        final float height = Math.max(1F, area.bottom() - top - Math.max(4F, 6F * type.unit));
        final float total = Math.max(1F, chain.total);

        // The rail holds the left column; the labels take the rest of the width.
        Shapes.roundedRect(out, new Rect(x, top, railW, height), railW * 0.5F,
                Tokens.alpha(color, 0.42F));
        final float columnX = x + railW + type.gap * 2F;
        // The label column is everything right of the rail plus two gaps.
        final float columnW = area.right() - columnX;
        final List<float[]> labelled = new ArrayList<>();
        for (int i = 0; i < chain.stopCount(); i++) {
            final RailMap.Node node = chain.node(i);
            final float y = top + height * (chain.chainAt(i) / total);
            final boolean key = i == 0 || i == chain.stopCount() - 1;
            final boolean train = node != null && node.presentTrain() != null;
            TrainFaceArt.node(out, x + railW * 0.5F, y,
                    Math.max(2F, (key ? 3.4F : 2.6F) * type.unit), train,
                    node != null && node.isInterchange());
            // Labels are skipped entirely once the column is narrower than "MMM".
            if (!labels || node == null || columnW < out.textWidth("MMM", type.micro)) {
                continue;
            }
            // rowY centres the name's line on the stop dot.
            final float rowY = y - Text.lineHeight(type.micro) * 0.5F;
            // The same overlap test runs on {y, height} spans here, so close stops lose their
            // names except the two ends.
            if (!key && hits(labelled, rowY, Text.lineHeight(type.micro))) {
                continue;
            }
            labelled.add(new float[] {rowY, Text.lineHeight(type.micro)});
            // The next arrival at this stop, right-aligned beside its name.
            final String due = nextDue(snapshot, node);
            // The arrival text's width is reserved first, so the name is truncated to fit beside
            // it.
            final float dueW = due.isEmpty() ? 0F : out.textWidth(due, type.nano) + type.gap;
            out.text(Text.truncate(out, node.name, columnW - dueW, type.micro),
                    columnX, rowY, train ? -1249550 : -6774611, type.micro);
            if (!due.isEmpty()) {
                out.textRight(due, area.right(), rowY, train ? -13315175 : -10524813, type.nano);
            }
        }

        out.advanceLayer();
        // Trains here always point down the board (a quarter turn), unlike the strip, where
        // headingOn picks the direction.
        for (final UUID id : trainsOn(snapshot, chain)) {
            final RailSnapshot.TrainState states = snapshot.train(id);
            final float chainage = chain.chainageOf(states);
            if (Float.isNaN(chainage)) {
                continue;
            }
            final float trainY = top + height * clamp01(chainage / total);
            final int tone = TrainFaceArt.health(states);
            if (states.waitingForSignal || states.unhealthy()) {
                Shapes.circle(out, x + railW * 0.5F, trainY, railW * 1.9F, Tokens.alpha(tone, 0.24F));
            }
            TrainFaceArt.marker(out, x + railW * 0.5F, trainY,
                    Math.max(2F, 2.9F * type.unit), (float) (Math.PI / 2D), tone, states.moving());
        }
    }

    // ---------------------------------------------------------------
    // Trains on the horizontal strip.
    // ---------------------------------------------------------------

    /**
     * One train marker at its chainage on the rail, with a name plate that
     * carries its cause or speed when labels are shown and the plate fits.
     *
     * @param lengthAlong the train's position along the horizontal rail
     */
    private static void drawTrain(final PanelSurface out, final FaceType type, final RailSnapshot snapshot,
                                  final RailSnapshot.TrainState state, final float lengthAlong,
                                  final float acrossAxis, final float weight,
                                  final boolean labels, final float labelY, final List<float[]> staff,
                                  final Rect area) {
        final int color = TrainFaceArt.health(state);
        // A faint halo of 1.9 × weight marks trains waiting at a signal or unhealthy, drawn under
        // the marker.
        if (state.waitingForSignal || state.unhealthy()) {
            Shapes.circle(out, lengthAlong, acrossAxis, weight * 1.9F, Tokens.alpha(color, 0.24F));
        }
        // Forward trains point along the rail at angle 0; the rest are turned by π to face back.
        final float heading = headingOn(snapshot, state) ? 0F : (float) Math.PI;
        TrainFaceArt.marker(out, lengthAlong, acrossAxis, Math.max(2F, 2.9F * type.unit),
                heading, color, state.moving());
        // Plates also need a nano text size on this face type.
        if (labels && type.hasNano()) {
            final StringBuilder label = new StringBuilder(state.name);
            final String cause = TrainIntel.cause(snapshot, state);
            if (!cause.isEmpty()) {
                // A cause replaces the speed in the plate; a stopped train with no cause shows
                // only its name.
                label.append(" · ").append(cause);
            } else if (state.moving()) {
                label.append(' ').append(TrainIntel.speed(state.metresPerSecond()));
            }
            // Plates are cut to 42% of the area width and clamped inside it horizontally.
            final String text = Text.truncate(out, label.toString(), area.w * 0.42F, type.nano);
            final float plateW = out.textWidth(text, type.nano);
            final float plateX = clamp(lengthAlong - plateW * 0.5F, area.x, area.right() - plateW);
            // A plate that would overlap an earlier one is simply not drawn, so earlier trains in
            // the list win.
            if (!hits(staff, plateX, plateW)) {
                staff.add(new float[] {plateX, plateW});
                TrainFaceArt.plate(out, text, plateX, labelY, color, type.nano, type);
            }
        }
    }

    /**
     * Whether the train is drawn facing forward along the rail: true unless
     * it has a destination and runs backwards.
     */
    private static boolean headingOn(final RailSnapshot snapshot, final RailSnapshot.TrainState state) {
        // A train without a destination is always drawn facing forward, whatever its backwards
        // flag says.
        return state.destinationStation == null || !state.backwards;
    }

    /** Every train the chainage can place on this service. */
    private static List<UUID> trainsOn(final RailSnapshot snapshot, final LineChainage chain) {
        // Ids keep the order of snapshot.trains(); the roster re-sorts them, but the strip draws
        // in this order.
        final List<UUID> out = new ArrayList<>();
        for (final RailSnapshot.TrainState state : snapshot.trains()) {
            if (!Float.isNaN(chain.chainageOf(state))) {
                out.add(state.id);
            }
        }
        return out;
    }

    /** The soonest arrival at any station of a node as an ETA, or empty if none. */
    private static String nextDue(final RailSnapshot snapshot, final RailMap.Node node) {
        // Every arrival is checked against every station grouped in the node, keeping the smallest
        // non-negative tick count. Arrivals of 120 and 40 ticks give 40, and negative counts are
        // ignored.
        int best = Integer.MAX_VALUE;
        for (final RailSnapshot.Station member : node.members) {
            for (final RailSnapshot.Arrival call : snapshot.arrivals()) {
                if (call.ticks >= 0
                        && RailSnapshot.matches(call.station, member.name)) {
                    best = Math.min(best, call.ticks);
                }
            }
        }
        // Integer.MAX_VALUE stays the sentinel for no arrival found, which turns into an empty
        // string.
        return best == Integer.MAX_VALUE ? "" : TrainIntel.eta(best);
    }

    private static int running(final RailSnapshot snapshot, final RailMap.Line line) {
        return line.activeTrains(snapshot);
    }

    /** A one-line description of the route, for the header. */
    private static String crumb(final LineChainage chain, final RailMap.Line line) {
        // Gives, for example, "5 stops · " plus the formatted length, with " circular" appended
        // for loop lines.
        return chain.stopCount() + " stops · " + TrainIntel.distance(chain.total)
                + (line.loop ? " circular" : "");
    }

    // ---------------------------------------------------------------
    // Glyph — a compact rail strip with stops and trains as dots.
    // ---------------------------------------------------------------

    private static void glyph(final PanelSurface out, final Rect area, final FaceType type,
                              final RailSnapshot snapshot, final RailMap.Line line,
                              final LineChainage chain, final int color) {
        // The background tint shows whether any train is running, using the line colour only when
        // one is.
        Shapes.rect(out, area, Tokens.alpha(running(snapshot, line) > 0 ? color : -10524813, 0.12F));
        out.advanceLayer();
        // A 12% margin on each side leaves 76% of the width for the rail: 12 + 76 + 12 = 100.
        final float x0 = area.x + area.w * 0.12F;
        final float width = area.w * 0.76F;
        final float y = area.centerY();
        // The bar starts one unit above the centre line, so it roughly straddles the stop dots.
        Shapes.rect(out, x0, y - 1F, width, Math.max(1.5F, 2F * type.unit), Tokens.alpha(color, 0.55F));
        final float total = Math.max(1F, chain.total);
        for (int i = 0; i < chain.stopCount(); i++) {
            final RailMap.Node node = chain.node(i);
            final float sx = x0 + width * (chain.chainAt(i) / total);
            // Each stop dot takes one of two colours depending on whether a train is present at
            // it.
            Shapes.circle(out, sx, y, Math.max(1.5F, 2.2F * type.unit),
                    node != null && node.presentTrain() != null ? -13315175 : -10524813);
        }
        // One dot per train on the line, coloured by its health.
        for (final UUID id : trainsOn(snapshot, chain)) {
            final RailSnapshot.TrainState state = snapshot.train(id);
            final float chainage = chain.chainageOf(state);
            if (!Float.isNaN(chainage)) {
                Shapes.circle(out, x0 + width * clamp01(chainage / total), y,
                        Math.max(2F, 3F * type.unit), TrainFaceArt.health(state));
            }
        }
    }

    // ---------------------------------------------------------------

    private static boolean hits(final List<float[]> placed, final float start, final float width) {
        for (final float[] other : placed) {
            // Spans are {start, width} with a 2-unit margin: an existing {10, 20} blocks a new
            // span starting at 31 of width 5, since 31 < 32 and 38 > 10.
            if (start < other[0] + other[1] + 2F && start + width + 2F > other[0]) {
                return true;
            }
        }
        return false;
    }

    private static float clamp(final float value, final float min, final float max) {
        // The lower bound is tested first: with min 0 and max 50, -5 gives 0 and 70 gives 50. If
        // max falls below min, a value at or above min comes back as max.
        return value < min ? min : Math.min(value, max);
    }

    private static float clamp01(final float value) {
        // NaN maps to 0, so a bad ratio puts the mark at the start of the rail instead of dropping
        // it.
        return Float.isNaN(value) ? 0F : value < 0F ? 0F : Math.min(value, 1F);
    }
}
