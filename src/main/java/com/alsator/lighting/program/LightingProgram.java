/*
 * Keeps a timeline of LightingCue entries plus playback settings: priority, speed multiplier and
 * looping. addCue keeps the list ordered by timestamp, getTotalDurationSeconds finds the latest
 * cue end in it, and save and load write and rebuild the whole program, cues included, as one NBT
 * compound with a "Cues" list.
 */
package com.alsator.lighting.program;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class LightingProgram {

    private final UUID id;
    private String name;
    private String description;
    private String author;
    private int priority = 10;
    private float speedMultiplier = 1.0f; // speed multiplier
    private boolean loop = true;

    private final List<LightingCue> cues = new ArrayList<>();

    public LightingProgram(String name) {
        this.id = UUID.randomUUID();
        this.name = name;
        this.description = "Timeline Lighting Program";
        this.author = "System";
    }

    public LightingProgram(UUID id, String name, String description, String author, int priority, float speedMultiplier, boolean loop) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.priority = priority;
        this.speedMultiplier = speedMultiplier;
        this.loop = loop;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public float getSpeedMultiplier() { return speedMultiplier; }
    public void setSpeedMultiplier(float speedMultiplier) { this.speedMultiplier = speedMultiplier; }
    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    /**
     * Returns the backing list itself, so cues added through it skip the sorting that addCue
     * performs and stay out of order until the next addCue.
     */
    public List<LightingCue> getCues() { return cues; }

    public void addCue(LightingCue cue) {
        if (cue != null) {
            // Sorting after every insert keeps cues ordered by timestampSeconds; List.sort is
            // stable, so cues sharing a timestamp keep their insertion order.
            this.cues.add(cue);
            // Auto-sort cues chronologically
            this.cues.sort(Comparator.comparingDouble(c -> c.timestampSeconds));
        }
    }
    
    /**
     * Takes the latest cue end; e.g. a cue at 8.0 s with a 1.5 s transition ends at
     * 9.5 s. An empty program lasts 0.
     */
    public float getTotalDurationSeconds() {
        if (cues.isEmpty()) return 0.0f;
        // Starting at 0 means the result is never negative, even if every cue ends before zero.
        float end = 0.0f;
        for (LightingCue cue : cues) {
            end = Math.max(end, cue.timestampSeconds + cue.transitionSeconds);
        }
        return end;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putUUID("Id", id);
        // A null name is stored as "Program"; a null description or author is stored as an empty
        // string.
        tag.putString("Name", name != null ? name : "Program");
        tag.putString("Description", description != null ? description : "");
        tag.putString("Author", author != null ? author : "");
        tag.putInt("Priority", priority);
        tag.putFloat("Speed", speedMultiplier);
        tag.putBoolean("Loop", loop);

        ListTag list = new ListTag();
        for (LightingCue cue : cues) {
            CompoundTag cueTag = new CompoundTag();
            cue.save(cueTag);
            list.add(cueTag);
        }
        tag.put("Cues", list);

        return tag;
    }

    public static LightingProgram load(CompoundTag tag) {
        UUID id = tag.hasUUID("Id") ? tag.getUUID("Id") : UUID.randomUUID();
        String name = tag.getString("Name");
        String desc = tag.getString("Description");
        String author = tag.getString("Author");
        // Missing priority or speed keys fall back to the same defaults the name-only constructor
        // uses, 10 and 1.0.
        int priority = tag.contains("Priority") ? tag.getInt("Priority") : 10;
        float speed = tag.contains("Speed") ? tag.getFloat("Speed") : 1.0f;
        boolean loop = tag.getBoolean("Loop");

        LightingProgram program = new LightingProgram(id, name, desc, author, priority, speed, loop);
        
        // Type id 10 asks for compound entries; a missing key or a list of another type yields an
        // empty list, giving a program with no cues.
        ListTag list = tag.getList("Cues", 10);
        for (int i = 0; i < list.size(); i++) {
            LightingCue cue = LightingCue.load(list.getCompound(i));
            // Going through addCue re-sorts after each cue, so cues stored out of order still load
            // in timestamp order.
            program.addCue(cue);
        }

        return program;
    }
}
