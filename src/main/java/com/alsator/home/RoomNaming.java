/*
 * Classifies a room from counts of its furnishings and its footprint into a named kind with an
 * item icon id, and picks a display name not already in use. kind tests its rules in a fixed
 * priority order, so a room with both a bed and shelves is a Bedroom. unique tries the name
 * itself, then its listed alternates in order, then numbered suffixes.
 */
package com.alsator.home;

import java.util.Collection;
import java.util.Map;

public final class RoomNaming {

    private RoomNaming() {}

    public record Kind(String name, String icon) {}

    /**
     * Chest count at which a room with no higher-priority feature becomes Storage.
     */
    public static final int STORAGE_CHESTS = 4;

    /**
     * Six or more shelves give Library and fewer give Study, unless the workbench rule has already
     * made the room a Workshop.
     */
    public static final int LIBRARY_SHELVES = 6;

    public static Kind kind(boolean kitchenAppliance,
                            boolean laundry,
                            int beds,
                            int shelves,
                            int workbenches,
                            int bathSettings,
                            int chests,
                            int seats,
                            int paintings,
                            boolean brewing,
                            int rawItems,
                            int width,
                            int depth) {
        // The first matching rule wins, so laundry outranks a kitchen appliance and a kitchen
        // appliance outranks beds.
        if (laundry) return new Kind("Laundry", "minecraft:water_bucket");
        if (kitchenAppliance) return new Kind("Kitchen", "minecraft:cake");
        if (beds > 0) return new Kind("Bedroom", "minecraft:red_bed");
        if (brewing) return new Kind("Brewery", "minecraft:brewing_stand");
        // Bath fittings alone are not enough: any shelf or workbench sends the room on to the
        // later rules.
        if (bathSettings > 0 && shelves == 0 && workbenches == 0)
            return new Kind("Bathroom", "minecraft:cauldron");
        // Ties go to Workshop, so 2 workbenches and 2 shelves give Workshop, while 2 workbenches
        // and 3 shelves fall through to the later rules.
        if (workbenches > 0 && workbenches >= shelves)
            return new Kind("Workshop", "minecraft:crafting_table");
        if (shelves >= LIBRARY_SHELVES) return new Kind("Library", "minecraft:bookshelf");
        if (seats > 0 && paintings > 0) return new Kind("Living room", "minecraft:painting");
        if (shelves > 0) return new Kind("Study", "minecraft:bookshelf");
        if (chests >= STORAGE_CHESTS) return new Kind("Storage", "minecraft:chest");
        if (rawItems > 0) return new Kind("Entrance", "minecraft:oak_door");
        // A long narrow room counts as a hall: 2 by 6 passes because 6 >= 3 * 2, and 2 by 5 does
        // not.
        if (Math.min(width, depth) <= 2 && Math.max(width, depth) >= 3 * Math.min(width, depth))
            return new Kind("Hall", "minecraft:oak_door");
        // Null means no rule matched, and callers must handle it.
        return null;
    }

    /**
     * Map.of makes this map immutable. Kinds without an entry, such as Bedroom, Library, Brewery
     * and Laundry, go straight to numbered names.
     */
    private static final Map<String, String[]> ALTERNATES = Map.of(
            "Study", new String[] {"Reading room", "Den"},
            "Hall", new String[] {"Landing", "Corridor", "Passage"},
            "Living room", new String[] {"Lounge", "Sitting room"},
            "Storage", new String[] {"Store room", "Pantry"},
            "Bathroom", new String[] {"Washroom"},
            "Workshop", new String[] {"Workroom"},
            "Entrance", new String[] {"Porch", "Lobby"},
            "Kitchen", new String[] {"Scullery"});

    public static String unique(String proposed, Collection<String> taken) {
        if (!taken.contains(proposed)) return proposed;
        // An alternate is only checked against taken by its exact text and has no alternates of
        // its own.
        for (String alt : ALTERNATES.getOrDefault(proposed, new String[0]))
            if (!taken.contains(alt)) return alt;
        // Numbering starts at 2 so the first room keeps the bare name; with "Bedroom" and "Bedroom
        // 2" taken, the result is "Bedroom 3". The loop has no bound and ends once a number is
        // missing from taken.
        for (int n = 2; ; n++) {
            String candidate = proposed + " " + n;
            if (!taken.contains(candidate)) return candidate;
        }
    }
}
