/*
 * Shared drawing helpers for the train panel faces. Several methods map snapshot state to the
 * packed colour ints the faces use. Others draw decorations (header, footer strip, chips, meters,
 * markers, plates, scale bar) onto a PanelSurface. A Fit, built by fit() from a box gathered with
 * grow() and widened by padBox(), turns world x/z into panel coordinates. tracks(), heading() and
 * the marker helpers then use that Fit, and tracks() strokes each path through polylineClipped()
 * so lines stop at the panel edge. rows(), fits() and join() help faces decide how much text and
 * how many rows they can show.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Render-side helpers shared by the train faces: colours keyed to a severity,
 * chips, meters, and the headers, footers and map plumbing each face draws
 * around its own content.
 */
@OnlyIn(Dist.CLIENT)
public final class TrainFaceArt {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private TrainFaceArt() {
    }

    /** Colour for a severity level. */
    public static int color(TrainIntel.Severity severity) {
        // CRITICAL and WARN share their values with health() and latenessColor(), so a given
        // severity looks the same on every face; any other severity falls to the default.
        return switch (severity) {
            case CRITICAL -> -42425;
            case WARN -> -278748;
            default -> -6774611;
        };
    }

    /** Health colour for a train: fault, long signal wait, running, or docked. */
    public static int health(RailSnapshot.TrainState state) {
        // A missing state gets the same muted value used for NaN lateness and secondary text.
        if (state == null) {
            return -10524813;
        }
        // Checks run in priority order: an unhealthy train shows the critical colour even if it is
        // also waiting or moving.
        if (state.unhealthy()) {
            return -42425;
        }
        if (state.waitingForSignal) {
            // Only a wait of 600 ticks or more escalates to the warn colour; shorter waits keep
            // the default colour.
            return state.ticksWaitingForSignal >= 600 ? -278748 : -6774611;
        }
        if (state.moving()) {
            return -13315175;
        }
        // A train that is neither waiting nor moving gets one value if docked and the default
        // otherwise.
        return state.docked() ? -41840 : -6774611;
    }

    /**
     * Lateness colour: critical and warn follow the lateness severity; otherwise a
     * train early by more than the dead band gets its own colour and the rest count
     * as on time. NaN gives the muted colour.
     */
    public static int latenessColor(float lateness) {
        if (Float.isNaN(lateness)) {
            return -10524813;
        }
        // The dead band of 12 matches lateShort(), so a train shown as "RT" never gets the early
        // colour. For example, -20 is early and -5 is on time, assuming latenessSeverity rates
        // both below WARN.
        return switch (TrainIntel.latenessSeverity(lateness)) {
            case CRITICAL -> -42425;
            case WARN -> -278748;
            default -> lateness < -12.0F ? -41840 : -13315175;
        };
    }

    /** The signed, compact form of how late a train is; "RT" inside the dead band. */
    public static String lateShort(float lateness) {
        if (Float.isNaN(lateness)) {
            return "";
        }
        // Anything within 12 either side of zero reads as "RT" rather than a tiny signed duration.
        if (Math.abs(lateness) < 12.0F) {
            return "RT";
        }
        // The sign is added by hand and the magnitude formatted separately; spaces from the
        // duration text are stripped to keep it compact.
        return (lateness > 0 ? "+" : "-") + TrainIntel.duration(Math.abs(lateness)).replace(" ", "");
    }

    // --- Header / footer ----------------------------------------------------

    /** Where the body should start below the header, and whether one was drawn. */
    public record Head(float bottom, boolean drawn) {
    }

    /**
     * Title, optional tag and subtitle, and a rule below them. Returns the y the
     * body may use.
     */
    public static Head header(PanelSurface surface, Rect rect, FaceType type, Lod lod, String title, String tag, int tagColor, String subtitle) {
        // Without a header, the body still starts one pad below the top, and drawn=false lets the
        // face know no rule was placed.
        if (!lod.showsHeader()) {
            return new Head(rect.y + type.pad, false);
        }
        float alpha = lod.headerAlpha();
        float pad = type.pad;
        float y = rect.y + pad;

        // The tag's width plus one pad is reserved on the right, so the title is fitted and
        // truncated into the remaining width and never runs under the tag.
        float tagWidth = (tag != null && !tag.isEmpty()) ? surface.textWidth(tag, type.micro) + type.pad : 0;
        String label = Text.track(title);
        // The title scale is capped at 19% of the panel height and allowed between the title and
        // micro sizes, then the text is also truncated at that scale in case even micro is too
        // wide.
        float scale = Text.fitScale(surface, label, rect.w - pad * 2 - tagWidth, rect.h * 0.19f, type.title, type.micro);
        surface.text(Text.truncate(surface, label, rect.w - pad * 2 - tagWidth, scale),
                rect.x + pad, y, Tokens.fade(-1249550, alpha), scale);
        if (tagWidth > 0) {
            surface.textRight(tag, rect.right() - pad, y, Tokens.fade(tagColor, alpha), type.micro);
        }
        y += Text.lineHeight(scale);

        // The subtitle is skipped on panels 60 or less tall, leaving room for the body.
        if (subtitle != null && !subtitle.isEmpty() && rect.h > 60) {
            y += type.gap * 0.5f;
            surface.text(Text.truncate(surface, subtitle, rect.w - pad * 2, type.micro),
                    rect.x + pad, y, Tokens.fade(-10524813, alpha), type.micro);
            y += Text.lineHeight(type.micro);
        }

        y += type.gap;
        // The rule is at least one unit thick even when type.hair is zero, and the returned bottom
        // accounts for that same thickness plus a gap.
        Shapes.rect(surface, rect.x + pad, y, rect.w - pad * 2, Math.max(1, type.hair),
                Tokens.fade(-13486012, alpha));
        return new Head(y + Math.max(1, type.hair) + type.gap, true);
    }

    /**
     * Reserve a footer strip for a one-line fleet summary. Returns the strip
     * rect (empty if the panel is too small to spare it).
     */
    public static Rect footer(PanelSurface surface, Rect rect, FaceType type, RailSnapshot snapshot, float wanted) {
        // The strip is at most one micro line plus two gaps. If the caller wants less than a line
        // plus one unit, no strip is reserved. For example, with line height 9 and gap 3, the cap
        // is 15, and wanted=8 gives Rect.EMPTY.
        float height = Math.min(wanted, Text.lineHeight(type.micro) + type.gap * 2);
        if (height < Text.lineHeight(type.micro) + 1f) {
            return Rect.EMPTY;
        }
        Rect strip = new Rect(rect.x, rect.bottom() - height, rect.w, height);
        Shapes.rect(surface, strip.x, strip.y, strip.w, Math.max(1, type.hair),
                Tokens.alpha(-14407374, 0.8f));
        TrainIntel.Summary summary = TrainIntel.summarise(snapshot);
        // Text is vertically centred on the strip, nudged down by the hairline so it sits below
        // the top rule.
        float baseline = strip.centerY() + type.hair;
        surface.textV(summary.moving + " running", strip.x + type.pad, baseline,
                -10524813, type.micro);
        StringBuilder tail = new StringBuilder();
        // Only one tail message is shown, chosen in priority order: faults, then held trains, then
        // average speed. Its colour follows the same order.
        if (summary.broken > 0) {
            tail.append(summary.broken).append(" fault");
        } else if (summary.held > 0) {
            tail.append(summary.held).append(" held");
        } else if (summary.averageSpeed > 0) {
            tail.append("avg ").append(TrainIntel.speed(summary.averageSpeed)).append(' ').append("b/s");
        }
        if (tail.length() > 0) {
            surface.textRightV(tail.toString(), strip.right() - type.pad, baseline,
                    summary.broken > 0 ? -42425 : summary.held > 0 ? -278748 : -10524813,
                    type.micro);
        }
        return strip;
    }

    // --- Empty states -------------------------------------------------------

    /**
     * The "nothing to draw" plate: a headline and the first line of an optional
     * detail text.
     */
    public static void noData(PanelSurface surface, Rect rect, FaceType type, String headline, String detail) {
        float x = rect.centerX();
        float y = rect.centerY();
        float width = rect.w * 0.9f;
        // The headline is fitted to 90% of the width and 30% of the height, and drawn one line
        // above centre so the detail line can sit just below centre.
        float scale = Text.fitScale(surface, headline, width, rect.h * 0.3f, type.head, type.nano);
        surface.textCenter(Text.truncate(surface, headline, width, scale),
                x, y - Text.lineHeight(scale), -6774611, scale);
        // Detail is shown only on panels taller than 34; the loop breaks after the first wrapped
        // line, so longer detail is cut to one line.
        if (detail != null && !detail.isEmpty() && rect.h > 34) {
            for (String line : Text.wrap(surface, detail, width, type.micro)) {
                surface.textCenter(line, x, y + type.gap, -10524813, type.micro);
                break;
            }
        }
    }

    // --- Chips --------------------------------------------------------------

    /** A rounded pill label; returns its width. */
    public static float chip(PanelSurface surface, float x, float y, String label, int color, FaceType type) {
        float height = Text.lineHeight(type.micro) + type.gap;
        // Three gaps of horizontal padding, with the text starting 1.5 gaps in, give equal space
        // on both sides. A corner radius of half the height makes the ends fully round.
        float width = surface.textWidth(label, type.micro) + type.gap * 3;
        Shapes.roundedRect(surface, new Rect(x, y, width, height), height * 0.5f, Tokens.alpha(color, 0.18f));
        surface.textV(label, x + type.gap * 1.5f, y + height * 0.5f, color, type.micro);
        return width;
    }

    /** A 0..1 bar with a coloured fill. */
    public static void meter(PanelSurface surface, Rect rect, float fraction, int color) {
        if (rect.isEmpty()) {
            return;
        }
        // The radius is capped at 2 so tall bars keep small corners; the track is drawn first at
        // low alpha under the fill.
        float radius = Math.min(rect.h * 0.5f, 2f);
        Shapes.roundedRect(surface, rect, radius, Tokens.alpha(-10524813, 0.22f));
        // NaN and negatives clamp to 0 and values above 1 clamp to 1; a zero fraction draws only
        // the track.
        float f = Float.isNaN(fraction) ? 0 : (fraction < 0 ? 0 : Math.min(fraction, 1f));
        if (f > 0) {
            // The fill is at least 0.6 of the bar height wide, so any nonzero fraction stays
            // visible as a rounded nub.
            Shapes.roundedRect(surface, new Rect(rect.x, rect.y, Math.max(rect.h * 0.6f, rect.w * f), rect.h),
                    radius, color);
        }
    }

    // --- Diagram markers ----------------------------------------------------

    /**
     * A train on the map: a chevron oriented along {@code heading} when known,
     * otherwise a disc — always on a dark key.
     */
    public static void marker(PanelSurface surface, float x, float y, float size, float heading, int color, boolean directed) {
        // The dark key is 1.35 times the marker size and drawn for both shapes, so the marker
        // reads over busy map detail.
        float key = size * 1.35f;
        Shapes.circle(surface, x, y, key, Tokens.alpha(-16119026, 0.85f));
        if (!directed || Float.isNaN(heading)) {
            Shapes.circle(surface, x, y, size, color);
            return;
        }
        // The nose sits 1.7 sizes ahead along the heading. The two rear corners sit 1.0 size
        // behind and 0.95 sizes to either side, using the perpendicular (-sin, cos). Heading is in
        // radians in screen space, as heading() returns it.
        float cos = (float) Math.cos(heading);
        float sin = (float) Math.sin(heading);
        float nose = size * 1.7f;
        float rear = size * 1.0f;
        float side = size * 0.95f;
        surface.tri(x + cos * nose, y + sin * nose, color,
                x - cos * rear - sin * side, y - sin * rear + cos * side, color,
                x - cos * rear + sin * side, y - sin * rear - cos * side, color);
    }

    /**
     * Station marker on the diagram. {@code selected} brightens the ring;
     * {@code boarding} fills the centre.
     */
    public static void node(PanelSurface surface, float x, float y, float radius, boolean boarding, boolean selected) {
        // Three concentric discs: a dark key at 1.5 radius, a ring whose colour marks selection,
        // and a centre at 0.55 radius whose colour marks boarding first, then selection.
        Shapes.circle(surface, x, y, radius * 1.5f, Tokens.alpha(-16119026, 0.9f));
        Shapes.circle(surface, x, y, radius, selected ? -6774611 : -10524813);
        Shapes.circle(surface, x, y, radius * 0.55f, boarding ? -13315175 : (selected ? -15658216 : -16119026));
    }

    /**
     * A scale bar that says how far the diagram spans: a metre reference that rounds
     * to 1/2/5 so it stays glanceable as the zoom changes.
     */
    public static void scaleBar(PanelSurface surface, float x, float bottom, float maxWidth, float pixelsPerMetre, FaceType type) {
        // Nothing is drawn for a zero or negative scale, or when there is less than 18 units of
        // room.
        if (pixelsPerMetre <= 0 || maxWidth < 18) {
            return;
        }
        float metres = maxWidth / pixelsPerMetre;
        // The largest span that fits is rounded down to 1, 2 or 5 times a power of ten. For
        // example, maxWidth 120 at 0.5 px/m spans 240 m; the power is 100, 2.4 ≥ 2 gives 200 m,
        // and the bar is 100 units wide. Spans under 1 m use a power of 1.
        double power = Math.pow(10, Math.floor(Math.log10(Math.max(1f, metres))));
        double nice = power;
        if (metres / power >= 5) {
            nice = power * 5;
        } else if (metres / power >= 2) {
            nice = power * 2;
        }
        float width = (float) (nice * pixelsPerMetre);
        // The bar is dropped if the rounded length draws under 10 units or, after rounding, would
        // still exceed the room given.
        if (width < 10 || width > maxWidth) {
            return;
        }
        // The bar sits one nano line plus 2 above the bottom, with the label below it; the two end
        // ticks extend 2 above and below the bar.
        float y = bottom - Text.lineHeight(type.nano) - 2;
        Shapes.rect(surface, x, y, width, Math.max(1, type.hair), Tokens.alpha(-10524813, 0.8f));
        Shapes.rect(surface, x, y - 2, Math.max(1, type.hair), 4, Tokens.alpha(-10524813, 0.8f));
        Shapes.rect(surface, x + width - 1, y - 2, Math.max(1, type.hair), 4, Tokens.alpha(-10524813, 0.8f));
        surface.text(TrainIntel.distance(nice), x, y + 2, Tokens.alpha(-10524813, 0.9f), type.nano);
    }

    /**
     * Draw a name plate on a dark key, so a label reads off any map detail without
     * the detail bleeding through it.
     */
    public static void plate(PanelSurface surface, String text, float x, float y, int color,
            float scale, FaceType type) {
        float width = surface.textWidth(text, scale);
        float height = Text.lineHeight(scale);
        // The key extends half a gap left and right of the text and a quarter gap above and below
        // it, so the label has a margin on every side.
        Shapes.roundedRect(surface,
                new Rect(x - type.gap * 0.5f, y - type.gap * 0.25f, width + type.gap, height + type.gap * 0.5f),
                1.5f, Tokens.alpha(-16119026, 0.72f));
        surface.text(text, x, y, color, scale);
    }

    // --- World-space mapping ------------------------------------------------

    /**
     * How a drawing area is framed: a scale, a pan, and the world point that sits at
     * the panel's centre. World north (smaller z) is up, like a real map.
     */
    public static final class Fit {
        /**
         * Screen units per world metre; the same factor is applied on both axes.
         */
        public final float scale;
        private final float offsetX;
        private final float offsetY;
        private final float centreX;
        private final float centreZ;

        private Fit(float scale, float offsetX, float offsetY, float centreX, float centreZ) {
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.centreX = centreX;
            this.centreZ = centreZ;
        }

        /**
         * The world centre maps to the offset (the rect centre), and other points spread out from
         * it by scale.
         */
        public float x(double worldX) {
            return offsetX + (float) (worldX - centreX) * scale;
        }

        /**
         * World z maps straight to screen y, so smaller z lands higher on the panel.
         */
        public float y(double worldZ) {
            return offsetY + (float) (worldZ - centreZ) * scale;
        }
    }

    /**
     * Fit a world bounding box into a panel rect with a margin, keeping the network's
     * aspect ratio (a square scale). A missing box or an empty rect gives 1:1 at the
     * panel centre.
     *
     * @param bounds {@code minX, minZ, maxX, maxZ}, or null for "nothing to show"
     */
    public static Fit fit(Rect rect, double[] bounds, float margin) {
        if (bounds == null || rect.isEmpty()) {
            // With no box or an empty rect, the world origin is placed at the panel centre at
            // scale 1.
            return new Fit(1f, rect.centerX(), rect.centerY(), 0, 0);
        }
        // Each span is at least 1, so a single point or a flat line does not divide by zero.
        double w = Math.max(1, bounds[2] - bounds[0]);
        double d = Math.max(1, bounds[3] - bounds[1]);
        // The smaller of the two axis ratios wins, so the whole box fits. For example, a 200x100
        // rect with margin 10 and a 400x100 box gives min(180/400, 80/100) = 0.45.
        float scale = (float) Math.min(
                Math.max(1, rect.w - margin * 2) / w,
                Math.max(1, rect.h - margin * 2) / d);
        return new Fit(scale, rect.centerX(), rect.centerY(),
                (float) ((bounds[0] + bounds[2]) * 0.5),
                (float) ((bounds[1] + bounds[3]) * 0.5));
    }

    /** Grow an axis-aligned box to include a point, in place; seeds it on first call. */
    public static double[] grow(double[] bounds, double x, double z) {
        // A null box becomes a new zero-size box at the point; otherwise the given array is
        // changed and returned. Callers must keep the return value from the first call.
        if (bounds == null) {
            return new double[] {x, z, x, z};
        }
        bounds[0] = Math.min(bounds[0], x);
        bounds[1] = Math.min(bounds[1], z);
        bounds[2] = Math.max(bounds[2], x);
        bounds[3] = Math.max(bounds[3], z);
        return bounds;
    }

    /** Widen a bounding box a little so the outermost stations are not pinned to the edge. */
    public static double[] padBox(double[] bounds, double minMetres) {
        if (bounds == null) {
            return null;
        }
        // Each axis is widened by 8% of its span or by minMetres, whichever is larger, on both
        // sides. For example, a 500 m span with minMetres 16 gains 40 m at each end. The result is
        // a new array.
        double px = Math.max(minMetres, (bounds[2] - bounds[0]) * 0.08);
        double pz = Math.max(minMetres, (bounds[3] - bounds[1]) * 0.08);
        return new double[] {bounds[0] - px, bounds[1] - pz, bounds[2] + px, bounds[3] + pz};
    }

    // --- Clipped polylines --------------------------------------------------

    /**
     * Draw a screen-space polyline clipped to the drawing rect, breaking cleanly at a
     * clip boundary rather than connecting the surviving ends across the gap.
     */
    public static void polylineClipped(PanelSurface surface, float[] xy, int points, float thickness,
            int color, Rect bounds) {
        if (points < 2) {
            return;
        }
        // The scratch buffer holds at most 256 points. Once it is full, further end points are not
        // added to the current run.
        float[] scratch = new float[Math.min(points, 256) * 2];
        int used = 0;
        float[] clip = new float[4];
        for (int i = 0; i + 1 < points; i++) {
            clip[0] = xy[i * 2];
            clip[1] = xy[i * 2 + 1];
            clip[2] = xy[i * 2 + 2];
            clip[3] = xy[i * 2 + 3];
            // A segment entirely outside ends the current run, so the lines on either side of it
            // are not joined.
            if (!clipSegment(clip, bounds)) {
                if (used > 1) {
                    Shapes.polyline(surface, scratch, used, thickness, color);
                }
                used = 0;
                continue;
            }
            // A clipped segment continues the run only if its start matches the last stored point
            // within 0.01. A start that clipping moved onto the edge fails this test and starts a
            // fresh run, which is what breaks the line at the boundary.
            boolean connects = used > 0
                    && Math.abs(scratch[(used - 1) * 2] - clip[0]) < 0.01f
                    && Math.abs(scratch[(used - 1) * 2 + 1] - clip[1]) < 0.01f;
            if (!connects) {
                if (used > 1) {
                    Shapes.polyline(surface, scratch, used, thickness, color);
                }
                used = 0;
                scratch[used * 2] = clip[0];
                scratch[used * 2 + 1] = clip[1];
                used++;
            }
            // The segment end is appended only while a slot is free.
            if (used * 2 + 1 < scratch.length) {
                scratch[used * 2] = clip[2];
                scratch[used * 2 + 1] = clip[3];
                used++;
            }
        }
        // Flushes the last run; runs of a single point are never stroked.
        if (used > 1) {
            Shapes.polyline(surface, scratch, used, thickness, color);
        }
    }

    /** Cohen-Sutherland: shrink {@code xy} ({@code x1,y1,x2,y2}) to the rect, false if outside. */
    private static boolean clipSegment(float[] xy, Rect bounds) {
        float left = bounds.x;
        float right = bounds.right();
        float top = bounds.y;
        float bottom = bounds.bottom();
        int a = outcode(xy[0], xy[1], bounds);
        int b = outcode(xy[2], xy[3], bounds);
        // Each pass moves one outside endpoint onto a boundary line. The guard of 8 passes bounds
        // the loop, and a segment not settled by then is treated as outside.
        for (int guard = 0; guard < 8; guard++) {
            // Both ends inside: accept. Both ends outside on the same side: reject.
            if ((a | b) == 0) {
                return true;
            }
            if ((a & b) != 0) {
                return false;
            }
            int out = a != 0 ? a : b;
            float dx = xy[2] - xy[0];
            float dy = xy[3] - xy[1];
            float x;
            float y;
            // Edges are tried in the order top, bottom, right, left. A near-zero dy or dx is
            // replaced by 1e-6 so the intercept never divides by zero.
            if ((out & 8) != 0) {
                y = top;
                x = xy[0] + dx * (y - xy[1]) / (Math.abs(dy) < 1e-6f ? 1e-6f : dy);
            } else if ((out & 4) != 0) {
                y = bottom;
                x = xy[0] + dx * (y - xy[1]) / (Math.abs(dy) < 1e-6f ? 1e-6f : dy);
            } else if ((out & 2) != 0) {
                x = right;
                y = xy[1] + dy * (x - xy[0]) / (Math.abs(dx) < 1e-6f ? 1e-6f : dx);
            } else {
                x = left;
                y = xy[1] + dy * (x - xy[0]) / (Math.abs(dx) < 1e-6f ? 1e-6f : dx);
            }
            // Whichever endpoint was outside is replaced and its outcode recomputed for the next
            // pass.
            if (out == a) {
                xy[0] = x;
                xy[1] = y;
                a = outcode(x, y, bounds);
            } else {
                xy[2] = x;
                xy[3] = y;
                b = outcode(x, y, bounds);
            }
        }
        return false;
    }

    /**
     * Bits: 1 left of the rect, 2 right, 4 below the bottom, 8 above the top; each axis sets at
     * most one bit.
     */
    private static int outcode(float x, float z, Rect bounds) {
        int code = 0;
        if (x < bounds.x) {
            code |= 1;
        } else if (x > bounds.right()) {
            code |= 2;
        }
        if (z > bounds.bottom()) {
            code |= 4;
        } else if (z < bounds.y) {
            code |= 8;
        }
        return code;
    }

    /**
     * Stroke every valid track whose bounds reach the clip rect as a clipped
     * polyline in screen space.
     */
    public static void tracks(PanelSurface surface, RailSnapshot snapshot, Fit fit, Rect clip, float thickness, int color) {
        float[] scratch = new float[512];
        for (RailSnapshot.Track track : snapshot.tracks()) {
            if (!track.valid()) {
                continue;
            }
            float[] b = track.bounds();
            // This is a cheap cull: tracks whose bounds project wholly past any edge of clip are
            // skipped before their path is transformed.
            if (fit.x(b[2]) < clip.x || fit.x(b[0]) > clip.right()
                    || fit.y(b[3]) < clip.y || fit.y(b[1]) > clip.bottom()) {
                continue;
            }
            // At most 256 points of each path are transformed, matching the scratch size;
            // track.path holds interleaved x,z pairs.
            int n = Math.min(track.path.length / 2, scratch.length / 2);
            for (int i = 0; i < n; i++) {
                scratch[i * 2] = fit.x(track.path[i * 2]);
                scratch[i * 2 + 1] = fit.y(track.path[i * 2 + 1]);
            }
            if (n > 1) {
                // The clip rect is inset by half the stroke thickness so wide lines do not spill
                // past the panel edge.
                polylineClipped(surface, scratch, n, thickness, color, clip.inset(thickness * 0.5f));
            }
        }
    }

    // --- Heading ------------------------------------------------------------

    /** The screen bearing from a train to its destination, for its map chevron; NaN when unknown. */
    public static float heading(RailSnapshot snapshot, RailSnapshot.TrainState state, Fit fit) {
        if (state == null || state.destinationStation == null) {
            return Float.NaN;
        }
        RailSnapshot.Station destination = snapshot.station(state.destinationStation);
        // The station is looked up before the position check; either failure yields NaN, so
        // marker() draws a disc.
        if (destination == null || !state.positionValid) {
            return Float.NaN;
        }
        float dx = fit.x(destination.x) - fit.x(state.x);
        float dy = fit.y(destination.z) - fit.y(state.z);
        // Destinations less than half a screen unit away give NaN, since the bearing would be
        // unstable at that distance.
        if (dx * dx + dy * dy < 0.25f) {
            return Float.NaN;
        }
        // The angle is taken in screen space, with y growing downward, so it feeds marker()
        // directly.
        return (float) Math.atan2(dy, dx);
    }

    // --- Row sizing ---------------------------------------------------------

    /** Rows a face can show, plus each row's height. */
    public record Rows(int count, float height) {

        /**
         * A zero count also means the face has no room for even one row.
         */
        public boolean isEmpty() {
            return count <= 0;
        }

        public float used() {
            return count * height;
        }
    }

    /** How many rows of at least {@code minHeight} fit, each at most 1.5x {@code preferred} tall. */
    public static Rows rows(float available, int wanted, float minHeight, float preferred) {
        if (wanted <= 0 || available < minHeight) {
            return new Rows(0, 0);
        }
        // As many rows as fit at minHeight, but never more than wanted. For example, available
        // 100, wanted 10, min 12 gives floor(100/12) = 8 rows.
        int count = Math.min(wanted, Math.max(1, (int) Math.floor(available / minHeight)));
        // The leftover space is shared, but a row never exceeds 1.5 times preferred. In the
        // example, 100/8 = 12.5 is under 24 (with preferred 16), so rows are 12.5 tall.
        float height = Math.min(available / count, preferred * 1.5f);
        return new Rows(count, height);
    }

    /** Do the non-empty {@code parts}, side by side, fit {@code width} at {@code scale}? */
    public static boolean fits(PanelSurface surface, float width, float scale, String... parts) {
        float total = 0;
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                // Only the text widths are summed; no spacing between the parts is counted. A
                // total exactly equal to width still fits.
                total += surface.textWidth(part, scale);
            }
        }
        return total <= width;
    }

    /** Join short labels for a compact line, stopping at {@code max} and adding "+N" for the rest. */
    public static String join(List<String> parts, int max) {
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            // The separator goes only between kept parts, so skipped null or empty entries leave
            // no doubled separators.
            if (used > 0) {
                out.append(" · ");
            }
            out.append(part);
            if (++used >= max) {
                break;
            }
        }
        // The suffix counts every non-empty entry not joined. For example, ["A","B","C","D"] with
        // max 2 gives "A · B +2".
        int hidden = -used;
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                hidden++;
            }
        }
        if (hidden > 0) {
            out.append(" +").append(hidden);
        }
        return out.toString();
    }
}
