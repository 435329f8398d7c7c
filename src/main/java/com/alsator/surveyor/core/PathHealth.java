/*
 * Merges the issues a PathSurvey reports with the over-tight bends TightBends finds into one list
 * of Item records, ordered worst level first and then by start, and capped at MAX_ITEMS. Bend
 * items are built here with a formatted reason, RED level and the WIDEN fix, while survey items
 * are copied with a view centre from mid. worst and first reduce a finished list to a status, and
 * decode expects exactly the field order encode writes.
 */
package com.alsator.surveyor.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * PURE CORE. {@link PathSurvey} and {@link TightBends} each answer one question; this fuses their
 * findings into a single ranked list, each carrying enough to render a ribbon, set a destination, and
 * name the fix.
 *
 * It is a projection, not a second analysis: every number here came from {@link PathSurvey} or
 * {@link TightBends}. What it adds is (a) one list instead of two, (b) a sort by danger, and (c) a wire
 * form.
 */
public final class PathHealth {

    /** One finding, worst-first. */
    public record Item(SegmentCheck.Level level, double from, double to, String why, PathSurvey.Fix fix,
                       /** The node the finding sits on, or -1 when it has no single node. */
                       int node,
                       /** A spline s to centre a view on this finding. */
                       double at) {}

    /** Findings kept at most. */
    public static final int MAX_ITEMS = 32;
    /** Wire cap on the length of a finding's text. */
    public static final int MAX_WHY = 120;

    private PathHealth() {}

    /**
     * Everything the surveyor found, worst first. Runs the {@link TightBends} check itself when a
     * positive corner radius is given and the pathway has at least three nodes.
     */
    public static List<Item> of(Pathway line, PathSurvey survey, boolean geometryOnly,
                                double clearance, double cornerRadius, String gauge) {
        // A cornerRadius of zero or below, or fewer than three nodes, passes an empty bend list,
        // so only survey issues come back; reusing the survey's spline keeps bend spans on the
        // same s scale as issue spans.
        return of(line, survey, geometryOnly, clearance,
                cornerRadius > 0 && line.nodes().size() >= 3
                        ? TightBends.of(line, survey != null ? survey.spline() : PathSpline.of(line),
                                cornerRadius).bends()
                        : List.of(),
                cornerRadius, gauge);
    }

    /**
     * The same answer, given the bends from an already run {@link TightBends} check.
     */
    public static List<Item> of(Pathway line, PathSurvey survey, boolean geometryOnly,
                                double clearance, List<TightBends.Bend> bends, double cornerRadius, String gauge) {
        List<Item> out = new ArrayList<>();
        // A null survey contributes no issues, and bend centres then come from a spline built just
        // for them.
        if (survey != null)
            for (PathSurvey.Issue is : survey.issues(line, geometryOnly, clearance))
                out.add(new Item(is.level(), is.from(), is.to(), is.why(), is.fix(), is.node(),
                        mid(survey.spline(), is.from(), is.to())));

        if (!bends.isEmpty()) {
            PathSpline sp = survey != null ? survey.spline() : PathSpline.of(line);
            for (TightBends.Bend b : bends) {
                // A bend with no single node (node below zero) is named "here" instead of by its
                // label.
                String named = b.node() >= 0 ? line.label(b.node()) : "here";
                String who = gauge != null && !gauge.isEmpty() ? gauge : "the vehicle";
                // Locale.ROOT keeps the decimal point fixed whatever the default locale, e.g. a
                // 4.2 bend against a 6 radius reads "radius 4.2, its own 6.0".
                String why = String.format(Locale.ROOT,
                        "the bend at %s is tighter than %s can turn: radius %.1f, its own %.1f",
                        named, who, b.radius(), cornerRadius);
                // A bend too tight is fixed by widening the node the bend turns at.
                out.add(new Item(SegmentCheck.Level.RED, b.from(), b.to(), why, PathSurvey.Fix.WIDEN,
                        b.node(), b.middle(sp)));
            }
        }

        // Negating the ordinal puts higher ordinals first; ties go by ascending start, so two RED
        // items at from 40 and from 12 come out 12 then 40, ahead of every lower level.
        out.sort(Comparator.<Item>comparingInt(i -> -i.level().ordinal()).thenComparingDouble(Item::from));
        // The cut comes after the sort, so the worst findings are the ones kept; the copy detaches
        // the result from the longer list.
        return out.size() > MAX_ITEMS ? new ArrayList<>(out.subList(0, MAX_ITEMS)) : out;
    }

    /**
     * Centre for a span finding, honouring the wrap: on a closed spline a span may run across the seam,
     * where the plain average of its ends would land on the far side of the loop.
     */
    private static double mid(PathSpline sp, double from, double to) {
        // On a loop of length 100 a span from 90 to 10 would average to 50, the far side; stepping
        // half the forward distance from from and wrapping stays on the span, while an open span
        // 10 to 30 simply gives 20.
        return sp.closed() ? sp.wrap(from + sp.ahead(from, to) / 2.0) : (from + to) / 2.0;
    }

    /** The most severe level present; FINE means the route passed. */
    public static SegmentCheck.Level worst(List<Item> items) {
        // Starting at FINE means an empty list reports a pass; each item is folded in through
        // Level.worst.
        SegmentCheck.Level w = SegmentCheck.Level.FINE;
        for (Item i : items) w = w.worst(i.level());
        return w;
    }

    /** The most severe finding that is neither FINE nor UNKNOWN, for a one-line status. Null when none. */
    public static Item first(List<Item> items) {
        Item best = null;
        // The strict comparison keeps the earliest item among equal levels, which on a list from
        // of is the one that starts first.
        for (Item i : items)
            if (i.level() != SegmentCheck.Level.FINE && i.level() != SegmentCheck.Level.UNKNOWN
                    && (best == null || i.level().ordinal() > best.level().ordinal()))
                best = i;
        return best;
    }

    /** The wire form version; {@link #decode} refuses any other. */
    static final int FORMAT = 1;

    /** Encode for the sync packet, keeping at most {@link #MAX_ITEMS} findings. */
    public static byte[] encode(List<Item> items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 + items.size() * 48);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(FORMAT);
            // The count goes out as one byte, which the MAX_ITEMS cap keeps in range; items past
            // the cap are dropped.
            int n = Math.min(items.size(), MAX_ITEMS);
            out.writeByte(n);
            for (int i = 0; i < n; i++) {
                Item it = items.get(i);
                out.writeByte(it.level().ordinal());
                // Positions go out as floats, so decoded values may differ slightly from the
                // doubles encoded.
                out.writeFloat((float) it.from());
                out.writeFloat((float) it.to());
                // Capping at MAX_WHY characters keeps each writeUTF string far below its
                // 65535-byte limit.
                String why = it.why().length() > MAX_WHY ? it.why().substring(0, MAX_WHY) : it.why();
                out.writeUTF(why);
                out.writeByte(it.fix().ordinal());
                // A full int, so a node of -1 round-trips unchanged.
                out.writeInt(it.node());
                out.writeFloat((float) it.at());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // Infallible: an in-memory stream of bounded writes.
        }
        return bytes.toByteArray();
    }

    /**
     * Decode. A level or fix ordinal past the known values is clamped to the last one rather than
     * rejected.
     */
    public static List<Item> decode(byte[] blob) throws IOException {
        List<Item> out = new ArrayList<>();
        // A null or too-short blob gives an empty list instead of failing.
        if (blob == null || blob.length < 2) return out;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob))) {
            int format = in.readUnsignedByte();
            // Any other version is rejected; a blob that ends early also fails, as the
            // DataInputStream reads throw EOFException.
            if (format != FORMAT) throw new IOException("health format " + format);
            // Clamped on read too, so a larger count byte reads only MAX_ITEMS entries and ignores
            // any bytes after them.
            int n = Math.min(in.readUnsignedByte(), MAX_ITEMS);
            SegmentCheck.Level[] levels = SegmentCheck.Level.values();
            PathSurvey.Fix[] fixes = PathSurvey.Fix.values();
            for (int i = 0; i < n; i++) {
                int lv = in.readUnsignedByte();
                double a = in.readFloat(), b = in.readFloat();
                String why = in.readUTF();
                int fx = in.readUnsignedByte();
                int node = in.readInt();
                double at = in.readFloat();
                // E.g. a level byte beyond the known values becomes the last Level constant
                // instead of an index error.
                out.add(new Item(levels[Math.min(lv, levels.length - 1)], a, b, why,
                        fixes[Math.min(fx, fixes.length - 1)], node, at));
            }
        }
        return out;
    }
}
