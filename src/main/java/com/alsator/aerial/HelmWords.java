/*
 * Maps helm orders, modes, mode changes, terrain-guard verdicts and ceiling causes to display
 * text. The three notch arrays are parallel: an index from notch selects the position and both
 * word forms, so all three must keep the same length and order. Unknown mode ids and verdicts map
 * to an empty string, and unknown numbers print as --.
 */
package com.alsator.aerial;

import java.util.Locale;

/** Display words for helm orders and modes, as parallel arrays. */
public final class HelmWords {
    public static final double[] NOTCHES = {-1.0D, -0.5D, -0.25D, 0.0D, 0.25D, 0.5D, 1.0D};
    public static final String[] NOTCH_WORDS = {"FULL ASTERN", "HALF ASTERN", "SLOW ASTERN",
            "STOP", "SLOW AHEAD", "HALF AHEAD", "FULL AHEAD"};
    public static final String[] NOTCH_SHORT = {"FULL", "HALF", "SLOW", "STOP",
            "SLOW", "HALF", "FULL"};

    private HelmWords() {}

    public static int notch(double value) {
        if (!Double.isFinite(value)) return -1;
        // Matches within 1e-3 of a notch, so 0.2504 still counts as SLOW AHEAD; -1 means the value
        // is on no notch.
        for (int i = 0; i < NOTCHES.length; i++) if (Math.abs(NOTCHES[i] - value) < 1e-3D) return i;
        return -1;
    }

    /** Notch words when the order sits on a notch, percent otherwise. */
    public static String order(double value) {
        if (!Double.isFinite(value)) return "--";
        int notch = notch(value);
        // Values off the notches print as a rounded percentage with a direction: 0.75 gives AHEAD
        // 75%, and -0.1 gives ASTERN 10%.
        return notch >= 0 ? NOTCH_WORDS[notch]
                : (value > 0 ? "AHEAD " : "ASTERN ") + Math.round(Math.abs(value) * 100.0D) + "%";
    }

    /** Display phrase for a helm mode id. */
    public static String mode(String id) {
        // A null id is treated as empty, so the switch falls through to the default.
        return switch (id == null ? "" : id) {
            case "HELM" -> "AT THE HELM";
            case "ANCHOR" -> "ANCHORED";
            case "KEEP_COURSE" -> "KEEPING COURSE";
            case "GO_TO" -> "GOING TO TARGET";
            case "MOORED" -> "MOORED";
            case "OFF" -> "STANDING BY";
            default -> "";
        };
    }

    /** What the ship does when left in the given mode. */
    public static String leave(String id) {
        return switch (id == null ? "" : id) {
            case "KEEP_COURSE" -> "keeps its course";
            case "GO_TO" -> "flies to the target";
            case "ANCHOR" -> "anchors where it is";
            default -> "";
        };
    }

    public static String modeChange(String from, String to, String pilot, String actor) {
        // The actor names whoever took the helm and the pilot whoever left it; each falls back to
        // a generic phrase when null or blank.
        String operator = actor != null && !actor.isBlank() ? actor : "A pilot";
        String named = pilot != null && !pilot.isBlank() ? pilot : "The pilot";
        // Checked in order: taking the helm wins, then leaving it, then a plain description of the
        // new mode; a change between two other modes uses neither name.
        if ("HELM".equals(to)) return operator + " took the helm";
        if ("HELM".equals(from)) return switch (to == null ? "" : to) {
                    case "ANCHOR" -> named + " left the helm: anchoring";
                    case "KEEP_COURSE" -> named + " left the helm: keeping course";
                    case "GO_TO" -> named + " left the helm: going to the target";
                    case "MOORED" -> named + " left the helm: moored";
                    default -> named + " left the helm";
                };
        return switch (to == null ? "" : to) {
            case "ANCHOR" -> "Anchored";
            case "KEEP_COURSE" -> "Keeping course";
            case "GO_TO" -> "Going to the target";
            case "MOORED" -> "Moored";
            default -> "";
        };
    }

    public static String guard(AerialSnapshot.Guard guard) {
        if (guard == null) return "";
        // Each verdict formats different guard fields: floor, groundY and seen are rounded to
        // whole numbers, and the speed cap to one decimal.
        return switch (guard.verdict()) {
            case "CLIMB" -> String.format(java.util.Locale.ROOT, "Terrain guard: climbing to %s over ground at %s",
                    whole(guard.floor()), whole(guard.groundY()));
            case "SLOW" -> String.format(java.util.Locale.ROOT, "Terrain guard: slowed to %s b/s to clear %s in time",
                    tenth(guard.speedCap()), whole(guard.groundY()));
            case "WALL" -> String.format(java.util.Locale.ROOT, "Terrain guard: stopping short of ground at %s", whole(guard.groundY()));
            case "BLIND" -> String.format(java.util.Locale.ROOT, "Terrain guard: slowed, ground unseen past %s m", whole(guard.seen()));
            default -> "";
        };
    }

    /** Why the helm's ceiling sits where it does; empty when unknown. */
    public static String ceilingReason(AerialSnapshot.Helm helm) {
        if (helm == null || !Double.isFinite(helm.ceiling())) {
            // Negative infinity means no ceiling can be reached; NaN, positive infinity or a null
            // helm give an empty reason.
            return helm != null && helm.ceiling() == Double.NEGATIVE_INFINITY
                    ? "too heavy for its balloons" : "";
        }
        double ceiling = helm.ceiling();
        // A ceiling within half a block of the cap is put down to the cap, and this is checked
        // before the world top.
        if (Double.isFinite(helm.cap()) && Math.abs(helm.cap() - ceiling) < 0.5D) {
            return "your altitude cap";
        }
        // Example: with worldTop at 320, any ceiling from 271.5 up reads as the top of the world.
        if (Double.isFinite(helm.worldTop()) && ceiling >= helm.worldTop() - 48.5D) {
            return "the top of the world";
        }
        return "the balloons' lift";
    }

    private static String whole(double value) {
        return Double.isFinite(value) ? Long.toString(Math.round(value)) : "--";
    }

    private static String tenth(double value) {
        return Double.isFinite(value) ? String.format(java.util.Locale.ROOT, "%.1f", value) : "--";
    }
}
