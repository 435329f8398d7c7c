/*
 * Keeps each player's calendar events in the server's saved-data storage, keyed by player UUID.
 * Every write, whether load, replace or add, goes through sanitizeEvents. That step removes
 * duplicate ids, sorts by SORT_ORDER and caps each list. Reads hand out copies, so changes only
 * persist through replaceEvents or addEvent.
 */
package com.alsator.alarm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class TableAlarmCalendarSavedData extends SavedData {
    private static final String DATA_NAME = "create_stats_table_alarm_calendar";
    /**
     * Applies after sorting, so a player who goes over the limit loses their latest events.
     */
    private static final int MAX_EVENTS_PER_PLAYER = 64;

    /**
     * Insertion-ordered, so players are saved in the order they were first added.
     */
    private final Map<UUID, List<TableAlarmCalendarEvent>> playerEvents = new LinkedHashMap<>();

    public static TableAlarmCalendarSavedData get(ServerLevel level) {
        // Returns the existing instance for this level, loading it from disk under DATA_NAME or
        // creating an empty one on first use.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        TableAlarmCalendarSavedData::new,
                        TableAlarmCalendarSavedData::load),
                DATA_NAME);
    }

    private static TableAlarmCalendarSavedData load(CompoundTag tag,
            HolderLookup.Provider registries) {
        TableAlarmCalendarSavedData data = new TableAlarmCalendarSavedData();
        ListTag players = tag.getList("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            // Player entries without an id are dropped on load.
            if (!playerTag.hasUUID("PlayerId")) {
                continue;
            }
            UUID playerId = playerTag.getUUID("PlayerId");
            data.playerEvents.put(playerId,
                    sanitizeEvents(TableAlarmCalendarEvent.loadListTag(playerTag.getList("Events", 10))));
        }
        return data;
    }

    public List<TableAlarmCalendarEvent> getEvents(UUID playerId) {
        // A copy, so edits by the caller do not reach the stored list or mark the data dirty.
        return new ArrayList<>(playerEvents.getOrDefault(playerId, List.of()));
    }

    public void replaceEvents(UUID playerId, List<TableAlarmCalendarEvent> events) {
        List<TableAlarmCalendarEvent> sanitized = sanitizeEvents(events);
        // Players left with no events are removed, so save never writes empty entries.
        if (sanitized.isEmpty()) {
            playerEvents.remove(playerId);
        } else {
            playerEvents.put(playerId, sanitized);
        }
        // Marks the data for writing on the next save. Without it, changes would be lost.
        setDirty();
    }

    public void addEvent(UUID playerId, TableAlarmCalendarEvent event) {
        List<TableAlarmCalendarEvent> events = getEvents(playerId);
        // A null event still rewrites and re-sanitizes the list and marks the data dirty.
        if (event != null) {
            events.add(event);
        }
        replaceEvents(playerId, events);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, List<TableAlarmCalendarEvent>> entry : playerEvents.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("PlayerId", entry.getKey());
            playerTag.put("Events", TableAlarmCalendarEvent.saveListTag(entry.getValue()));
            players.add(playerTag);
        }
        tag.put("Players", players);
        return tag;
    }

    private static List<TableAlarmCalendarEvent> sanitizeEvents(List<TableAlarmCalendarEvent> events) {
        // Keyed by id, so a later event with the same id replaces the earlier one's value. The
        // sort below then decides the final order.
        Map<UUID, TableAlarmCalendarEvent> unique = new LinkedHashMap<>();
        if (events != null) {
            for (TableAlarmCalendarEvent event : events) {
                if (event != null) {
                    unique.put(event.getId(), event);
                }
            }
        }
        List<TableAlarmCalendarEvent> sanitized = new ArrayList<>(unique.values());
        sanitized.sort(TableAlarmCalendarEvent.SORT_ORDER);
        // For 70 events, the 64 earliest are kept. The sublist is copied so the result does not
        // depend on the larger list.
        if (sanitized.size() > MAX_EVENTS_PER_PLAYER) {
            return new ArrayList<>(sanitized.subList(0, MAX_EVENTS_PER_PLAYER));
        }
        return sanitized;
    }

}
