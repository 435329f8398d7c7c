/*
 * Holds the whole smart-home state, and only its own methods change it: every method that alters
 * something calls bump, so callers can compare revision() to spot changes. Rooms are cell
 * footprints on a floor height. A room that is removed, missed LOST_AFTER times or swallowed by a
 * neighbour's new footprint goes through forget into a bounded memory, and addRoom consults that
 * memory to restore names. Nine scene slots hold light-state maps, and the three rules and
 * lastScene point at those slots, so deleting or loading scenes re-checks them. save and load use
 * the same NBT keys, and load rebuilds everything from scratch.
 */
package com.alsator.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * The smart-home model: rooms, saved scenes, the scene rules, the day
 * meter and presence.  Pure state, persisted through {@link #save} and
 * {@link #load}.
 */
public final class HouseModel {

    /**
     * Caps the live rooms, and through forget and load also the remembered list.
     */
    public static final int MAX_ROOMS = 16;
    public static final int SCENE_SLOTS = 9;
    /**
     * Length clip cuts names to after stripping whitespace.
     */
    public static final int MAX_NAME = 24;
    /** Most light states one scene keeps. */
    public static final int MAX_SCENE_ENTRIES = 256;

    /** Item ids a room's icon cycles through. */
    public static final List<String> ROOM_ICONS = List.of(
            "minecraft:cake", "minecraft:water_bucket", "minecraft:red_bed",
            "minecraft:painting", "minecraft:lantern", "minecraft:oak_door",
            "minecraft:bookshelf", "minecraft:flower_pot",
            "minecraft:crafting_table", "minecraft:jukebox",
            "minecraft:chest", "minecraft:poppy", "minecraft:anvil",
            "minecraft:cauldron", "minecraft:bell", "minecraft:writable_book",
            "minecraft:brewing_stand");
    /** Item ids a scene's icon cycles through. */
    public static final List<String> SCENE_ICONS = List.of(
            "minecraft:clock", "minecraft:lantern", "minecraft:soul_lantern",
            "minecraft:iron_door", "minecraft:redstone_torch",
            "minecraft:red_bed", "minecraft:cake", "minecraft:jukebox",
            "minecraft:bell", "minecraft:sunflower", "minecraft:glow_berries",
            "minecraft:ender_eye");
    /** Misses in a row before a room is forgotten. */
    public static final int LOST_AFTER = 3;
    /** How many forgotten rooms are remembered. */
    public static final int MEMORY = 16;

    /**
     * Fields are private, and only HouseModel's methods change name, icon, tint, followPeople,
     * cells and misses; id is fixed at creation.
     */
    public static final class Room {
        private final int id;
        private String name;
        private String icon;
        /** 0..15 palette slot. */
        private int tint;
        private final int floorY;
        private Set<Long> cells;
        private boolean followPeople;
        /** Transient; not persisted. */
        private final FollowPeople follow = new FollowPeople();
        /** Consecutive misses; {@link HouseModel#LOST_AFTER} of them
         *  forget the room. */
        private int misses;

        private Room(int id, String name, String icon, int tint, int floorY,
                     Set<Long> cells, boolean followPeople) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.tint = tint;
            this.floorY = floorY;
            // Stores an unmodifiable copy, so later changes to the caller's set do not move the
            // room and cells() cannot be edited.
            this.cells = Collections.unmodifiableSet(new HashSet<>(cells));
            this.followPeople = followPeople;
        }

        public int id() { return id; }
        public String name() { return name; }
        public String icon() { return icon; }
        public int tint() { return tint; }
        public int floorY() { return floorY; }
        public Set<Long> cells() { return cells; }
        public boolean followPeople() { return followPeople; }
        public FollowPeople follow() { return follow; }

        /** A column is in the room when it is one of its cells and y is
         *  within 1 of the floor. */
        public boolean contains(int x, int z, int y) {
            // Example: floorY 64 accepts y 63, 64 and 65, while y 66 fails even on a room cell.
            return Math.abs(y - floorY) <= 1 && cells.contains(RoomFill.pack(x, z));
        }

        /** Like {@link #contains}, but a cell next to the room counts
         *  too, so doors and walls belong to it. */
        public boolean holds(int x, int z, int y) {
            // Checks the cell and its four edge neighbours only, so a column touching the room
            // only diagonally is not held.
            if (Math.abs(y - floorY) > 1) return false;
            return cells.contains(RoomFill.pack(x, z))
                    || cells.contains(RoomFill.pack(x + 1, z))
                    || cells.contains(RoomFill.pack(x - 1, z))
                    || cells.contains(RoomFill.pack(x, z + 1))
                    || cells.contains(RoomFill.pack(x, z - 1));
        }
    }

    /**
     * Immutable; the model stores states as an unmodifiable map and swaps in a new record on
     * rename or icon change.
     */
    public record Scene(String name, String icon, Map<Long, SceneDiff.State> states) { }

    /** A forgotten room's name and place, kept so a room rebuilt on the
     *  same spot gets them back.  Keyed by footprint, not id. */
    private record Remembered(int floorY, long cell,
                              String name, String icon, int tint, boolean follow) { }

    private final List<Room> rooms = new ArrayList<>();
    private final List<Remembered> remembered = new ArrayList<>();
    private final Scene[] scenes = new Scene[SCENE_SLOTS];
    /**
     * Only ever increases, and load raises it past every loaded id, so a restored room gets a new
     * id rather than its old one.
     */
    private int nextRoomId = 1;
    /** -1 = no rule; LIGHTS (9) is valid without a saved scene; 0..8 a
     *  slot. */
    private int bedtimeScene = -1, awayScene = -1, homeScene = -1;
    /**
     * Absent from saved data means on; see load.
     */
    private boolean toasts = true;
    /** Slot of the scene recalled last, -1 for none. */
    private int lastScene = -1;
    /**
     * load ends with a bump, so a freshly loaded model never shows this starting value.
     */
    private int revision = 1;

    private final DayMeter meter = new DayMeter();
    private final Presence presence = new Presence();
    /** Rule value that needs no saved scene. */
    public static final int LIGHTS = SCENE_SLOTS;

    // ------------------------------------------------------------------
    // Read
    // ------------------------------------------------------------------

    /** Incremented on every change. */
    public int revision() { return revision; }

    /**
     * Read-only view of the live list, so it reflects later additions and removals.
     */
    public List<Room> rooms() { return Collections.unmodifiableList(rooms); }

    @Nullable
    public Room room(int id) {
        for (Room r : rooms) if (r.id == id) return r;
        return null;
    }

    /** Strict match first, then the lenient adjacency rule. */
    @Nullable
    public Room roomOf(int x, int z, int y) {
        // A full strict pass over every room runs before any lenient check, so a column inside
        // room B but beside room A goes to B, whatever the list order.
        for (Room r : rooms) if (r.contains(x, z, y)) return r;
        for (Room r : rooms) if (r.holds(x, z, y)) return r;
        return null;
    }

    @Nullable
    public Scene scene(int slot) {
        // Out-of-range slots, including -1 and LIGHTS, give null instead of throwing.
        return slot >= 0 && slot < SCENE_SLOTS ? scenes[slot] : null;
    }

    /** -1 none, LIGHTS (9), or 0..8 a slot. */
    public int bedtimeScene() { return bedtimeScene; }
    public int awayScene() { return awayScene; }
    public int homeScene() { return homeScene; }
    public boolean toasts() { return toasts; }
    /** Which scene was recalled last, -1 for none. */
    public int lastScene() { return lastScene; }

    public DayMeter meter() { return meter; }
    public Presence presence() { return presence; }

    // ------------------------------------------------------------------
    // Rooms
    // ------------------------------------------------------------------

    public enum Rule { BEDTIME, AWAY, HOME }

    /** Adds a room.  A footprint holding a remembered room's cell brings
     *  back that room's name, icon, tint and follow flag.  Null if full,
     *  empty, or overlapping. */
    @Nullable
    public Room addRoom(String name, String icon, int floorY, Set<Long> cells) {
        // Empty footprints are refused before the overlap scan; overlapping means floors within 1
        // and at least one shared cell.
        if (rooms.size() >= MAX_ROOMS || cells.isEmpty()) return null;
        for (Room r : rooms) {
            if (overlaps(r, floorY, cells)) return null;
        }
        // a rebuilt room comes back with its name (memory matches on
        // place)
        for (int i = remembered.size() - 1; i >= 0; i--) {
            // Scans newest to oldest, so the most recently forgotten match wins. A match needs
            // floors within 1 and the new footprint to include the stored centre cell, and the
            // entry is removed so it restores only once.
            Remembered m = remembered.get(i);
            if (Math.abs(m.floorY() - floorY) <= 1 && cells.contains(m.cell())) {
                remembered.remove(i);
                // The restored room takes a fresh id, and the passed name and icon are ignored;
                // only floor and cells come from the caller.
                var room = new Room(nextRoomId++, m.name(), m.icon(), m.tint(),
                        floorY, cells, m.follow());
                rooms.add(room);
                bump();
                return room;
            }
        }
        // A new room gets a clipped name, the first free tint and followPeople off; the icon is
        // stored as given, not checked against ROOM_ICONS.
        var room = new Room(nextRoomId++, clip(name), icon, nextTint(), floorY, cells, false);
        rooms.add(room);
        bump();
        return room;
    }

    /** The room a footprint would overlap, by the same test
     *  {@link #addRoom} uses. */
    @Nullable
    public Room overlapping(int floorY, Set<Long> cells) {
        for (Room r : rooms) if (overlaps(r, floorY, cells)) return r;
        return null;
    }

    private static boolean overlaps(Room r, int floorY, Set<Long> cells) {
        // Floors 2 or more apart never overlap, even on the same cells.
        if (Math.abs(r.floorY - floorY) > 1) return false;
        // Probes the smaller set against the larger so the cost follows the smaller footprint; on
        // equal sizes r.cells is walked.
        Set<Long> small = cells.size() < r.cells.size() ? cells : r.cells;
        Set<Long> big = small == cells ? r.cells : cells;
        for (long c : small) if (big.contains(c)) return true;
        return false;
    }

    public void removeRoom(int id) {
        // Removal goes through forget, so the name stays in memory and a room rebuilt on the spot
        // gets it back.
        Room r = room(id);
        if (r == null) return;
        forget(r);
        bump();
    }

    public boolean confirmRoom(int id, Set<Long> cells) {
        Room r = room(id);
        if (r == null || cells.isEmpty()) return false;
        // A sighting resets the miss streak even when the footprint is unchanged and false is
        // returned.
        r.misses = 0;
        // Set equality, so the same cells in any order count as unchanged and cause no bump.
        if (r.cells.equals(cells)) return false;
        r.cells = Collections.unmodifiableSet(new HashSet<>(cells));
        // rooms the new footprint grew into are forgotten, keeping their
        // names in memory
        for (Room other : new ArrayList<>(rooms)) {
            // Iterates a copy because forget removes from rooms; any room within 1 floor sharing a
            // cell with the new footprint is moved into memory.
            if (other != r && overlaps(other, r.floorY, r.cells)) forget(other);
        }
        bump();
        return true;
    }

    /** Counts a miss; the room is forgotten after {@link #LOST_AFTER}
     *  in a row. */
    public boolean missRoom(int id) {
        Room r = room(id);
        if (r == null) return false;
        // Example: calls one and two raise misses to 1 and 2 and return false; the third forgets
        // the room and returns true. confirmRoom resets the count to 0.
        if (++r.misses < LOST_AFTER) return false;
        forget(r);
        bump();
        return true;
    }

    private void forget(Room room) {
        // The memory entry keys the room by floor and one centre cell, so addRoom later matches
        // any footprint containing that cell; the oldest entries are dropped first, keeping at
        // most MAX_ROOMS.
        rooms.remove(room);
        remembered.add(new Remembered(room.floorY, centreCell(room.cells),
                room.name, room.icon, room.tint, room.followPeople));
        while (remembered.size() > MAX_ROOMS) remembered.remove(0);
    }

    /** The cell nearest the footprint's mean, ties going to the lowest
     *  key; always one of the cells (0 for an empty set). */
    public static long centreCell(Set<Long> cells) {
        // Sums go into longs, and Math.max avoids dividing by zero for an empty set.
        long sx = 0, sz = 0;
        for (long k : cells) { sx += RoomFill.unpackX(k); sz += RoomFill.unpackZ(k); }
        double mx = (double) sx / Math.max(1, cells.size());
        double mz = (double) sz / Math.max(1, cells.size());
        // Seeds best with a member, so the result is always a cell unless the set is empty.
        long best = cells.isEmpty() ? 0 : cells.iterator().next();
        double bd = Double.MAX_VALUE;
        for (long k : cells) {
            double dx = RoomFill.unpackX(k) - mx, dz = RoomFill.unpackZ(k) - mz;
            double d = dx * dx + dz * dz;
            // Example: cells at x 0, 1 and 2 on one z have mean 1, so the middle wins; with x 0
            // and 1 the mean 0.5 ties both and the lower packed key is kept.
            if (d < bd || (d == bd && k < best)) { bd = d; best = k; }
        }
        return best;
    }

    public void renameRoom(int id, String name) {
        var r = room(id);
        // Blank or unchanged names are ignored, so they cause no bump.
        if (r == null || clip(name).isEmpty() || clip(name).equals(r.name)) return;
        r.name = clip(name);
        bump();
    }

    public void cycleRoomIcon(int id, int step) {
        var r = room(id);
        if (r == null) return;
        // An icon outside ROOM_ICONS restarts from the first entry; see cycle.
        r.icon = cycle(ROOM_ICONS, r.icon, step);
        bump();
    }

    public void setFollowPeople(int id, boolean follow) {
        var r = room(id);
        if (r == null || r.followPeople == follow) return;
        r.followPeople = follow;
        bump();
    }

    private int nextTint() {
        // prefer a colour no room uses
        for (int t : new int[] {1, 3, 10, 4, 14, 5, 6, 9, 13, 2, 11, 12, 0, 8, 7, 15}) {
            // Walks the fixed preference order and returns the first tint no current room has.
            boolean used = false;
            for (var r : rooms) if (r.tint == t) { used = true; break; }
            if (!used) return t;
        }
        // When every tint is taken, picks by room count modulo the order's length.
        int[] order = {1, 3, 10, 4, 14, 5, 6, 9, 13, 2, 11, 12, 0, 8, 7, 15};
        return order[rooms.size() % order.length];
    }

    // ------------------------------------------------------------------
    // Scenes
    // ------------------------------------------------------------------

    /** Keeps at most {@link #MAX_SCENE_ENTRIES} states. */
    public void saveScene(int slot, String name, String icon, Map<Long, SceneDiff.State> states) {
        // Invalid slots are silently ignored; LIGHTS is a rule value, not a storable slot.
        if (slot < 0 || slot >= SCENE_SLOTS) return;
        Map<Long, SceneDiff.State> bounded = new LinkedHashMap<>();
        for (var e : states.entrySet()) {
            // Copies in the caller's iteration order and stops at MAX_SCENE_ENTRIES, so which
            // entries survive depends on that order.
            if (bounded.size() >= MAX_SCENE_ENTRIES) break;
            bounded.put(e.getKey(), e.getValue());
        }
        // Replaces any scene in the slot; rules pointing at the slot now refer to the new scene.
        scenes[slot] = new Scene(clip(name), icon, Collections.unmodifiableMap(bounded));
        bump();
    }

    /** Deleting a scene clears any rule pointing at it (no dangling). */
    public void deleteScene(int slot) {
        // Empty and out-of-range slots return before any change, so no bump.
        if (scene(slot) == null) return;
        scenes[slot] = null;
        // Clears every rule and the recalled mark that named this slot; rules set to LIGHTS are
        // untouched.
        if (bedtimeScene == slot) bedtimeScene = -1;
        if (awayScene == slot) awayScene = -1;
        if (homeScene == slot) homeScene = -1;
        if (lastScene == slot) lastScene = -1;
        bump();
    }

    public void renameScene(int slot, String name) {
        var s = scene(slot);
        if (s == null || clip(name).isEmpty()) return;
        // A rename swaps in a new Scene keeping icon and states; unlike renameRoom, an identical
        // name still bumps.
        scenes[slot] = new Scene(clip(name), s.icon, s.states);
        bump();
    }

    public void cycleSceneIcon(int slot, int step) {
        var s = scene(slot);
        if (s == null) return;
        scenes[slot] = new Scene(s.name, cycle(SCENE_ICONS, s.icon, step), s.states);
        bump();
    }

    /** Changes the revision only when the mark moves. */
    public void markRecalled(int slot) {
        // The slot is not validated here; any int is stored as given.
        if (lastScene == slot) return;
        lastScene = slot;
        bump();
    }

    public void setRule(Rule rule, int slot) {
        // anything but LIGHTS or a saved slot becomes -1
        int clean = slot == LIGHTS ? LIGHTS
                : slot >= 0 && slot < SCENE_SLOTS && scenes[slot] != null ? slot : -1;
        // Example: LIGHTS stays LIGHTS, slot 4 holding a scene stays 4, and an empty slot 4 or
        // slot 12 becomes -1. The revision bumps even if the rule already had that value.
        switch (rule) {
            case BEDTIME -> bedtimeScene = clean;
            case AWAY -> awayScene = clean;
            case HOME -> homeScene = clean;
        }
        bump();
    }

    public void setToasts(boolean on) {
        if (toasts == on) return;
        toasts = on;
        bump();
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    public void save(CompoundTag root) {
        // Each room becomes one compound with its cells as a long array; the miss streak and the
        // FollowPeople tracker are not written, so a reload starts with none.
        var rooms = new ListTag();
        for (var r : this.rooms) {
            var t = new CompoundTag();
            t.putInt("Id", r.id);
            t.putString("Name", r.name);
            t.putString("Icon", r.icon);
            t.putInt("Tint", r.tint);
            t.putInt("FloorY", r.floorY);
            t.putBoolean("Follow", r.followPeople);
            long[] cells = new long[r.cells.size()];
            int i = 0;
            for (long c : r.cells) cells[i++] = c;
            t.putLongArray("Cells", cells);
            rooms.add(t);
        }
        root.put("Rooms", rooms);
        // Written so new ids continue past rooms already forgotten.
        root.putInt("NextRoom", nextRoomId);

        var graves = new ListTag();
        for (var m : remembered) {
            var t = new CompoundTag();
            t.putInt("FloorY", m.floorY());
            t.putLong("Cell", m.cell());
            t.putString("Name", m.name());
            t.putString("Icon", m.icon());
            t.putInt("Tint", m.tint());
            t.putBoolean("Follow", m.follow());
            graves.add(t);
        }
        root.put("Remembered", graves);

        var scenes = new ListTag();
        // Empty slots are skipped, and each saved scene carries its Slot, so load can put it back
        // in place.
        for (int slot = 0; slot < SCENE_SLOTS; slot++) {
            var s = this.scenes[slot];
            if (s == null) continue;
            var t = new CompoundTag();
            t.putInt("Slot", slot);
            t.putString("Name", s.name);
            t.putString("Icon", s.icon);
            // Keys and packed states go into two parallel arrays filled in the map's iteration
            // order, so index j of each belongs together.
            long[] keys = new long[s.states.size()];
            int[] vals = new int[s.states.size()];
            int i = 0;
            for (var e : s.states.entrySet()) {
                keys[i] = e.getKey();
                vals[i] = packState(e.getValue());
                i++;
            }
            t.putLongArray("Keys", keys);
            t.putIntArray("States", vals);
            scenes.add(t);
        }
        root.put("Scenes", scenes);

        // Rules and the recalled mark are written raw; load validates them against the scenes it
        // reads.
        root.putInt("RuleBed", bedtimeScene);
        root.putInt("RuleAway", awayScene);
        root.putInt("RuleHome", homeScene);
        root.putBoolean("Toasts", toasts);
        root.putInt("LastScene", lastScene);

        root.putLongArray("Meter", meter.raw());
        root.putLong("MeterHour", meter.lastHour());
    }

    public void load(CompoundTag root) {
        // Replaces rooms entirely; at most MAX_ROOMS entries are taken and the rest are ignored.
        rooms.clear();
        var list = root.getList("Rooms", 10);
        for (int i = 0; i < list.size() && rooms.size() < MAX_ROOMS; i++) {
            var t = list.getCompound(i);
            var cells = new HashSet<Long>();
            long[] arr = t.getLongArray("Cells");
            // cap the cell count read from disk
            for (int c = 0; c < arr.length && c < 1024; c++) cells.add(arr[c]);
            // A room with no cells is dropped, matching addRoom's refusal of empty footprints.
            if (cells.isEmpty()) continue;
            // Names are clipped and tints wrapped into 0..15 by floorMod, so -1 becomes 15; ids
            // and icons are taken as stored.
            rooms.add(new Room(t.getInt("Id"), clip(t.getString("Name")), t.getString("Icon"),
                    Math.floorMod(t.getInt("Tint"), 16), t.getInt("FloorY"), cells,
                    t.getBoolean("Follow")));
        }
        // A missing NextRoom reads as 0 and becomes 1, then the counter moves past the largest
        // loaded id; ids 3 and 7 with NextRoom 5 give 8.
        nextRoomId = Math.max(1, root.getInt("NextRoom"));
        for (var r : rooms) nextRoomId = Math.max(nextRoomId, r.id + 1);

        remembered.clear();
        var graves = root.getList("Remembered", 10);
        // Memory entries get the same clipping and tint wrapping, capped at MAX_ROOMS.
        for (int i = 0; i < graves.size() && remembered.size() < MAX_ROOMS; i++) {
            var t = graves.getCompound(i);
            remembered.add(new Remembered(t.getInt("FloorY"), t.getLong("Cell"),
                    clip(t.getString("Name")), t.getString("Icon"),
                    Math.floorMod(t.getInt("Tint"), 16), t.getBoolean("Follow")));
        }

        // Scenes are rebuilt before the rules below because validRule and validSlot check scenes[]
        // as it now stands.
        Arrays.fill(scenes, null);
        var ss = root.getList("Scenes", 10);
        for (int i = 0; i < ss.size(); i++) {
            var t = ss.getCompound(i);
            int slot = t.getInt("Slot");
            // Out-of-range slots are skipped; a duplicate slot later in the list overwrites the
            // earlier one.
            if (slot < 0 || slot >= SCENE_SLOTS) continue;
            long[] keys = t.getLongArray("Keys");
            int[] vals = t.getIntArray("States");
            var states = new LinkedHashMap<Long, SceneDiff.State>();
            // walk the shorter array; {@link #unpackState} masks every int to its fields
            for (int j = 0; j < Math.min(keys.length, vals.length)
                    && j < MAX_SCENE_ENTRIES; j++) {
                states.put(keys[j], unpackState(vals[j]));
            }
            scenes[slot] = new Scene(clip(t.getString("Name")), t.getString("Icon"),
                    Collections.unmodifiableMap(states));
        }

        // a rule pointing at a missing scene is cleared (no dangling)
        bedtimeScene = validRule(root.contains("RuleBed") ? root.getInt("RuleBed") : -1);
        // A missing key reads as -1 rather than 0, so an absent rule stays off instead of pointing
        // at slot 0.
        awayScene = validRule(root.contains("RuleAway") ? root.getInt("RuleAway") : -1);
        homeScene = validRule(root.contains("RuleHome") ? root.getInt("RuleHome") : -1);
        // absent means on
        toasts = !root.contains("Toasts") || root.getBoolean("Toasts");
        // The recalled mark accepts only a slot holding a scene; LIGHTS is not valid here.
        lastScene = validSlot(root.contains("LastScene") ? root.getInt("LastScene") : -1);

        // A missing MeterHour is passed as -1.
        meter.load(root.getLongArray("Meter"),
                root.contains("MeterHour") ? root.getLong("MeterHour") : -1);
        // Bumps after loading so watchers of revision see the replaced state.
        bump();
    }

    private int validSlot(int slot) {
        return slot >= 0 && slot < SCENE_SLOTS && scenes[slot] != null ? slot : -1;
    }

    /** LIGHTS stays; otherwise the slot must hold a saved scene, else -1. */
    private int validRule(int slot) {
        return slot == LIGHTS ? LIGHTS : validSlot(slot);
    }

    // On/off + mode + colour in one int: bit 0 on, bits 1-15 mode+1
    // (0 = none), bits 16-23 colour+1 (0 = none).
    static int packState(SceneDiff.State s) {
        // clamp so mode and colour never spill into the neighbouring bits
        int m = Math.max(-1, Math.min(0x7ffe, s.mode())) + 1;
        int c = Math.max(-1, Math.min(0xfe, s.colour())) + 1;
        // Example: on, mode 3, colour -1 packs to 1 | 4<<1 | 0<<16 = 9. Modes clamp to -1..0x7ffe
        // and colours to -1..0xfe, so out-of-range values read back clamped.
        return (s.on() ? 1 : 0) | m << 1 | c << 16;
    }

    /**
     * Masks recover each field and subtract 1, so a stored 0 reads as -1 for none; unpackState(9)
     * gives on, mode 3, colour -1.
     */
    static SceneDiff.State unpackState(int packed) {
        // mask every field, whatever int the file held
        return new SceneDiff.State((packed & 1) != 0, ((packed >> 1) & 0x7fff) - 1, (packed >> 16 & 0xff) - 1);
    }

    /**
     * Every change funnels through here and nothing decrements, so revision only grows.
     */
    private void bump() { revision++; }

    static String clip(String s) {
        // Null reads as empty, and whitespace is stripped before cutting, so a 30-character name
        // keeps its first 24.
        String t = s == null ? "" : s.strip();
        return t.length() > MAX_NAME ? t.substring(0, MAX_NAME) : t;
    }

    /** Steps through a vocabulary in the given direction (0 steps
     *  forward); a value not in it counts from the first entry. */
    static String cycle(List<String> vocabulary, String icon, int step) {
        // Example: cake is index 0 of the 17 ROOM_ICONS; step -1 gives floorMod(-1, 17) = 16, the
        // last icon. An unknown icon with step 0 lands on index 1.
        int i = vocabulary.indexOf(icon);
        return vocabulary.get(Math.floorMod((i < 0 ? 0 : i) + (step == 0 ? 1 : step),
                vocabulary.size()));
    }
}
