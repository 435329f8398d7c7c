/*
 * Answers "nearest" and "largest deposit" questions over a loaded scene and formats the answers as
 * captions, names and durations. nearest and biggest filter a layer's bodies by kind, pick one,
 * and hand its nearest cell to place. place measures distance and bearing to that cell's centre,
 * and Find.where and compass turn them into text. The naming helpers special-case the voids and
 * liquids targets and otherwise ask SeismicCatalog for the vein label.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SeismicCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers to "where is the nearest deposit of X from here", run against an already loaded
 * {@link SurveyScene}, and the words used to speak them.
 *
 * <p>Every horizontal figure is measured from one origin {@code (fromX, fromZ)}.
 */
public final class SurveyFinds {
    private SurveyFinds() {
    }

    /** The sixteen compass points, each covering 22.5 degrees starting from N at 0. */
    private static final String[] POINTS16 = {
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

    /** A find: where the body is, how far away on the horizontal, and which way. */
    public record Find(SurveyScene.Body body, int x, int y, int z, double horiz, double bearing) {
        /** The caption, e.g. {@code "58 m SW, Y 12"}. */
        public String where() {
            // closer than a block and a half has no useful bearing
            if (horiz < 1.5) return String.format(Locale.ROOT, "below, Y %d", y);
            // Distance is rounded to whole metres; the compass point comes from the bearing that
            // place computed.
            return String.format(Locale.ROOT, "%d m %s, Y %d", Math.round(horiz), compass(bearing), y);
        }
    }

    /** Bearing from one point to another in degrees: north (-z) is 0, east (+x) is 90. */
    public static double bearing(double fromX, double fromZ, double toX, double toZ) {
        // atan2 takes the x difference first and the negated z difference second, so north is 0
        // and east is 90. From the origin, (1, 0) gives 90, (0, 1) gives 180 and (-1, 0) gives
        // -90, which the next line turns into 270.
        double deg = Math.toDegrees(Math.atan2(toX - fromX, -(toZ - fromZ)));
        return deg < 0.0 ? deg + 360.0 : deg;
    }

    /** The compass point a bearing falls in. */
    public static String compass(double deg) {
        double b = ScanCamera.wrap(deg);
        // Adding half a sector (11.25 degrees) centres each point on its bearing: 350 gives
        // floor(361.25 / 22.5) = 16, and % 16 folds that back to N.
        return POINTS16[(int) Math.floor((b + 90.0 / 8.0) / (360.0 / 16.0)) % 16];
    }

    /**
     * The nearest body of a kind in a loaded layer. {@code kind < 0} means any kind.
     */
    public static Find nearest(SurveyScene scene, String layer, int kind, double fromX, double fromZ) {
        SurveyScene.Layer l = scene.layer(layer);
        if (l == null) return null;
        Find best = null;
        for (SurveyScene.Body body : l.bodies) {
            if (kind >= 0 && body.kind != kind) continue;
            Find at = place(body, body.nearX, body.nearY, body.nearZ, fromX, fromZ);
            // On a full tie, the body met first in the layer stays.
            if (best == null || closer(at, best) < 0) best = at;
        }
        return best;
    }

    /** Closest first. Equal horizontal distances resolve by the body's nearest distance. */
    public static int closer(Find a, Find b) {
        int h = Double.compare(a.horiz(), b.horiz());
        // Returns negative, zero or positive like any comparator, so it also suits sorting finds.
        return h != 0 ? h : Float.compare(a.body().nearDist, b.body().nearDist);
    }

    /**
     * A scan's name for its chip: "Voids" and "Liquids" for those two, otherwise the catalog's vein label
     * with its first letter capitalised.
     */
    public static String station(String key) {
        if ("create_stats:voids".equals(key)) return "Voids";
        if ("create_stats:liquids".equals(key)) return "Liquids";
        // The label is fetched with a count of 0, lower-cased, then given a capital first letter;
        // an empty label is returned as is rather than failing on charAt.
        String noise = SeismicCatalog.veinLabel(key, 0).toLowerCase(Locale.ROOT);
        return noise.isEmpty() ? noise : Character.toUpperCase(noise.charAt(0)) + noise.substring(1);
    }

    public static String findName(String target, int liquidVariant) {
        // Variant 0 reads as lava; any other value reads as water.
        if ("create_stats:liquids".equals(target)) return "Liquids: " + (liquidVariant == 0 ? "lava" : "water");
        return station(target);
    }

    /**
     * The largest body of a kind in a loaded layer; on equal counts the one with the smaller nearest
     * distance. {@code kind < 0} means any kind.
     */
    public static Find biggest(SurveyScene scene, String layer, int kind, double fromX, double fromZ) {
        SurveyScene.Layer l = scene.layer(layer);
        if (l == null) return null;
        SurveyScene.Body best = null;
        for (SurveyScene.Body body : l.bodies) {
            if (kind >= 0 && body.kind != kind) continue;
            // A body is skipped unless it is strictly bigger, or equal in count and strictly
            // nearer. Counts 5 at 10 then 5 at 8 move the pick to the second body, while a full
            // tie keeps the first.
            if (best != null && body.count <= best.count
                    && !(body.count == best.count && body.nearDist < best.nearDist)) continue;
            best = body;
        }
        // Placed at the winner's nearest cell, so the caption points at its closest block.
        return best == null ? null : place(best, best.nearX, best.nearY, best.nearZ, fromX, fromZ);
    }

    /**
     * A find for a body at the given cell, with distance and bearing measured from {@code (fromX, fromZ)}.
     */
    public static Find place(SurveyScene.Body body, int x, int y, int z, double fromX, double fromZ) {
        // measured to the cell's centre, not its corner
        double dx = x + 0.5 - fromX, dz = z + 0.5 - fromZ;
        return new Find(body, x, y, z, Math.sqrt(dx * dx + dz * dz),
                bearing(fromX, fromZ, x + 0.5, z + 0.5));
    }

    /**
     * Every body in the scene whose newest cell is at or after {@code since}, newest first.
     */
    public static List<SurveyScene.Body> newest(SurveyScene scene, long since) {
        List<SurveyScene.Body> popped = new ArrayList<>();
        for (SurveyScene.Layer l : scene.layers) {
            for (SurveyScene.Body body : l.bodies) {
                if (body.newest >= since) popped.add(body);
            }
        }
        // Sorted by newest, descending; List.sort is stable, so equal times keep layer and body
        // order.
        popped.sort((a, b) -> Long.compare(b.newest, a.newest));
        return popped;
    }

    /** The lower-case name of what a scan finds. */
    public static String noun(String target, int count) {
        if ("create_stats:voids".equals(target)) return "void";
        // Voids always read "void"; other targets pass the count on to the catalog label.
        return SeismicCatalog.veinLabel(target, count).toLowerCase(Locale.ROOT);
    }

    /** The word for the things a scan counts, singular for one and plural otherwise. */
    public static String plural(String target, int count) {
        if ("create_stats:voids".equals(target)) return count == 1 ? "void" : "voids";
        if ("create_stats:liquids".equals(target)) return count == 1 ? "pocket" : "pockets";
        return count == 1 ? "vein" : "veins";
    }

    /** An exact count with grouped digits. */
    public static String thousands(long n) {
        // Locale.ROOT keeps the grouping separator the same whatever the system locale.
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A tick as a duration - {@code "4 min"}. {@code MIN_VALUE} (never) is its own word. */
    public static String ago(long now, long then) {
        if (then == Long.MIN_VALUE) return "never";
        // Ticks are taken at 20 a second: under 40 reads "now", 2500 gives 2500 / 1200 = 2 min,
        // and 72000 gives 1 h. A then later than now clamps to 0 and reads "now".
        long t = Math.max(0, now - then);
        if (t < 40) return "now";
        if (t < 1200) return (t / 20) + " s";
        if (t < 20 * 3600) return (t / 1200) + " min";
        if (t < 24L * 20 * 3600) return (t / (20L * 3600)) + " h";
        return (t / (24L * 20 * 3600)) + " d";
    }
}
