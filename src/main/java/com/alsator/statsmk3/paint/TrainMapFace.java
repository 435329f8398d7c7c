/*
 * Paints a top-down rail map onto a panel face from the client's rail snapshot. paint first picks
 * a Frame from the panel's map focus: the whole network, one service line, one train, one station,
 * or the area around the panel. The Frame gives the world box to fit, the header title, the hint
 * shown when nothing is in frame, the station ids of the route, the trains to highlight and an
 * accent colour. paint then lays out a header, a plot and an optional legend column, fits world
 * coordinates to the plot and draws tracks, links, stations, trains and stall overlays in that
 * order inside a clip. The Frame's route and highlight sets decide dimming, sizing and labelling
 * in every draw step.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.TrainGraphArt;
import com.alsator.train.map.WaitForArt;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Draws the rail network map on a panel face, with an optional train list beside it. */
@OnlyIn(Dist.CLIENT)
final class TrainMapFace {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TrainMapFace() {}

    /** What the map shows: the box to fit, the header title, the hint when empty, and what to highlight. */
    private record Frame(double[] box, String title, String emptyHint, Set<UUID> route, Set<UUID> highlightTrains,
                         int accent) {}

    /**
     * Any focus other than the four named ones frames every station, or falls back to the track
     * bounds when no station exists.
     */
    private static Frame frame(RailSnapshot model, PanelModel panel) {
        return switch (panel.mapFocus) {
            case LINE -> lineFrame(model, panel);
            case TRAIN -> trainFrame(model, panel);
            case STATION -> stationFrame(model, panel);
            case NEAR -> nearFrame(model, panel);
            default -> new Frame(boxOf(model.stations(), model.tracks()), "Network", "No stations found",
                    Set.of(), Set.of(), -41840);
        };
    }

    /**
     * Matches the panel's line name case-insensitively; the first line is used only when no name
     * is set, so a name that matches nothing gives a null box and paint shows the hint.
     */
    private static Frame lineFrame(RailSnapshot model, PanelModel panel) {
        List<TrainIntel.Line> lines = TrainIntel.lines(model);
        TrainIntel.Line line = null;
        for (TrainIntel.Line candidate : lines) {
            if (candidate.label().equalsIgnoreCase(panel.diagramLine)) {
                line = candidate;
                break;
            }
        }
        if (line == null && !lines.isEmpty() && panel.diagramLine.isEmpty()) line = lines.get(0);
        if (line == null) {
            return new Frame(null, "Service", "No service named " + panel.diagramLine, Set.of(), Set.of(),
                    -41840);
        }
        List<RailSnapshot.Station> stops = new ArrayList<>();
        Set<UUID> route = new HashSet<>();
        // Stops are resolved with an empty dimension, and route.add drops repeats, so a looping
        // service A, B, A frames stops [A, B] once each.
        for (String stop : line.stops) {
            RailSnapshot.Station station = model.resolveFilter(stop, "");
            if (station != null && route.add(station.id)) stops.add(station);
        }
        // The colour index wraps around the palette: with five series, colorIndex 7 picks entry 2.
        return new Frame(boxOf(stops, List.of()), line.label(), "That service has no stops", route, new HashSet<>(line.trains),
                Tokens.SERIES[line.colorIndex % Tokens.SERIES.length]);
    }

    /**
     * Builds the box from the train's own position, its destination and its current station, and
     * uses all of its route stations only when none of those gave a point.
     */
    private static Frame trainFrame(RailSnapshot model, PanelModel panel) {
        RailSnapshot.TrainState train = TrainFocusFace.resolve(model, panel.focusTrain);
        if (train == null) {
            return new Frame(null, "Train",
                    panel.focusTrain.isEmpty() ? "No train on the railway" : "No train called " + panel.focusTrain,
                    Set.of(), Set.of(), -41840);
        }
        double[] box = null;
        if (train.positionValid) box = TrainFaceArt.grow(box, train.x, train.z);
        Set<UUID> route = new HashSet<>();
        for (String stop : train.stops) {
            // Unlike lineFrame, stops are resolved within the train's own dimension.
            RailSnapshot.Station station = model.resolveFilter(stop, train.dimension);
            if (station != null) route.add(station.id);
        }
        RailSnapshot.Station destination = train.destinationStation == null ? null : model.station(train.destinationStation);
        if (destination != null) box = TrainFaceArt.grow(box, destination.x, destination.z);
        RailSnapshot.Station current = train.currentStation == null ? null : model.station(train.currentStation);
        if (current != null) box = TrainFaceArt.grow(box, current.x, current.z);
        // Covers a train with no valid position and no known current or destination station, which
        // can still be framed by its timetable stops.
        if (box == null) {
            for (UUID stop : route) {
                RailSnapshot.Station station = model.station(stop);
                if (station != null) box = TrainFaceArt.grow(box, station.x, station.z);
            }
        }
        return new Frame(box, train.name, "That train has no position", route, Set.of(train.id),
                TrainGraphArt.trainColor(train, train.id));
    }

    private static Frame stationFrame(RailSnapshot model, PanelModel panel) {
        // Several platforms can match one name, and all of them become the route that is
        // emphasised.
        List<RailSnapshot.Station> hit = TrainIntel.stationsMatching(model, panel.boardStation);
        if (hit.isEmpty()) {
            return new Frame(null, "Station",
                    panel.boardStation.isEmpty() ? "No station chosen" : "No platform matches " + panel.boardStation,
                    Set.of(), Set.of(), -41840);
        }
        Set<UUID> ids = new HashSet<>();
        for (RailSnapshot.Station station : hit) ids.add(station.id);
        // Also frame the stations linked to the chosen ones.
        List<RailSnapshot.Station> box = new ArrayList<>(hit);
        // Links count in either direction; the else-if means a link between two chosen stations
        // adds nothing, and addIfPresent drops repeats and unknown ids.
        for (RailSnapshot.Link link : model.links()) {
            if (ids.contains(link.from)) addIfPresent(box, model.station(link.to));
            else if (ids.contains(link.to)) addIfPresent(box, model.station(link.from));
        }
        // The title is the station name for a single match and otherwise a count such as "3
        // platforms".
        return new Frame(boxOf(box, List.of()), hit.size() == 1 ? hit.get(0).name : hit.size() + " platforms", "", ids,
                Set.of(), -41840);
    }

    /**
     * Without a panel position this falls back to the whole network; otherwise it frames a square
     * centred on the panel.
     */
    private static Frame nearFrame(RailSnapshot model, PanelModel panel) {
        if (!panel.hasPosition()) {
            return new Frame(boxOf(model.stations(), model.tracks()), "Nearby", "No stations found", Set.of(), Set.of(),
                    -41840);
        }
        // The radius is never below 32: a mapRadius of 10 gives a 64-wide square titled "32 m
        // around".
        double radius = Math.max(32, panel.mapRadius);
        return new Frame(new double[] {panel.faceX - radius, panel.faceZ - radius, panel.faceX + radius,
                panel.faceZ + radius}, Math.round(radius) + " m around", "", Set.of(), Set.of(), -41840);
    }

    /**
     * Uses a linear contains check, which is fine for the handful of neighbours a station has.
     */
    private static void addIfPresent(List<RailSnapshot.Station> list, RailSnapshot.Station station) {
        if (station != null && !list.contains(station)) list.add(station);
    }

    /**
     * Track bounds are used only when no station produced a box; each track adds its two corners
     * b[0],b[1] and b[2],b[3]. The result is null when both lists give nothing.
     */
    private static double[] boxOf(List<RailSnapshot.Station> stations, List<RailSnapshot.Track> tracks) {
        double[] box = null;
        for (RailSnapshot.Station station : stations) box = TrainFaceArt.grow(box, station.x, station.z);
        if (box == null) for (RailSnapshot.Track track : tracks) {
            if (track.valid()) {
                float[] b = track.bounds();
                box = TrainFaceArt.grow(TrainFaceArt.grow(box, b[0], b[1]), b[2], b[3]);
            }
        }
        return box;
    }

    static void paint(PanelSurface out, com.alsator.statsmk3.ui.Rect rect, PanelModel panel, Lod lod) {
        RailSnapshot model = ClientRailNetwork.get();
        FaceType type = FaceType.of(rect);
        // An empty snapshot stops here, before any frame is built.
        if (model.isEmpty()) {
            TrainFaceArt.noData(out, rect, type, "No railway", "Waiting for the network");
            return;
        }
        Frame frame = frame(model, panel);
        // A null box means the focus target could not be found, so the Frame's own hint is shown.
        if (frame.box() == null) {
            TrainFaceArt.noData(out, rect, type, "Nothing in frame", frame.emptyHint());
            return;
        }
        float top = rect.y + type.pad;
        // The header appears only when the level of detail allows it and the face is at least 72
        // on its shorter side; the title gets at most 60% of the width.
        if (lod.showsHeader() && Math.min(rect.w, rect.h) >= 72) {
            TrainIntel.Summary summary = TrainIntel.summarise(model);
            out.text(Text.truncate(out, Text.track(frame.title()), rect.w * 0.6f, type.micro), rect.x + type.pad, top,
                    Tokens.fade(-6774611, lod.headerAlpha()), type.micro);
            // The status shows the most serious state only: faults before held trains before
            // running trains, with "1 FAULT" but "2 FAULTS".
            int colour = summary.broken > 0 ? -42425 : summary.held > 0 ? -278748 : -13315175;
            out.textRight(summary.broken > 0 ? summary.broken + (summary.broken == 1 ? " FAULT" : " FAULTS")
                    : summary.held > 0 ? summary.held + " HELD" : summary.moving + " RUNNING",
                    rect.right() - type.pad, top, Tokens.fade(colour, lod.headerAlpha()), type.micro);
            // Moving top down here makes the plot start below the header row.
            top += Text.lineHeight(type.micro) + type.gap;
        }
        Rect plot = new Rect(rect.x + type.pad, top, rect.w - type.pad * 2, rect.bottom() - type.pad - top);
        // Stops when the plot is 8 or less on either side, where nothing readable fits.
        if (plot.h <= 8 || plot.w <= 8) return;

        // Fit the geometry, then look to the right of it for a list that is worth the space.
        double[] box = TrainFaceArt.padBox(frame.box(), 12);
        // Aspect is box width over height, with the height floored at 1 to avoid dividing by zero.
        // A 200 by 100 box gives 2, so a 300 by 100 plot maps 200 wide and leaves 100 minus the
        // pad for the list.
        float aspect = (float) ((box[2] - box[0]) / Math.max(1.0, box[3] - box[1]));
        float mapWidth = Math.min(plot.w, plot.h * aspect);
        float listWidth = plot.w - mapWidth - type.pad;
        float listNeed = out.textWidth("MMMMMMMM", type.nano) + type.pad;
        Rect legend = Rect.EMPTY;
        // The legend takes the spare width only if it fits eight wide letters plus a pad, the plot
        // is at least 60 tall and labels are allowed; the plot then shrinks by the legend and a
        // gap.
        if (listWidth >= listNeed && plot.h >= 60 && lod.showsLabels()) {
            legend = new Rect(plot.right() - listWidth, plot.y, listWidth, plot.h);
            plot = new Rect(plot.x, plot.y, plot.w - listWidth - type.pad, plot.h);
        }
        TrainFaceArt.Fit fit = TrainFaceArt.fit(plot, box, Math.max(4, 8 * type.unit));
        // Labels need face flag 16, a label-level LOD, a nano font size and a plot at least 120 on
        // its shorter side.
        boolean labels = panel.faceFlag(16) && lod.showsLabels() && type.hasNano()
                && Math.min(plot.w, plot.h) >= 120;
        // The try/finally makes unclip run even if a draw step throws, so the clip never leaks to
        // later painting.
        out.clip(plot);
        try {
            drawTracks(out, model, panel, fit, plot, type, lod);
            drawLinks(out, model, fit, plot, type, frame);
            // Starting a new layer here puts station nodes and everything after them above the
            // tracks and links.
            out.advanceLayer();
            drawStations(out, model, fit, plot, type, labels, frame);
            drawTrains(out, model, fit, plot, type, labels, frame);
            drawStalls(out, model, fit, plot, type, panel);
        } finally {
            out.unclip();
        }
        // The scale bar sits on the plot's bottom edge and is at most 40% of the plot width or 70
        // units.
        if (labels) TrainFaceArt.scaleBar(out, plot.x, plot.bottom(), Math.min(plot.w * 0.4f, 70 * type.unit),
                fit.scale, type);
        if (!legend.isEmpty()) drawLegend(out, legend, type, model, frame);
    }

    /** Who is on the line, and what each is doing, in the column beside the map. */
    private static void drawLegend(PanelSurface out, Rect rect, FaceType type, RailSnapshot model, Frame frame) {
        // With no highlighted trains every train is listed; otherwise only the highlighted ones
        // are.
        List<RailSnapshot.TrainState> trains = new ArrayList<>();
        for (RailSnapshot.TrainState train : model.trains()) {
            if (!frame.highlightTrains().isEmpty() && !frame.highlightTrains().contains(train.id)) continue;
            trains.add(train);
        }
        // Orders trains unhealthy first, then waiting for a signal, then moving, then the rest,
        // and by name within each group.
        trains.sort(Comparator
                .comparingInt((RailSnapshot.TrainState t) -> t.unhealthy() ? 0
                        : t.waitingForSignal ? 1 : t.moving() ? 2 : 3)
                .thenComparing(t -> t.name));
        if (trains.isEmpty()) return;
        // A full row needs two nano lines plus a gap; the row helper is given one line plus half a
        // gap as the smallest row.
        float rowNeed = Text.lineHeight(type.nano) * 2 + type.gap;
        TrainFaceArt.Rows rows = TrainFaceArt.rows(rect.h, trains.size(), Text.lineHeight(type.nano) + type.gap * 0.5f,
                rowNeed);
        // Stops at whichever is smaller, the rows that fit or the trains, so trains beyond the
        // space are not listed.
        for (int i = 0; i < rows.count() && i < trains.size(); i++) {
            RailSnapshot.TrainState train = trains.get(i);
            float y = rect.y + i * rows.height();
            int colour = TrainFaceArt.health(train);
            Shapes.rect(out, rect.x, y + 1, Math.max(1.2f, 1.6f * type.unit), Math.max(3f, rows.height() - type.gap), colour);
            float textX = rect.x + Math.max(1.2f, 1.6f * type.unit) + type.gap;
            out.text(Text.truncate(out, train.name, rect.right() - textX, type.nano), textX, y, -6774611, type.nano);
            // The second line appears only when a row has at least 90% of the two-line height; it
            // shows the cause, or the speed when there is none.
            if (rows.height() >= rowNeed * 0.9f) {
                String cause = TrainIntel.cause(model, train);
                out.text(Text.truncate(out, cause.isEmpty()
                                ? TrainIntel.speed(train.metresPerSecond()) + " b/s" : cause, rect.right() - textX, type.nano),
                        textX, y + Text.lineHeight(type.nano), Tokens.fade(colour, 0.85f), type.nano);
            }
        }
    }

    private static void drawTracks(PanelSurface out, RailSnapshot model, PanelModel panel, TrainFaceArt.Fit fit,
                                   Rect clip, FaceType type, Lod lod) {
        // Tracks are drawn only with face flag 32, a LOD that shows the grid, and at least one
        // track.
        if (!panel.faceFlag(32) || !lod.showsGrid() || model.tracks().isEmpty()) return;
        TrainFaceArt.tracks(out, model, fit, clip, Math.max(0.8f, 1.0f * type.unit), Tokens.alpha(-13486012, 0.55f));
    }

    private static void drawLinks(PanelSurface out, RailSnapshot model, TrainFaceArt.Fit fit, Rect clip, FaceType type,
                                  Frame frame) {
        // Once a route exists, links on it get the accent colour and a wider stroke, and all other
        // links fade further.
        boolean dimmed = !frame.route().isEmpty();
        // The buffer holds 256 points and is reused for every link; longer paths are cut to their
        // first 256 points.
        float[] poly = new float[512];
        for (RailSnapshot.Link link : model.links()) {
            boolean onRoute = dimmed && frame.route().contains(link.from) && frame.route().contains(link.to);
            int colour = onRoute ? Tokens.alpha(frame.accent(), 0.95f)
                    : dimmed ? Tokens.alpha(-10524813, 0.28f) : Tokens.alpha(-10524813, 0.7f);
            float width = (onRoute ? 2.1f : 1.4f) * type.unit;
            if (link.hasPath()) {
                int n = Math.min(link.path.length / 2, poly.length / 2);
                for (int i = 0; i < n; i++) {
                    poly[i * 2] = fit.x(link.path[i * 2]);
                    poly[i * 2 + 1] = fit.y(link.path[i * 2 + 1]);
                }
                // At least two points are needed for a line; insetting the clip by half the stroke
                // width keeps the stroke inside the plot.
                if (n > 1) TrainFaceArt.polylineClipped(out, poly, n, width, colour, clip.inset(width * 0.5f));
                continue;
            }
            // Links without a path are drawn straight between their two stations, a little
            // thinner, and are skipped if either station is unknown.
            RailSnapshot.Station a = model.station(link.from);
            RailSnapshot.Station b = model.station(link.to);
            if (a == null || b == null) continue;
            TrainFaceArt.polylineClipped(out,
                    new float[] {fit.x(a.x), fit.y(a.z), fit.x(b.x), fit.y(b.z)}, 2, width * 0.8f, colour,
                    clip.inset(width * 0.4f));
        }
    }

    /**
     * Draws in two passes, nodes first and then labels on a new layer, so no later node can cover
     * a label plate.
     */
    private static void drawStations(PanelSurface out, RailSnapshot model, TrainFaceArt.Fit fit, Rect clip,
                                     FaceType type, boolean labels, Frame frame) {
        float radius = Math.max(1.6f, 2.6f * type.unit);
        List<float[]> boxes = new ArrayList<>();
        Rect grown = clip.inset(radius * 1.6f);
        for (RailSnapshot.Station station : model.stations()) {
            float x = fit.x(station.x);
            float y = fit.y(station.z);
            if (!grown.contains(x, y)) continue;
            // With no route every station is full size; with a route, stations off it shrink to
            // 70% and only route stations are marked.
            boolean onRoute = frame.route().isEmpty() || frame.route().contains(station.id);
            TrainFaceArt.node(out, x, y, onRoute ? radius : radius * 0.7f, station.presentTrain != null,
                    onRoute && !frame.route().isEmpty());
        }
        if (!labels) return;
        out.advanceLayer();
        for (RailSnapshot.Station station : model.stations()) {
            float x = fit.x(station.x);
            float y = fit.y(station.z);
            if (!grown.contains(x, y)) continue;
            if (!frame.route().isEmpty() && !frame.route().contains(station.id)) continue;
            String name = Text.truncate(out, station.name, clip.w * 0.4f, type.nano);
            float width = out.textWidth(name, type.nano);
            // Places the label to the right of the node, pulled back left and clamped vertically
            // so the plate stays inside the clip.
            float lx = Math.max(clip.x + type.gap, Math.min(x + radius + 2, clip.right() - width - type.gap));
            float ly = Math.max(clip.y, Math.min(y - Text.lineHeight(type.nano) * 0.5f,
                    clip.bottom() - Text.lineHeight(type.nano) - type.gap));
            // Labels are placed greedily in model order, so an earlier station keeps its place and
            // a later overlapping label is dropped.
            if (collides(boxes, lx, ly, width, Text.lineHeight(type.nano))) continue;
            boxes.add(new float[] {lx, ly, width, Text.lineHeight(type.nano)});
            TrainFaceArt.plate(out, name, lx, ly, station.presentTrain != null ? -1249550 : -6774611, type.nano, type);
        }
    }

    private static void drawTrains(PanelSurface out, RailSnapshot model, TrainFaceArt.Fit fit, Rect clip,
                                   FaceType type, boolean labels, Frame frame) {
        List<TrainIntel.Line> lines = TrainIntel.lines(model);
        float radius = Math.max(1.8f, 2.9f * type.unit);
        for (RailSnapshot.TrainState train : model.trains()) {
            // Trains without a resolvable position are skipped rather than drawn at the origin.
            float[] position = TrainIntel.positionOf(model, train);
            if (position == null) continue;
            float x = fit.x(position[0]);
            float y = fit.y(position[1]);
            if (!clip.inset(radius * 2.4f).contains(x, y)) continue;
            boolean highlighted = frame.highlightTrains().contains(train.id);
            // Colour priority is unhealthy, then waiting for a signal, then the frame accent for
            // highlighted trains, then the train's line colour.
            int colour = train.unhealthy() ? -42425 : train.waitingForSignal ? -278748
                    : highlighted ? frame.accent() : lineColor(lines, train);
            // A faint halo at 2.2 times the radius makes trouble easy to see at small sizes.
            if (train.waitingForSignal || train.unhealthy()) {
                Shapes.circle(out, x, y, radius * 2.2f, Tokens.alpha(colour, 0.22f));
            }
            TrainFaceArt.marker(out, x, y, radius, TrainFaceArt.heading(model, train, fit), colour, train.moving());
            // Names show for highlighted trains, or for every train when nothing is highlighted.
            if (labels && (highlighted || frame.highlightTrains().isEmpty())) {
                String name = Text.truncate(out, train.name, clip.w * 0.34f, type.nano);
                float width = out.textWidth(name, type.nano);
                TrainFaceArt.plate(out, name, Math.max(clip.x + type.gap, Math.min(x + radius + 2, clip.right() - width - type.gap)),
                        Math.min(y + radius, clip.bottom() - Text.lineHeight(type.nano) - type.gap), colour, type.nano, type);
            }
        }
    }

    private static int lineColor(List<TrainIntel.Line> lines, RailSnapshot.TrainState train) {
        TrainIntel.Line line = TrainIntel.lineOf(lines, train.id);
        // Trains on no line get the same default colour the frames use.
        return line == null ? -41840 : Tokens.SERIES[line.colorIndex % Tokens.SERIES.length];
    }

    private static void drawStalls(PanelSurface out, RailSnapshot model, TrainFaceArt.Fit fit, Rect clip,
                                   FaceType type, PanelModel panel) {
        // Overlays are skipped when the plot is under 64 on its shorter side.
        if (Math.min(clip.w, clip.h) < 64) return;
        boolean anyStall = false;
        for (RailSnapshot.TrainState train : model.trains()) {
            // A quick check for any train waiting 600 or more ticks avoids computing stalls when
            // none can qualify.
            if (train.waitingForSignal && train.ticksWaitingForSignal >= 600) {
                anyStall = true;
                break;
            }
        }
        if (!anyStall) return;
        var stalls = TrainIntel.stalls(model);
        if (stalls.isEmpty()) return;
        boolean labels = type.hasNano() && Math.min(clip.w, clip.h) >= 96;
        // The resolver turns a train id into a plot point and returns null for unknown trains or
        // trains without a position.
        WaitForArt.draw(out, clip, stalls, uuid -> {
            RailSnapshot.TrainState holder = model.train(uuid);
            if (holder == null) return null;
            float[] position = TrainIntel.positionOf(model, holder);
            return position == null ? null : new float[] {fit.x(position[0]), fit.y(position[1])};
        }, panel.time, Math.max(0.5f, type.unit), labels);
    }

    private static boolean collides(List<float[]> boxes, float x, float y, float w, float h) {
        for (float[] box : boxes) {
            // Strict comparisons mean boxes that only touch along an edge do not count as
            // overlapping: x 0 to 10 and x 10 to 20 do not collide.
            if (x < box[0] + box[2] && x + w > box[0] && y < box[1] + box[3] && y + h > box[1]) return true;
        }
        return false;
    }
}
