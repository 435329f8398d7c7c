package com.alsator.alarm.annunciator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The annunciator panel's scan: watch rules trip with a deadband, latch until acknowledged, and sound the horn. */
class AnnunciatorEngineTest {

    private static WatchRule rule(String id, AlarmSeverity severity) {
        WatchRule rule = new WatchRule(id);
        rule.setBinding(RuleBinding.machine(BlockPos.ZERO, "stress"));
        rule.setArmed(true);
        rule.setThreshold(100f);
        rule.setDeadband(5f);
        rule.setSeverity(severity);
        return rule;
    }

    private static AnnunciatorEngine.Outcome scan(List<WatchRule> rules, AnnunciatorEngine.Outcome before, float value,
            boolean ack, long now) {
        Map<String, RuleStatus> prior = before == null ? Map.of() : AnnunciatorEngine.index(before.statuses());
        return AnnunciatorEngine.evaluate(rules, prior, r -> AnnunciatorEngine.Reading.of(value), ack, false, false, now);
    }

    @Test
    void aLatchingRuleAlarmsHoldsInItsDeadbandAndRingsBackUntilAcknowledged() {
        List<WatchRule> rules = List.of(rule("stress", AlarmSeverity.CRITICAL));
        AnnunciatorEngine.Outcome tripped = scan(rules, null, 120f, false, 1);
        assertEquals(AnnunciatorState.ALARM, tripped.state());
        assertEquals(AlarmSeverity.CRITICAL, tripped.severity());
        assertTrue(tripped.hornSounding());
        assertEquals(0, tripped.culpritIndex());

        AnnunciatorEngine.Outcome holding = scan(rules, tripped, 97f, false, 2);
        assertEquals(AnnunciatorState.ALARM, holding.state(), "97 is within the deadband below 100");
        AnnunciatorEngine.Outcome cleared = scan(rules, holding, 90f, false, 3);
        assertEquals(AnnunciatorState.RINGBACK, cleared.state());
        assertFalse(cleared.hornSounding());
        assertEquals(AnnunciatorState.NORMAL, scan(rules, cleared, 90f, true, 4).state());
    }

    @Test
    void unreadableAndDisarmedRulesAreCountedApart() {
        WatchRule off = rule("off", AlarmSeverity.WARNING);
        off.setArmed(false);
        WatchRule blind = rule("blind", AlarmSeverity.WARNING);
        AnnunciatorEngine.Outcome outcome = AnnunciatorEngine.evaluate(List.of(off, blind), Map.of(),
                r -> AnnunciatorEngine.Reading.MISSING, false, false, false, 5);
        assertEquals(1, outcome.faultCount());
        assertEquals(-1, outcome.culpritIndex());
        assertEquals(AnnunciatorEngine.Outcome.IDLE, AnnunciatorEngine.evaluate(List.of(), Map.of(), r -> null, false, false, false, 0));
        assertEquals(RuleComparator.ABOVE, RuleComparator.byName("nonsense"));
        assertTrue(RuleComparator.EQUALS.trips(48f, 50f, 2f) && !RuleComparator.EQUALS.trips(47f, 50f, 2f));
    }
}
