package com.alsator.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The Table Alarm Clock's calendar: per-player events kept sorted in the level's saved data, invitations as copies. */
class TableAlarmCalendarTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void eventsAreKeptPerPlayerSortedAndReplacedById() {
        TableAlarmCalendarSavedData calendar = TableAlarmCalendarSavedData.get(report.level);
        assertSame(calendar, TableAlarmCalendarSavedData.get(report.level));
        UUID player = UUID.randomUUID();
        LocalDate day = LocalDate.of(2026, 12, 24);
        TableAlarmCalendarEvent late = new TableAlarmCalendarEvent(null, day, 1500, "  ");
        TableAlarmCalendarEvent early = new TableAlarmCalendarEvent(null, day, -30, "x".repeat(60));
        calendar.addEvent(player, early);
        calendar.addEvent(player, late);
        List<TableAlarmCalendarEvent> events = calendar.getEvents(player);
        assertEquals(List.of(late.getId(), early.getId()), events.stream().map(TableAlarmCalendarEvent::getId).toList(),
                "01:00 before 23:30");
        assertEquals("Event", events.getFirst().getTitle());
        assertEquals(TableAlarmCalendarEvent.MAX_TITLE_LENGTH, events.getLast().getTitle().length());
        assertTrue(calendar.isDirty());

        calendar.addEvent(player, new TableAlarmCalendarEvent(late.getId(), day, 60, "Moved"));
        assertEquals(2, calendar.getEvents(player).size(), "the same id replaces");
        TableAlarmCalendarEvent invite = early.asInvitationFrom("Ada");
        assertNotEquals(early.getId(), invite.getId());
        assertTrue(invite.isInvitation());

        List<TableAlarmCalendarEvent> sent = TableAlarmCalendarEvent.loadPacketTag(
                TableAlarmCalendarEvent.savePacketTag(calendar.getEvents(player)));
        assertEquals(calendar.getEvents(player).stream().map(TableAlarmCalendarEvent::getTitle).toList(),
                sent.stream().map(TableAlarmCalendarEvent::getTitle).toList());
        calendar.replaceEvents(player, List.of());
        assertEquals(List.of(), calendar.getEvents(player));
    }
}
