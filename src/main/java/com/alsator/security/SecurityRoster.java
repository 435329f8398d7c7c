/*
 * Keeps an ordered list of member entries plus a separate owner UUID, and reports changes through
 * one onChange listener. Mutators swap new immutable Entry records into the list through replace,
 * then call mark or changed, so the listener fires only when something moved. Ownership changes
 * only through setOwner, and remove, setLevel and setRole refuse the owner. save and load write
 * the same fields; load caps the list at MAX_ENTRIES and clamps levels.
 */
package com.alsator.security;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Who may use a panel, and at what clearance.
 *
 * <h2>One owner</h2>
 * A panel has exactly one owner. Every other entry carries a role and a clearance level.
 *
 * <h2>Clearance</h2>
 * A gate has a minimum clearance, and anyone whose {@link Entry#level} is at least that may pass it.
 */
public final class SecurityRoster {

    /**
     * Cap on the entry list, checked by add and by load; setOwner does not check it.
     */
    public static final int MAX_ENTRIES = 64;

    /** One member. {@code lastSeen} is the game time of the last {@link #touch}. */
    public record Entry(UUID id, String name, SecurityRole role, int level, long lastSeen) {
        /**
         * Entries are immutable: each with method returns a copy, which replace then swaps into
         * the list.
         */
        public Entry withRole(SecurityRole newRole) {
            return new Entry(this.id, this.name, newRole, this.level, this.lastSeen);
        }

        public Entry withLevel(int newLevel) {
            // Only withLevel clamps; the record constructor accepts any level.
            return new Entry(this.id, this.name, this.role, Clearance.clamp(newLevel), this.lastSeen);
        }

        public Entry withName(String newName) {
            return new Entry(this.id, newName, this.role, this.level, this.lastSeen);
        }

        public Entry seenNow(long gameTime) {
            return new Entry(this.id, this.name, this.role, this.level, gameTime);
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Null until setOwner or load sets it; while it is null, isOwner is false for everyone.
     */
    private UUID owner;
    private Runnable onChange = () -> {
    };

    public void onChange(Runnable r) {
        this.onChange = (r != null) ? r : () -> {
        };
    }

    private void changed() {
        this.onChange.run();
    }

    // --- Owner -----------------------------------------------------------------------------------------

    public UUID owner() {
        return this.owner;
    }

    /**
     * Makes {@code id} the owner. The previous owner is demoted to {@link SecurityRole#ADMIN} rather
     * than removed.
     */
    public void setOwner(UUID id, String name) {
        if (id == null) return;
        UUID previous = this.owner;
        this.owner = id;
        if (previous != null && !previous.equals(id)) {
            // Demotion only touches an existing entry; a previous owner who is not in the list
            // stays out of it.
            replace(previous, entry -> entry.withRole(SecurityRole.ADMIN));
        }
        if (find(id) == null) {
            // A new owner entry starts at clearance 5 with lastSeen 0.
            this.entries.add(new Entry(id, name, SecurityRole.OWNER, 5, 0L));
        } else {
            // An existing entry keeps its clearance and lastSeen but takes the OWNER role and the
            // new name.
            replace(id, entry -> entry.withRole(SecurityRole.OWNER).withName(name));
        }
        changed();
    }

    /** Whether {@code id} is the panel's owner. */
    public boolean isOwner(UUID id) {
        return id != null && id.equals(this.owner);
    }

    // --- Entries ---------------------------------------------------------------------------------------

    public List<Entry> entries() {
        // An immutable snapshot; later roster changes do not show in it.
        return List.copyOf(this.entries);
    }

    public int size() {
        return this.entries.size();
    }

    public Entry find(UUID id) {
        if (id == null) return null;
        // A linear scan over at most MAX_ENTRIES rows when the list is built through add and load.
        for (Entry e : this.entries) if (e.id().equals(id)) return e;
        return null;
    }

    /** The owner resolves to OWNER even if they are not in the entry list. */
    public SecurityRole roleOf(UUID id) {
        if (isOwner(id)) return SecurityRole.OWNER;
        Entry e = find(id);
        // Anyone unknown is treated as MEMBER, the least privileged role.
        return (e == null) ? SecurityRole.MEMBER : e.role();
    }

    /**
     * The member's clearance, or 0 if they are not on the roster.
     */
    public int levelOf(UUID id) {
        Entry e = find(id);
        // The owner gets their entry's stored level here; only passes lets the owner through
        // regardless.
        return (e == null) ? 0 : e.level();
    }

    /**
     * May {@code id} cross a gate whose floor is {@code minClearance}?
     *
     * <p>The owner always passes.
     */
    public boolean passes(UUID id, int minClearance) {
        if (id == null) return false;
        if (isOwner(id)) return true;
        Entry e = find(id);
        // The floor is clamped before comparing, so an out-of-range requirement is held to
        // Clearance's range.
        return e != null && e.level() >= Clearance.clamp(minClearance);
    }

    public boolean add(UUID id, String name) {
        if (id == null) return false;
        Entry existing = find(id);
        if (existing != null) {
            // Re-adding refreshes the name and leaves role and clearance alone.
            replace(id, e -> e.withName(name));
            changed();
            return true;
        }
        if (this.entries.size() >= MAX_ENTRIES) return false;
        // New members start as MEMBER with clearance 1 and lastSeen 0.
        this.entries.add(new Entry(id, name, SecurityRole.MEMBER, 1, 0L));
        changed();
        return true;
    }

    public boolean remove(UUID id) {
        if (isOwner(id)) return false; // the owner cannot be removed
        // removeIf reports whether anything matched, so removing an unknown id fires no change.
        return mark(this.entries.removeIf(e -> e.id().equals(id)));
    }

    public boolean setLevel(UUID id, int level) {
        if (isOwner(id)) return false;
        // Returns false for an unknown id; withLevel clamps the new level.
        return mark(replace(id, e -> e.withLevel(level)));
    }

    /**
     * Promoting to OWNER through the entry list is refused, and the owner's role cannot be changed
     * here. Ownership moves only through {@link #setOwner}.
     */
    public boolean setRole(UUID id, SecurityRole role) {
        if (isOwner(id) || role == SecurityRole.OWNER) return false;
        return mark(replace(id, e -> e.withRole(role)));
    }

    /** Records when the member was last seen. */
    public void touch(UUID id, long gameTime) {
        // For a known member this fires the listener on every call, even when the time is
        // unchanged.
        mark(replace(id, e -> e.seenNow(gameTime)));
    }

    /** Report a real change to whoever is listening. Returns it, so the mutators stay one expression. */
    private boolean mark(boolean didChange) {
        if (didChange) changed();
        return didChange;
    }

    /** Returns whether {@code id} was found. */
    private boolean replace(UUID id, UnaryOperator<Entry> edit) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).id().equals(id)) {
                // Only the first matching entry is edited; add and setOwner never create a second
                // entry for the same id.
                this.entries.set(i, edit.apply(this.entries.get(i)));
                return true;
            }
        }
        return false;
    }

    /** By role (owner, admin, member), then by descending clearance, then by name. */
    public List<Entry> sorted() {
        List<Entry> out = new ArrayList<>(this.entries);
        // Role ordinal puts OWNER before ADMIN before MEMBER. For example, two admins at levels 4
        // and 2 list the 4 first, and equal levels fall back to name, ignoring case.
        out.sort(Comparator
                .comparingInt((Entry e) -> e.role().ordinal())
                .thenComparing(Comparator.comparingInt(Entry::level).reversed())
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    // --- Persistence -----------------------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (this.owner != null) tag.putUUID("Owner", this.owner);
        ListTag list = new ListTag();
        for (Entry e : this.entries) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", e.id());
            // A null name is saved as the empty string.
            entry.putString("Name", (e.name() == null) ? "" : e.name());
            // The role is stored by constant name and read back with byName, so an unrecognised
            // name loads as MEMBER.
            entry.putString("Role", e.role().name());
            entry.putInt("Level", e.level());
            entry.putLong("Seen", e.lastSeen());
            list.add(entry);
        }
        tag.put("Entries", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // load replaces the whole state and does not run the listener.
        this.entries.clear();
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size() && i < MAX_ENTRIES; i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an Id are dropped.
            if (!entry.hasUUID("Id")) continue;
            this.entries.add(new Entry(
                    entry.getUUID("Id"),
                    entry.getString("Name"),
                    SecurityRole.byName(entry.getString("Role")),
                    Clearance.clamp(entry.getInt("Level")),
                    entry.getLong("Seen")));
        }
    }

    /** A copy of the owner and entries, without the change listener. */
    public SecurityRoster copy() {
        // The copy gets a new list holding the same immutable records, so edits to either roster
        // do not reach the other. It starts with the no-op listener.
        SecurityRoster out = new SecurityRoster();
        out.owner = this.owner;
        out.entries.addAll(this.entries);
        return out;
    }
}
