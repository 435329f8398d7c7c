/*
 * Holds one calendar entry: a date, a minute within that day, a title, and optional invitation
 * details. The constructor normalises every input, so stored values always fall in range. The
 * class moves events to and from NBT three ways: singly, as a list sorted by SORT_ORDER, or
 * wrapped under "Events" for a packet. Entries that cannot be read back are dropped rather than
 * failing the whole load.
 */
package com.alsator.alarm;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class TableAlarmCalendarEvent {
    public static final int MAX_TITLE_LENGTH = 48;
    public static final int MINUTES_PER_DAY = 24 * 60;
    /**
     * Earliest date first, then earliest minute, then title ignoring case. List loading and the
     * saved data both sort with this order.
     */
    public static final Comparator<TableAlarmCalendarEvent> SORT_ORDER = Comparator
            .comparing(TableAlarmCalendarEvent::getDate)
            .thenComparingInt(TableAlarmCalendarEvent::getMinuteOfDay)
            .thenComparing(TableAlarmCalendarEvent::getTitle, String.CASE_INSENSITIVE_ORDER);

    private final UUID id;
    private final LocalDate date;
    private final int minuteOfDay;
    private final String title;
    private final String invitedBy;
    private final boolean invitation;

    public TableAlarmCalendarEvent(UUID id, LocalDate date, int minuteOfDay, String title) {
        this(id, date, minuteOfDay, title, "", false);
    }

    public TableAlarmCalendarEvent(UUID id, LocalDate date, int minuteOfDay, String title,
            String invitedBy, boolean invitation) {
        // A missing id gets a random one and a missing date becomes today, so no field is ever
        // null.
        this.id = id == null ? UUID.randomUUID() : id;
        this.date = date == null ? LocalDate.now() : date;
        // Wraps into 0 to 1439. For example, -30 becomes 1410 and 1500 becomes 60; the date is not
        // shifted.
        this.minuteOfDay = Math.floorMod(minuteOfDay, MINUTES_PER_DAY);
        this.title = sanitizeTitle(title);
        this.invitedBy = sanitizeInvitedBy(invitedBy);
        this.invitation = invitation;
    }

    public UUID getId() {
        return id;
    }

    public LocalDate getDate() {
        return date;
    }

    public int getMinuteOfDay() {
        return minuteOfDay;
    }

    public String getTitle() {
        return title;
    }

    /** Name of the inviter, empty unless one was given. */
    public String getInvitedBy() {
        return invitedBy;
    }

    /** True when this event is an invitation. */
    public boolean isInvitation() {
        return invitation;
    }

    /** Copy of this event as an invitation from {@code inviter}, with a new id. */
    public TableAlarmCalendarEvent asInvitationFrom(String inviter) {
        // The fresh id keeps the copy from replacing the original when both sit in a list that is
        // de-duplicated by id.
        return new TableAlarmCalendarEvent(UUID.randomUUID(), date, minuteOfDay, title, inviter, true);
    }

    /**
     * The date is split into year, month and day ints, and load rebuilds it from them.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putInt("Year", date.getYear());
        tag.putInt("Month", date.getMonthValue());
        tag.putInt("Day", date.getDayOfMonth());
        tag.putInt("MinuteOfDay", minuteOfDay);
        tag.putString("Title", title);
        tag.putString("InvitedBy", invitedBy);
        tag.putBoolean("Invitation", invitation);
        return tag;
    }

    @Nullable
    public static TableAlarmCalendarEvent load(CompoundTag tag) {
        // A tag without an id is treated as unreadable rather than being given a random id.
        if (tag == null || !tag.hasUUID("Id")) {
            return null;
        }
        try {
            // Impossible dates such as month 13 or 30 February throw here, and the entry becomes
            // null. A tag with no date fields reads zeros, which also fails.
            LocalDate date = LocalDate.of(tag.getInt("Year"), tag.getInt("Month"), tag.getInt("Day"));
            return new TableAlarmCalendarEvent(tag.getUUID("Id"), date,
                    tag.getInt("MinuteOfDay"), tag.getString("Title"),
                    tag.getString("InvitedBy"), tag.getBoolean("Invitation"));
        } catch (DateTimeException ex) {
            return null;
        }
    }

    public static ListTag saveListTag(List<TableAlarmCalendarEvent> events) {
        ListTag tag = new ListTag();
        if (events == null) {
            return tag;
        }
        for (TableAlarmCalendarEvent event : events) {
            if (event != null) {
                tag.add(event.save());
            }
        }
        return tag;
    }

    public static List<TableAlarmCalendarEvent> loadListTag(ListTag tag) {
        List<TableAlarmCalendarEvent> events = new ArrayList<>();
        if (tag == null) {
            return events;
        }
        for (int i = 0; i < tag.size(); i++) {
            // Skips any element that is not a compound tag (NBT type 10).
            if (tag.get(i).getId() != 10) {
                continue;
            }
            TableAlarmCalendarEvent event = load(tag.getCompound(i));
            if (event != null) {
                events.add(event);
            }
        }
        // Loaded lists are always sorted, whatever order they were saved in.
        events.sort(SORT_ORDER);
        return events;
    }

    public static CompoundTag savePacketTag(List<TableAlarmCalendarEvent> events) {
        CompoundTag tag = new CompoundTag();
        tag.put("Events", saveListTag(events));
        return tag;
    }

    public static List<TableAlarmCalendarEvent> loadPacketTag(CompoundTag tag) {
        if (tag == null) {
            return new ArrayList<>();
        }
        // getList returns an empty list when "Events" is absent or of another type, so that case
        // loads as no events.
        return loadListTag(tag.getList("Events", 10));
    }

    public static String sanitizeTitle(String title) {
        // Blank or null titles become "Event", and titles are cut to 48 characters, so a
        // 60-character title keeps its first 48.
        String clean = title == null ? "" : title.trim();
        if (clean.isEmpty()) {
            clean = "Event";
        }
        return clean.length() > MAX_TITLE_LENGTH ? clean.substring(0, MAX_TITLE_LENGTH) : clean;
    }

    private static String sanitizeInvitedBy(String invitedBy) {
        String clean = invitedBy == null ? "" : invitedBy.trim();
        // Unlike titles, an empty inviter stays empty. Only the length is capped, at 32
        // characters.
        return clean.length() > 32
                ? clean.substring(0, 32)
                : clean;
    }

}
