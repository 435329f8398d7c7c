/*
 * Turns catalog rows that carry an alert line into subscription proposals and writes the new ones
 * into an announcement computer. plan marks each proposal present when the computer already holds
 * its key. newCount counts the remaining proposals for the console, and apply adds them through
 * subscriptionFor. deadbandFor is shared with PaConsoleRequests, so hand-made and adopted lines
 * damp the same way.
 */
package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.RuleComparator;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.data.MetricType;
import com.alsator.display.MetricContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Reads the network and offers to fold it into the announcer.
 *
 * <p>Finds the faults that already exist out there — gauge limits, the alarm
 * device's rules — and wires them in as subscriptions on the computer. Nothing
 * touches the world.</p>
 *
 * <p>{@link #plan} builds proposals from a catalog, and {@link #apply} writes
 * them in. The catalog itself is just data, so a test plans against a hand-built
 * one without a level.</p>
 */
public final class PaImport {
    private PaImport() {}

    /**
     * One proposed subscription.
     *
     * @param binding   the thing to watch
     * @param title     what the console shows (a gauge title, or a device label)
     * @param origin    where the rules came from, for the preview line
     * @param severity  the line's urgency
     * @param threshold the line's value, in the gauge's own numbers
     * @param above    {@code true} when the line reads {@code >}
     * @param type     the metric, for picking a deadband
     * @param follow   whether the line follows the source's own line
     * @param present  already subscribed — the console greys it out
     */
    public record Proposal(PaBinding binding, String title, String origin, AlarmSeverity severity,
                           float threshold, boolean above, MetricType type, boolean follow, boolean present) {}

    /** Plans a proposal for every fault the network carries, in reading order. */
    public static List<Proposal> plan(ServerLevel level, AnnouncementComputerBE computer) {
        List<PaCatalog.Row> rows = PaCatalog.build(level, computer.getBlockPos(),
                computer.settings().scanRadius(), PaReach.circuitPositions(computer));
        return plan(computer, rows);
    }

    /** The level-free core, testable against a hand-built catalog. */
    public static List<Proposal> plan(AnnouncementComputerBE computer, List<PaCatalog.Row> rows) {
        List<Proposal> out = new ArrayList<>();
        // The live subscription map is read only to set each proposal's present flag.
        Map<String, PaSubscription> existing = computer.subscriptions();
        for (PaCatalog.Row row : rows) {
            // A fault needs an alert line (flag 1) and a binding the computer can speak.
            if (!row.bindable() || !row.has(PaCatalog.FLAG_ARMED)) continue;
            // Rows whose key does not parse back into a binding are dropped rather than proposed.
            PaBinding binding = com.alsator.pa.PaConsoleRequests.bindingFromKey(row.key());
            if (binding == null) continue;
            // Flag 32: the row carries its own alarm rules.
            boolean fromAlarm = row.has(PaCatalog.FLAG_INHERITED);
            // Rows with their own alarm rules come in at WARNING and do not follow the source.
            // Display alerts take their severity from flag 2 and follow the display's line. Flag 8
            // sets the direction to above.
            out.add(new Proposal(binding, row.title(),
                    fromAlarm ? "its own rules" : "alert set on the display",
                    fromAlarm ? AlarmSeverity.WARNING : severityFor(row),
                    row.threshold(), row.has(PaCatalog.FLAG_ABOVE), row.type(),
                    !fromAlarm, existing.containsKey(row.key())));
        }
        return out;
    }

    /** How many of a plan's proposals would be new. */
    public static int newCount(List<Proposal> proposals) {
        int n = 0;
        for (Proposal p : proposals) if (!p.present()) n++;
        return n;
    }

    /** Writes every not-yet-present proposal in as a subscription. */
    public static int apply(AnnouncementComputerBE computer, List<Proposal> proposals) {
        int added = 0;
        for (Proposal p : proposals) {
            // present reflects the map when the plan was built; the second check also catches keys
            // added since then or earlier in this loop, so two proposals for one key add a single
            // subscription.
            if (p.present() || computer.subscriptions().containsKey(p.binding().key())) continue;
            computer.addSubscription(subscriptionFor(p));
            added++;
        }
        // Callers may use the count; the console's adopt_all ignores it.
        return added;
    }

    /** The subscription a proposal becomes: an on-event line at normal verbosity. */
    public static PaSubscription subscriptionFor(Proposal p) {
        PaSubscription sub = new PaSubscription(p.binding());
        sub.setSeverity(p.severity());
        sub.setDiscipline(PaSubscription.Discipline.ON_EVENT);
        sub.setVerbosity(PaSubscription.Verbosity.NORMAL);
        // A proposal with above false becomes a BELOW line; no other comparator comes from a
        // proposal.
        sub.setComparator(p.above() ? RuleComparator.ABOVE : RuleComparator.BELOW);
        sub.setThreshold(p.threshold());
        sub.setDeadband(deadbandFor(p.type(), p.threshold()));
        sub.setFollowSource(p.follow());
        return sub;
    }

    /**
     * A deadband that stops a line chattering: 2% of the metric's fixed range,
     * or, without one, 2% of the threshold itself (at least 0.01).
     */
    public static float deadbandFor(MetricType type, float threshold) {
        // A null type is read as GENERIC, so fixedRange always receives a type.
        float[] range = MetricContract.fixedRange(type == null ? MetricType.GENERIC : type);
        // With a fixed range the threshold plays no part: a range of 0 to 100 gives 2 wherever the
        // line sits.
        if (range != null) return Math.abs(range[1] - range[0]) * 0.02f;
        // Without a fixed range, threshold 250 gives 5 and -50 gives 1; 0.1 gives 0.002, raised to
        // the 0.01 floor so the deadband is never zero.
        return Math.max(0.01f, Math.abs(threshold) * 0.02f);
    }

    /** Flag 2 raises the line to a warning; otherwise a notice. */
    private static AlarmSeverity severityFor(PaCatalog.Row row) {
        return row.has(PaCatalog.FLAG_TRIPPED) ? AlarmSeverity.WARNING : AlarmSeverity.NOTICE;
    }
}
