/*
 * Runs one scan of an annunciator. Each rule's watched value is sampled through a Sampler and
 * pushed through the AnnunciatorState machine together with this scan's acknowledge, reset and
 * mute inputs. The results fold into a single Outcome for the panel. Nothing is held between
 * calls: the caller passes last scan's statuses back in, keyed by rule id as index builds them,
 * and stores the returned list for the next scan. The Outcome reports the worst effective
 * severity, the most urgent state, which rule the front shows, whether the horn sounds and how
 * many rules failed to read.
 */
package com.alsator.alarm.annunciator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates an annunciator's watch rules, kept free of Minecraft. Callers sample the watched
 * devices into {@link Reading}s and call {@link #evaluate}.
 *
 * <p>The engine is stateless — what it must remember comes back in the {@link RuleStatus list} so
 * the caller can persist it.
 */
public final class AnnunciatorEngine {

    private AnnunciatorEngine() {
    }

    /**
     * One sampled reading. {@code available} is false when the watched device could not be read
     * this scan.
     */
    public record Reading(float value, boolean available) {

        /**
         * Holds a zero value flagged unavailable, so the engine counts a fault instead of
         * comparing the zero.
         */
        public static final Reading MISSING = new Reading(0f, false);

        public static Reading of(float value) {
            return new Reading(value, true);
        }
    }

    /** Reads the current value of one rule's watched device. */
    @FunctionalInterface
    public interface Sampler {
        Reading sample(WatchRule rule);
    }

    /**
     * The engine's answer for this scan.
     *
     * @param statuses      one entry per rule, in rule order, free to persist as-is.
     * @param severity      the worst standing effective severity ({@code NORMAL} if nothing stands).
     * @param state         the most urgent annunciator state ({@code NORMAL} if nothing stands).
     * @param culpritIndex  the rule the panel front reports, or -1 if nothing outstanding.
     * @param hornSounding  whether the horn should be asked to sound (mute applied).
     * @param faultCount    rules that could not be read this scan.
     */
    public record Outcome(
        List<RuleStatus> statuses,
        AlarmSeverity severity,
        AnnunciatorState state,
        int culpritIndex,
        boolean hornSounding,
        int faultCount
    ) {

        /**
         * Returned for a null or empty rule list: no statuses, no culprit and the horn off.
         */
        public static final Outcome IDLE = new Outcome(List.of(), AlarmSeverity.NORMAL,
            AnnunciatorState.NORMAL, -1, false, 0);

        public @Nullable RuleStatus culprit() {
            // Guards the -1 sentinel and any index past the list, returning null instead of
            // throwing.
            return culpritIndex >= 0 && culpritIndex < statuses.size()
                ? statuses.get(culpritIndex) : null;
        }

        /** Outstanding rules = every one the panel is currently talking about, trip or not. */
        public int outstandingCount() {
            int n = 0;
            for (RuleStatus s : statuses) {
                if (s.isOutstanding()) n++;
            }
            return n;
        }
    }

    /**
     * Advances every rule one scan and rolls the results up into a panel {@link Outcome}.
     *
     * @param rules   the configured rules (disabled ones are reset to normal but keep their row).
     * @param prior   last scan's statuses, in any order; a rule without one starts fresh.
     * @param sampler reads each enabled rule's watched device.
     * @param ack     an operator acknowledge was requested this scan.
     * @param reset   an operator reset was requested this scan.
     * @param mute    the horn is muted this scan.
     * @param now     the current world tick.
     */
    public static Outcome evaluate(
        List<WatchRule> rules,
        Map<String, RuleStatus> prior,
        Sampler sampler,
        boolean ack,
        boolean reset,
        boolean mute,
        long now
    ) {
        // An empty rule list yields no statuses at all, so prior statuses are not carried into the
        // result.
        if (rules == null || rules.isEmpty()) return Outcome.IDLE;

        List<RuleStatus> out = new ArrayList<>(rules.size());
        AlarmSeverity worst = AlarmSeverity.NORMAL;
        AnnunciatorState loudest = AnnunciatorState.NORMAL;
        int culprit = -1;
        AlarmSeverity culpritSeverity = AlarmSeverity.NORMAL;
        // Starting at NORMAL and the minimum tick means the first outstanding rule always becomes
        // culprit, even one whose effective severity is NORMAL.
        long culpritSince = Long.MIN_VALUE;
        int faults = 0;

        for (int i = 0; i < rules.size(); i++) {
            WatchRule rule = rules.get(i);
            // A null prior map, or a map with no entry for this id, starts the rule from
            // RuleStatus.initial.
            RuleStatus before = previousOf(prior, rule.getId());

            if (!rule.isLive()) {
                // A disabled rule is returned to normal and does not count toward the panel front.
                out.add(before.withState(AnnunciatorState.NORMAL, AlarmSeverity.NORMAL,
                    before.value(), false, now));
                continue;
            }

            Reading sample = sampler.sample(rule);
            if (!sample.available()) {
                // An unreadable rule is counted as a fault and keeps its previous state, which still
                // counts toward the panel's severity and state.
                faults++;
                out.add(new RuleStatus(rule.getId(), before.state(), before.severity(),
                    before.value(), false, before.sinceTick()));
                // Unreadable rules feed the severity and state roll-ups but skip the culprit check
                // below, so an unreadable rule is never the culprit.
                worst = AlarmSeverity.worst(worst, before.effectiveSeverity());
                loudest = moreUrgent(loudest, before.state());
                continue;
            }

            // Hysteresis: an active rule asks whether its condition still holds (with deadband);
            // an inactive one asks whether it trips.
            boolean condition = before.state().isActive()
                ? rule.getComparator().holds(sample.value(), rule.getThreshold(), rule.getDeadband())
                : rule.getComparator().trips(sample.value(), rule.getThreshold(), rule.getDeadband());
            // RINGBACK is not active, so a ring-back rule re-enters ALARM only through trips, the
            // same test a NORMAL rule uses. The same ack and reset flags apply to every live rule
            // in this scan.
            AnnunciatorState state = AnnunciatorState.advance(before.state(), condition,
                rule.isLatching(), ack, reset);

            // An active rule takes the configured severity; otherwise the previous severity is kept.
            AlarmSeverity severity = state.isActive() ? rule.getSeverity() : before.severity();
            // Because inactive states keep the old severity, a latching rule that falls from ALARM
            // to RINGBACK still reports the severity it tripped at.
            RuleStatus after = before.withState(state, severity, sample.value(), true, now);
            out.add(after);

            worst = AlarmSeverity.worst(worst, after.effectiveSeverity());
            loudest = moreUrgent(loudest, state);

            // The culprit is the most severe outstanding rule; on a tie the one with the latest
            // sinceTick wins.
            AlarmSeverity eff = after.effectiveSeverity();
            // Example: with two outstanding WARNING rules whose sinceTick are 100 and 200, the 200
            // one ends as culprit. An equal tick goes to the later rule because of >=, and a
            // CRITICAL rule beats both whatever its tick.
            if (after.isOutstanding()
                && (eff.ordinal() > culpritSeverity.ordinal()
                    || (eff == culpritSeverity && after.sinceTick() >= culpritSince))) {
                culpritSeverity = eff;
                culpritSince = after.sinceTick();
                culprit = i;
            }
        }

        // Only ALARM sounds the horn, so it runs when at least one rule is in ALARM and mute is
        // off. An unreadable rule carried over in ALARM counts.
        boolean horn = loudest.hornSounding() && !mute;
        // List.copyOf gives an unmodifiable snapshot, so holders of the Outcome cannot alter the
        // list being persisted.
        return new Outcome(List.copyOf(out), worst, loudest, culprit, horn, faults);
    }

    /** The more urgent of two states, so the panel advertises the worst thing it is showing. */
    static AnnunciatorState moreUrgent(AnnunciatorState a, AnnunciatorState b) {
        // Ties keep the first argument. The ranking puts ACKNOWLEDGED above RINGBACK, so a
        // standing acknowledged condition outranks a cleared one still awaiting acknowledgement.
        return urgency(a) >= urgency(b) ? a : b;
    }

    private static int urgency(AnnunciatorState s) {
        return switch (s) {
            case NORMAL -> 0;
            case RINGBACK -> 1;
            case ACKNOWLEDGED -> 2;
            case ALARM -> 3;
        };
    }

    /** The prior status for a rule, or a fresh clear one if this is its first scan. */
    private static RuleStatus previousOf(Map<String, RuleStatus> prior, String ruleId) {
        if (prior == null) return RuleStatus.initial(ruleId);
        RuleStatus s = prior.get(ruleId);
        return s == null ? RuleStatus.initial(ruleId) : s;
    }

    /** Indexes a list of statuses by rule id for {@link #evaluate}'s {@code prior} argument. */
    public static Map<String, RuleStatus> index(List<RuleStatus> statuses) {
        // Sized at twice the list length to avoid rehashing; with duplicate ids the later status
        // wins.
        Map<String, RuleStatus> map = new HashMap<>(statuses.size() * 2);
        for (RuleStatus s : statuses) {
            map.put(s.ruleId(), s);
        }
        return map;
    }
}
