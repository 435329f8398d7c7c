/*
 * Turns survey data into short lines of status text, ordered from most to least important and cut
 * to a line budget. signLines works from per-target figures and the active blows for signs, with
 * short forms for narrow boards, and lines works from a SurveyScene for the survey screen. Both
 * pick a target (the one given, or else the newest blow's), put that target's nearest find first,
 * then its totals and the last blow, then the nearest find of every other target. The distance,
 * direction, count and noun wording comes from SurveyFinds, and trimming always leaves at least
 * one line.
 */
package com.alsator.seismic.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Status text for the survey: the nearest deposit of each target and which way,
 * the biggest one, and how long ago the last blow was.
 **/
public final class SurveyText {

    private SurveyText() {
    }

    /**
     * The survey for a sign: the same questions {@link #lines} answers, shortened
     * for narrow boards. Most important first.
     */
    public static List<String> signLines(Map<String, SurveyChannels.Figures> figures,
                                         List<ArchiveBlow> active, String target,
                                         double px, double pz, int maxLines, int columns, long nowMs) {
        List<String> out = new ArrayList<>();
        // Boards narrower than 30 columns get the short forms.
        boolean tight = columns > 0 && columns < 30;
        if (active.isEmpty()) {
            out.add(tight ? "No survey yet" : "Seismic Scanner: no survey yet");
            return trim(out, maxLines);
        }

        // Strict > keeps the first of several blows with the same time.
        ArchiveBlow newest = active.get(0);
        for (ArchiveBlow b : active) {
            if (b.at > newest.at) {
                newest = b;
            }
        }
        String t = target == null || target.isEmpty() ? newest.target : target;
        SurveyChannels.Figures mine = figures.get(t);

        // The chosen target's lines are added first so that trimming removes other targets before
        // it.
        signNearest(out, mine, t, px, pz, tight);
        if (mine != null && mine.blocks() > 0) {
            out.add(tight
                    ? SurveyFinds.thousands(mine.blocks()) + " blocks"
                    : String.format(Locale.ROOT, "%s: %s blocks known",
                    cap(name(t)), SurveyFinds.thousands(mine.blocks())));
        }
        out.add(tight
                ? "Blow " + SurveyFinds.ago(nowMs, newest.at) + " ago"
                : String.format(Locale.ROOT, "Last blow %s ago, %d m%s",
                SurveyFinds.ago(nowMs, newest.at), newest.reach,
                newest.cutShort() ? ", cut short" : ""));
        for (SurveyChannels.Figures f : figures.values()) {
            if (!f.target().equals(t)) {
                signNearest(out, f, f.target(), px, pz, tight);
            }
        }
        return trim(out, maxLines);
    }

    private static void signNearest(List<String> out, SurveyChannels.Figures f, String target,
                                    double px, double pz, boolean tight) {
        // Missing figures and a NaN distance both produce a "No ..." line.
        if (f == null || Double.isNaN(f.nearest())) {
            out.add(tight ? "No " + name(target)
                    : "No " + name(target) + " heard in the ground read");
            return;
        }
        String what = SurveyFinds.noun(target, f.nearestKind());
        // Under 1.5 m the find is reported as "below". Otherwise the distance is rounded, so 12.6
        // gives 13, and followed by the compass bearing from the player to the centre of the
        // nearest block.
        String dir = f.nearest() < 1.5 ? "below"
                : Math.round(f.nearest()) + (tight ? "m " : " m ")
                + SurveyFinds.compass(SurveyFinds.bearing(px, pz, f.nearestX() + 0.5, f.nearestZ() + 0.5));
        // The short form spreads over two lines, so one target uses up two slots of the line
        // limit.
        if (tight) {
            out.add(cap(what) + " " + dir);
            out.add("Y " + f.nearestY());
        } else {
            out.add("Nearest " + what + " " + dir + ", Y " + f.nearestY());
        }
    }

    private static List<String> trim(List<String> out, int max) {
        // A limit of 0 or less still keeps the first line.
        while (out.size() > Math.max(1, max)) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /**
     * The status lines for the survey screen, most important first.
     *
     * @param website the target shown, or null or empty for the newest blow's
     */
    public static List<String> lines(SurveyScene scene, String website,
                                     double px, double pz, int budget, long nowMs) {
        List<String> out = new ArrayList<>();
        if (scene.bowls.isEmpty()) {
            out.add("Seismic Scanner: no survey yet");
            return out;
        }
        // The fallback to the newest bowl's target also covers a blank website.
        String t = website != null && !website.isEmpty() ? website : lastTarget(scene);
        if (t.isEmpty()) {
            t = scene.bowls.get(scene.bowls.size() - 1).target;
        }

        out.add(nearestLine(scene, t, px, pz));

        SurveyScene.Layer layer = scene.layer(t);
        if (layer != null) {
            out.add(String.format(Locale.ROOT, "%s: %d %s, %s blocks",
                    cap(name(t)), layer.bodies.size(), SurveyFinds.plural(t, layer.bodies.size()),
                    SurveyFinds.thousands(layer.blocks)));
            SurveyFinds.Find near = SurveyFinds.nearest(scene, t, -1, px, pz);
            SurveyFinds.Find big = SurveyFinds.biggest(scene, t, -1, px, pz);
            // Compares by reference, so the biggest line is shown only when it is a different body
            // from the nearest one.
            if (big != null && near != null && big.body() != near.body()) {
                out.add(String.format(Locale.ROOT, "Biggest: %s blocks, %s",
                        SurveyFinds.thousands(big.body().count), big.where()));
            }
        }

        SurveyScene.Bowl last = scene.bowls.get(scene.bowls.size() - 1);
        // The cut-short note needs a finished blow whose front stopped more than 0.001 short of
        // its reach.
        out.add(String.format(Locale.ROOT, "Last blow %s ago, radius %d%s",
                SurveyFinds.ago(nowMs, last.at), last.reach,
                last.done && last.front + 0.001 < last.reach ? ", cut short" : ""));

        for (String s : scene.targetsSurveyed()) {
            if (!s.equals(t)) {
                out.add(nearestLine(scene, s, px, pz));
            }
        }
        // Lines are dropped from the end, so other targets go first; at least one line always
        // stays.
        while (out.size() > Math.max(1, budget)) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** Where the nearest deposit of a target is, or how far the rigs listened without finding one. */
    public static String nearestLine(SurveyScene scene, String target, double px, double pz) {
        // For this target, kind 0 is searched first and kind 1 is used only when no kind 0 body is
        // found.
        if ("create_stats:liquids".equals(target)) {
            SurveyFinds.Find below = SurveyFinds.nearest(scene, target, 0, px, pz);
            SurveyFinds.Find open = SurveyFinds.nearest(scene, target, 1, px, pz);
            SurveyFinds.Find f = below != null ? below : open;
            if (f != null) {
                return "Nearest " + SurveyFinds.noun(target, f.body().kind) + " " + f.where();
            }
        } else {
            SurveyFinds.Find f = SurveyFinds.nearest(scene, target, -1, px, pz);
            if (f != null) {
                return "Nearest " + SurveyFinds.noun(target, f.body().kind) + " " + f.where();
            }
        }
        // When nothing is found, the line reports the largest recorded radius, rounded, among this
        // target's bowls, or 0 if none match.
        int reach = 0;
        for (SurveyScene.Bowl b : scene.bowls) {
            if (b.target.equals(target)) {
                reach = Math.max(reach, Math.round(b.recorded));
            }
        }
        return String.format(Locale.ROOT, "No %s within %d m of a rig",
                name(target), reach);
    }

    /** The target's station name in lower case. */
    public static String name(String target) {
        return SurveyFinds.station(target).toLowerCase(Locale.ROOT);
    }

    /** The target of the newest blow, or empty when there is none. */
    private static String lastTarget(SurveyScene scene) {
        return scene.bowls.isEmpty() ? "" : scene.bowls.get(scene.bowls.size() - 1).target;
    }

    private static String cap(String s) {
        // Upper-cases only the first character and leaves empty strings unchanged.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
