/*
 * Keeps a named, ordered set of fixture UUIDs and converts it to and from NBT. save writes the
 * name plus a "Fixtures" list holding one compound per id. load rebuilds a group from that same
 * shape and adds the ids back through addFixture.
 */
package com.alsator.lighting.group;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class FixtureGroup {
    private String name;
    /**
     * A LinkedHashSet drops duplicate ids and keeps insertion order, so save writes ids in the
     * order they were first added.
     */
    private final Set<UUID> fixtureIds = new LinkedHashSet<>();

    public FixtureGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the backing set itself, so changes made by callers alter this group directly.
     */
    public Set<UUID> getFixtureIds() {
        return this.fixtureIds;
    }

    public void addFixture(UUID id) {
        // Null ids are ignored, so save never has to write a null UUID.
        if (id != null) {
            this.fixtureIds.add(id);
        }
    }

    public void removeFixture(UUID id) {
        this.fixtureIds.remove(id);
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("Name", this.name);
        ListTag fixturesList = new ListTag();
        for (UUID id : this.fixtureIds) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", id);
            fixturesList.add(t);
        }
        tag.put("Fixtures", fixturesList);
        return tag;
    }

    public static FixtureGroup load(CompoundTag tag) {
        String name = tag.getString("Name");
        FixtureGroup group = new FixtureGroup(name);
        ListTag fixturesList = tag.getList("Fixtures", 10); // 10 = CompoundTag
        for (int i = 0; i < fixturesList.size(); i++) {
            CompoundTag t = fixturesList.getCompound(i);
            // Entries without an "Id" UUID are skipped rather than failing the whole load.
            if (t.hasUUID("Id")) {
                group.addFixture(t.getUUID("Id"));
            }
        }
        return group;
    }
}
