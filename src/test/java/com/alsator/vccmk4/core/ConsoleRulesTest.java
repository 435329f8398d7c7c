package com.alsator.vccmk4.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The Mk IV console's fault budget and the join-escape file it reads on joining a server. */
class ConsoleRulesTest {

    @Test
    void faultGuardFlagsAStuckTickOrThreeSlowOnesInARow() {
        FaultRule rule = new FaultRule();
        assertFalse(rule.overBudget(1_200_000_000L));
        assertFalse(rule.overBudget(1_500_000_000L));
        assertTrue(rule.overBudget(1_100_000_000L));
        assertFalse(rule.overBudget(10_000_000L), "a quick tick clears the streak");
        assertEquals(0, rule.slowRun());
        assertTrue(rule.overBudget(FaultRule.STUCK_NANOS));
        assertEquals("1.5 s", FaultRule.seconds(1_500_000_000L));

        IllegalStateException error = new IllegalStateException("bad\n  wheel");
        error.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("java.util.Objects", "requireNonNull", "Objects.java", 1),
                new StackTraceElement("com.alsator.vccmk4.Vcc4BE", "tick", "Vcc4BE.java", 42)});
        assertEquals("IllegalStateException: bad wheel at Vcc4BE.tick:42", FaultRule.summary(error));
        assertEquals("unknown error", FaultRule.summary(null));
    }

    @Test
    void joinEscapeKeepsAtMostFourCommandsWithoutCommentsOrSlashes() {
        assertEquals(List.of("spawn"), JoinEscapeFile.commands(Arrays.asList(JoinEscapeFile.DEFAULT.split("\n"))));
        assertEquals(List.of("home", "a", "b", "c"), JoinEscapeFile.commands(Arrays.asList(
                "\uFEFF# note", "", "//home", null, "x".repeat(300), "a", "b", "c", "d")));
        assertEquals(List.of(), JoinEscapeFile.commands(null));
    }
}
