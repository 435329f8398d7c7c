package com.alsator.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.data.MetricType;
import org.junit.jupiter.api.Test;

/** What the Announcement Computer says about a reading through each phase of an alarm. */
class VerbalizerTest {

    private static Verbalizer.Reading reading(boolean available) {
        return new Verbalizer.Reading("tank", new DeviceId("fluid_tank", 3), "level", 40.0, MetricType.FILL_LEVEL,
                Verbalizer.Trend.FALLING, available);
    }

    @Test
    void alarmPhasesLeadAndCloseWithTheirWords() {
        Utterance raised = Verbalizer.say(reading(true), PaSubscription.Verbosity.FULL, AlarmSeverity.CRITICAL,
                Verbalizer.Phase.RAISED);
        assertEquals("alert", raised.clips().getFirst());
        assertTrue(raised.clips().containsAll(java.util.List.of("unit", "three", "level", "forty", "percent", "falling")), raised.clips().toString());
        assertEquals(AlarmSeverity.CRITICAL, raised.severity());

        Utterance cleared = Verbalizer.say(reading(true), PaSubscription.Verbosity.TERSE, AlarmSeverity.CRITICAL,
                Verbalizer.Phase.CLEARED);
        assertEquals("all_clear", cleared.clips().getFirst());
        assertEquals("nominal", cleared.clips().getLast());
        assertTrue(cleared.clips().contains("level"), "a clearing names its measure even when terse");
        assertEquals(AlarmSeverity.NORMAL, cleared.severity());
        assertNotEquals(raised.dedupeKey(), cleared.dedupeKey());

        Utterance terse = Verbalizer.say(reading(true), PaSubscription.Verbosity.TERSE, AlarmSeverity.WARNING,
                Verbalizer.Phase.RAISED);
        assertEquals("warning", terse.clips().getFirst());
        assertFalse(terse.clips().contains("level"));

        assertEquals("offline", Verbalizer.say(reading(false), PaSubscription.Verbosity.FULL, AlarmSeverity.NOTICE,
                Verbalizer.Phase.RAISED).clips().getLast());
        assertEquals("restored", Verbalizer.say(reading(false), PaSubscription.Verbosity.FULL, AlarmSeverity.NOTICE,
                Verbalizer.Phase.RESTORED).clips().getLast());
        assertEquals("", Verbalizer.urgency(AlarmSeverity.NORMAL));
    }

    @Test
    void itemRatesPerSecondAndPerHourAreSpokenConvertedToTheirPerMinuteUnit() {
        Utterance perSecond = Verbalizer.say(new Verbalizer.Reading("belt", new DeviceId("belt", 1), "throughput", 2.0,
                MetricType.ITEMS_PER_SEC, Verbalizer.Trend.STEADY, true), PaSubscription.Verbosity.FULL,
                AlarmSeverity.NOTICE, Verbalizer.Phase.RAISED);
        assertTrue(java.util.Collections.indexOfSubList(perSecond.clips(),
                java.util.List.of("one", "hundred", "twenty", "per_minute")) >= 0, perSecond.clips().toString());

        Utterance perHour = Verbalizer.say(new Verbalizer.Reading("belt", new DeviceId("belt", 1), "throughput", 600.0,
                MetricType.ITEMS_PER_HR, Verbalizer.Trend.STEADY, true), PaSubscription.Verbosity.FULL,
                AlarmSeverity.NOTICE, Verbalizer.Phase.RAISED);
        assertTrue(java.util.Collections.indexOfSubList(perHour.clips(),
                java.util.List.of("ten", "per_minute")) >= 0, perHour.clips().toString());
    }
}
