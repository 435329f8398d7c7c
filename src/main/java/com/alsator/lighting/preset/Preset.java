/*
 * Holds a named, persistable snapshot of one FixtureState with a UUID identity, description and
 * author. save writes every field plus the state under a nested "State" compound, and the static
 * load rebuilds a Preset from such a tag through the full constructor.
 */
package com.alsator.lighting.preset;

import com.alsator.lighting.fixture.FixtureState;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class Preset {

    private final UUID id;
    private String name;
    private String description;
    private String author;
    private int version = 1;

    /**
     * A null state passed to either constructor becomes a new default FixtureState, so save and
     * getState never deal with a null state here.
     */
    private final FixtureState state;

    public Preset(String name, FixtureState state) {
        this.id = UUID.randomUUID();
        this.name = name;
        this.description = "Static Lighting Preset";
        this.author = "System";
        this.state = state != null ? state.copy() : new FixtureState();
    }

    public Preset(UUID id, String name, String description, String author, FixtureState state) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.state = state != null ? state.copy() : new FixtureState();
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public FixtureState getState() { return state; }

    public CompoundTag save(CompoundTag tag) {
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        // A null description or author is stored as an empty string, and load then reads it back
        // as empty, not null.
        tag.putString("Description", description != null ? description : "");
        tag.putString("Author", author != null ? author : "");
        tag.putInt("Version", version);

        CompoundTag stateTag = new CompoundTag();
        this.state.save(stateTag);
        tag.put("State", stateTag);

        return tag;
    }

    public static Preset load(CompoundTag tag) {
        // A tag without a UUID gets a fresh random id, so such a preset takes a new identity on
        // every load until it is saved again.
        UUID id = tag.hasUUID("Id") ? tag.getUUID("Id") : UUID.randomUUID();
        String name = tag.getString("Name");
        String desc = tag.getString("Description");
        String author = tag.getString("Author");

        FixtureState state = new FixtureState();
        if (tag.contains("State")) {
            state.load(tag.getCompound("State"));
        }

        return new Preset(id, name, desc, author, state);
    }
}
