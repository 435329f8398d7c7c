/*
 * Turns route data into short English phrases for players: a stop's departure rules, single
 * conditions, rotation periods, durations, runner states and modes, distances and speeds. The
 * rules method builds on condition, which in turn uses seconds, shortId and rotation, so a wording
 * change in those helpers shows up in every rule string. All methods are static and keep no state,
 * and number formatting uses Locale.ROOT.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StopCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Plain-text wording for routes: stop rules, conditions, state and mode labels. */
public final class RouteWords {

    private RouteWords() {
    }

    /** A stop's departure rules as readable text. */
    public static String rules(Stop stop) {
        // A null stop yields an empty string, not touch and go.
        if (stop == null) {
            return "";
        }
        List<String> clauses = new ArrayList<>();
        // The outer list holds alternatives and each inner list holds conditions that all apply
        // together, so [[wait 10, docked], [link powered]] reads wait 10 s and docked or link
        // powered.
        for (List<StopCondition> rule : stop.rules()) {
            List<String> terms = new ArrayList<>();
            for (StopCondition condition : rule) {
                terms.add(condition(condition));
            }
            clauses.add(String.join(" and ", terms));
        }
        // An empty rule list is worded as touch and go, and the leave-after clause can still
        // follow it.
        String text = clauses.isEmpty() ? "touch and go" : String.join(" or ", clauses);
        // A leaveAfter of zero or less adds nothing, while 90 appends leave after 1 min 30 s.
        if (stop.leaveAfter() > 0) {
            text += ", leave after " + seconds(stop.leaveAfter());
        }
        return text;
    }

    /** One departure condition as readable text. */
    public static String condition(StopCondition condition) {
        // The switch has no default and so must cover every StopCondition case, which means a new
        // condition type needs a case here before this compiles.
        return switch (condition) {
            case StopCondition.Wait wait -> "wait " + seconds(wait.seconds());
            case StopCondition.Idle idle -> "cargo idle " + seconds(idle.seconds());
            // An empty item id drops the of clause; amount 4 with stacks set and item
            // minecraft:iron_ingot reads cargo, then the op symbol, then 4 stacks of iron ingot.
            case StopCondition.Items items -> "cargo " + items.op().symbol + " " + items.amount()
                    + " " + (items.stacks() ? "stacks" : "items")
                    + (items.item().isEmpty() ? "" : " of " + shortId(items.item()));
            case StopCondition.Fluid fluid -> "fluid " + fluid.op().symbol + " " + fluid.buckets()
                    + " buckets" + (fluid.fluid().isEmpty() ? "" : " of " + shortId(fluid.fluid()));
            case StopCondition.Link link -> "link " + (link.powered() ? "powered" : "unpowered");
            // The minute is zero-padded, so hour 9, minute 5 and rotation 0 give at 9:05, every
            // day.
            case StopCondition.TimeOfDay time -> String.format(Locale.ROOT, "at %d:%02d, %s",
                    time.hour(), time.minute(), rotation(time.rotation()));
            case StopCondition.Players players -> players.count() + (players.orMore() ? " or more" : "")
                    + " players seated";
            case StopCondition.Powered powered -> "the stop powered";
            case StopCondition.Docked docked -> "docked";
        };
    }

    /** A time-of-day rotation period as readable text. */
    public static String rotation(int rotation) {
        // Values 0 to 8 map to fixed periods, and any other value, negatives included, falls
        // through to every 15 min.
        return switch (rotation) {
            case 0 -> "every day";
            case 1 -> "every 12 h";
            case 2 -> "every 6 h";
            case 3 -> "every 4 h";
            case 4 -> "every 3 h";
            case 5 -> "every 2 h";
            case 6 -> "every hour";
            case 7 -> "every 45 min";
            case 8 -> "every 30 min";
            default -> "every 15 min";
        };
    }

    /** A number of seconds as a readable duration. */
    public static String seconds(int seconds) {
        // Anything below 60 stays in seconds, negatives included; 125 gives 2 min 5 s and 120
        // gives just 2 min.
        if (seconds < 60) {
            return seconds + " s";
        }
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        return remainder == 0 ? minutes + " min" : minutes + " min " + remainder + " s";
    }

    public static String shortId(String id) {
        // Keeps only the text after the first colon and turns underscores into spaces, so
        // minecraft:oak_log becomes oak log, and an id with no colon is kept whole.
        int colon = id.indexOf(':');
        return (colon >= 0 ? id.substring(colon + 1) : id).replace('_', ' ');
    }

    /**
     * This switch has no default, so every State constant needs a label here for the code to
     * compile.
     */
    public static String state(RouteRunner.State state) {
        return switch (state) {
            case RECORDING -> "Recording";
            case CALIBRATING -> "Calibrating";
            case JOINING -> "Joining";
            case RUNNING -> "Running";
            case APPROACHING -> "Approaching stop";
            case WAITING -> "Waiting";
            case DEPARTING -> "Departing";
            case BLOCKED -> "Blocked";
            case STUCK -> "Stuck";
            case HAZARD -> "Stopped short";
            case LOST -> "Lost";
            case PAUSED -> "Paused";
            case MANUAL -> "Manual";
            case FINISHED -> "Finished";
            case NO_BUDGET -> "Waiting for a chunk budget";
        };
    }

    /** What a mode means in plain language, given its reason. */
    public static String doing(RouteRunner.Mode mode, String reason) {
        // A null reason is treated as empty so that every branch can test isEmpty.
        String why = reason == null ? "" : reason;
        return switch (mode) {
            // Steady modes produce an empty phrase rather than null.
            case CRUISE, HOLD, NONE -> "";
            case EASE -> why.isEmpty() ? "easing off" : "easing off for " + why;
            case BUILD -> why.isEmpty() ? "picking up speed" : "picking up after " + why;
            case FOLLOW -> "keeping its distance";
            case APPROACH -> "slowing for " + (why.isEmpty() ? "the stop" : why);
            case STOPPING -> "stopping" + (why.isEmpty() ? "" : " at " + why);
            case REJOIN -> "steering back onto the line";
            case HAZARD -> why.isEmpty() ? "stopped short of something on the line"
                    : "stopped short of " + why;
            case BLOCKED -> why.isEmpty() ? "waiting for the way to clear" : "waiting for " + why + " to move";
            case UNSTICK -> "trying to get free" + (why.isEmpty() ? "" : ": " + why);
            case REVERSE -> "backing off to try again";
            case LEAVE -> "pulling away";
        };
    }

    public static String distance(double blocks) {
        // Rounds to the nearest whole block and clamps negatives to zero, so 0.6 and 1.4 both give
        // a block, and -3 gives 0 blocks.
        long value = Math.max(0L, Math.round(blocks));
        return value == 1 ? "a block" : value + " blocks";
    }

    public static String speed(double blocksPerSecond) {
        // Shows one decimal with a dot, so 3.14 gives 3.1 b/s.
        return String.format(Locale.ROOT, "%.1f b/s", blocksPerSecond);
    }
}
