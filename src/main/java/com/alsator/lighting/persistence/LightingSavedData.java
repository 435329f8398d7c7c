/*
 * Keeps the world's lighting presets, programs and fixture groups as one SavedData record, in
 * insertion-ordered maps keyed by preset id, program id and upper-cased group name. A new instance
 * is seeded with six groups, two presets and one program. get either builds a detached instance
 * when there is no level, or asks the level's data storage to create the record or load it. load
 * starts from such a seeded instance and replaces only entries whose keys match, while save writes
 * all three maps back as lists in map order. The mutators call setDirty so that storage knows to
 * write the record.
 */
package com.alsator.lighting.persistence;

import com.alsator.lighting.fixture.FixtureState;
import com.alsator.lighting.group.FixtureGroup;
import com.alsator.lighting.preset.Preset;
import com.alsator.lighting.program.LightingCue;
import com.alsator.lighting.program.LightingProgram;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class LightingSavedData extends SavedData {

    /**
     * Key under which the level's data storage finds this record; changing it makes get miss any
     * record already saved under the old key.
     */
    private static final String DATA_NAME = "create_stats_lighting_data";
    
    /**
     * Linked maps keep insertion order, so save and the collection getters iterate entries in the
     * order they were added.
     */
    private final Map<UUID, Preset> presets = new LinkedHashMap<>();
    private final Map<UUID, LightingProgram> programs = new LinkedHashMap<>();
    /**
     * Keyed by the upper-cased group name, which makes group lookups case-insensitive.
     */
    private final Map<String, FixtureGroup> groups = new LinkedHashMap<>();

    /**
     * Because the seeding below goes through addGroup, savePreset and saveProgram, a freshly built
     * instance is already marked dirty.
     */
    public LightingSavedData() {
        super();
        initDefaults();
    }

    private void initDefaults() {
        // Register 6 standard factory-default group profiles
        addGroup(new FixtureGroup("FRONT"));
        addGroup(new FixtureGroup("BACK"));
        addGroup(new FixtureGroup("LEFT"));
        addGroup(new FixtureGroup("RIGHT"));
        addGroup(new FixtureGroup("CEILING"));
        addGroup(new FixtureGroup("COASTER"));

        // Factory default presets
        FixtureState redSpot = new FixtureState();
        redSpot.tint = 0xFF0000;
        redSpot.brightness = 15;
        savePreset(new Preset("RED SPOT", redSpot));

        FixtureState whiteSpot = new FixtureState();
        whiteSpot.tint = 0xFFFFFF;
        whiteSpot.brightness = 15;
        savePreset(new Preset("WHITE SPOT", whiteSpot));

        // Factory default coaster program
        LightingProgram coasterProgram = new LightingProgram("ROCK COASTER LAUNCH");
        coasterProgram.setLoop(false);
        coasterProgram.setPriority(50);
        
        // The coaster program's two cues target the COASTER group at 0 s and 2 s, with PULSE and
        // SWEEP effect modes.
        LightingCue launchCue = new LightingCue(0.0f, "COASTER", redSpot);
        launchCue.transitionSeconds = 0.5f;
        launchCue.effectMode = "PULSE";
        coasterProgram.addCue(launchCue);

        LightingCue flightCue = new LightingCue(2.0f, "COASTER", whiteSpot);
        flightCue.transitionSeconds = 1.0f;
        flightCue.effectMode = "SWEEP";
        coasterProgram.addCue(flightCue);

        saveProgram(coasterProgram);
    }

    /**
     * With a null level the new instance is not registered anywhere, so changes made to it are
     * never saved.
     */
    public static LightingSavedData get(ServerLevel level) {
        if (level == null) {
            return new LightingSavedData();
        }
        // The factory's no-arg constructor runs only when no record exists yet; otherwise load
        // rebuilds the record from the stored tag.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(LightingSavedData::new, LightingSavedData::load), DATA_NAME);
    }

    public static LightingSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        LightingSavedData data = new LightingSavedData();
        
        // Load presets
        ListTag presetList = tag.getList("Presets", 10);
        for (int i = 0; i < presetList.size(); i++) {
            Preset p = Preset.load(presetList.getCompound(i));
            data.presets.put(p.getId(), p);
        }

        // Load programs
        ListTag programList = tag.getList("Programs", 10);
        for (int i = 0; i < programList.size(); i++) {
            LightingProgram p = LightingProgram.load(programList.getCompound(i));
            data.programs.put(p.getId(), p);
        }

        // Load groups
        ListTag groupList = tag.getList("Groups", 10);
        for (int i = 0; i < groupList.size(); i++) {
            FixtureGroup g = FixtureGroup.load(groupList.getCompound(i));
            // Upper-casing matches the key that addGroup and getGroup use, so a stored FRONT group
            // replaces the seeded one.
            data.groups.put(g.getName().toUpperCase(), g);
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Save presets
        ListTag presetList = new ListTag();
        for (Preset p : presets.values()) {
            CompoundTag presetTag = new CompoundTag();
            p.save(presetTag);
            presetList.add(presetTag);
        }
        tag.put("Presets", presetList);

        // Save programs
        ListTag programList = new ListTag();
        for (LightingProgram p : programs.values()) {
            CompoundTag progTag = new CompoundTag();
            p.save(progTag);
            programList.add(progTag);
        }
        tag.put("Programs", programList);

        // Save groups
        ListTag groupList = new ListTag();
        for (FixtureGroup g : groups.values()) {
            CompoundTag groupTag = new CompoundTag();
            g.save(groupTag);
            groupList.add(groupTag);
        }
        tag.put("Groups", groupList);

        return tag;
    }

    // --- Custom Accessors & Action API ---

    public void savePreset(Preset preset) {
        if (preset != null) {
            presets.put(preset.getId(), preset);
            setDirty();
        }
    }

    public Preset getPreset(UUID id) {
        return presets.get(id);
    }

    /**
     * Returns the map's live values view, so removing through it changes the stored presets
     * without calling setDirty.
     */
    public Collection<Preset> getPresets() {
        return presets.values();
    }

    /**
     * Marks the record dirty only when the id was actually present.
     */
    public void deletePreset(UUID id) {
        if (presets.remove(id) != null) {
            setDirty();
        }
    }

    public void saveProgram(LightingProgram program) {
        if (program != null) {
            programs.put(program.getId(), program);
            setDirty();
        }
    }

    public LightingProgram getProgram(UUID id) {
        return programs.get(id);
    }

    public Collection<LightingProgram> getPrograms() {
        return programs.values();
    }

    public void deleteProgram(UUID id) {
        if (programs.remove(id) != null) {
            setDirty();
        }
    }

    /**
     * The group's name must be non-null, since it is upper-cased for the key; a group whose name
     * matches an existing one in any case replaces it.
     */
    public void addGroup(FixtureGroup group) {
        if (group != null) {
            groups.put(group.getName().toUpperCase(), group);
            setDirty();
        }
    }

    /**
     * Any casing of the name finds the group, and a null name yields null.
     */
    public FixtureGroup getGroup(String name) {
        return name != null ? groups.get(name.toUpperCase()) : null;
    }

    public Collection<FixtureGroup> getGroups() {
        return groups.values();
    }
}
