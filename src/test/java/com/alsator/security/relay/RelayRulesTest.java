package com.alsator.security.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.security.SecurityEvent;
import com.alsator.security.Truth;
import org.junit.jupiter.api.Test;

/** The Security Relay's output: follow a condition, pulse on an incident once, or hold until reset. */
class RelayRulesTest {

    private static RelayConfig config(RelayCondition condition, RelayBehavior behavior) {
        return new RelayConfig(condition.id(), behavior, 10, "", null);
    }

    @Test
    void aTamperEventPulsesOnceForItsWindowAndRepeatsAreIgnored() {
        RelayConfig pulse = config(RelayConditions.TAMPER, RelayBehavior.PULSE);
        RelayState state = RelayState.seed(0);
        SecurityEvent tamper = new SecurityEvent(7, SecurityEvent.TAMPER_ACCEPTED, null, 500);
        state = RelayRules.onEvent(pulse, state, tamper, true);
        assertSame(state, RelayRules.onEvent(pulse, state, tamper, true), "the same sequence twice is one incident");
        assertEquals(RelayRules.ON, RelayRules.signal(pulse, state, Truth.UNKNOWN, true, RelayContact.LINKED, 509, RelayState.NEVER).level());
        assertEquals(RelayRules.OFF, RelayRules.signal(pulse, state, Truth.UNKNOWN, true, RelayContact.LINKED, 510, 500).level());
        assertEquals(RelayRules.OFF, RelayRules.signal(pulse, state, Truth.UNKNOWN, true, RelayContact.UNBOUND, 505, 500).level(),
                "no contact, no output");
        SecurityEvent denied = new SecurityEvent(8, SecurityEvent.ACCESS_DENIED, null, 600);
        assertSame(state, RelayRules.onEvent(pulse, state, denied, true), "another kind of event");
    }

    @Test
    void followTracksTheReadingAndHoldLatchesOnTrue() {
        RelayConfig follow = config(RelayConditions.FIRE, RelayBehavior.FOLLOW);
        RelayState state = RelayState.seed(0);
        assertEquals(RelayRules.ON, RelayRules.signal(follow, state, Truth.TRUE, true, RelayContact.LINKED, 1, RelayState.NEVER).level());
        assertEquals(RelayRules.OFF, RelayRules.signal(follow, state, Truth.TRUE, true, RelayContact.LOST, 1, RelayState.NEVER).level(),
                "an unlinked contact reads unknown");
        RelayConfig trouble = config(RelayConditions.TROUBLE, RelayBehavior.FOLLOW);
        assertEquals(RelayRules.ON, RelayRules.signal(trouble, state, Truth.UNKNOWN, true, RelayContact.LINKED, 1, RelayState.NEVER).level(),
                "trouble is on unless clearly false");

        RelayConfig hold = config(RelayConditions.WATER, RelayBehavior.HOLD);
        RelayState held = RelayRules.onReading(hold, state, Truth.TRUE, 40);
        assertTrue(held.pending());
        held = RelayRules.onReading(hold, held, Truth.FALSE, 41);
        assertEquals(RelayRules.ON, RelayRules.signal(hold, held, Truth.FALSE, true, RelayContact.LINKED, 42, RelayState.NEVER).level());
        assertEquals(9, RelayConditions.all().size());
    }
}
