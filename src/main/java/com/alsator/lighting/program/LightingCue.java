/*
 * Describes one timeline step: at timestampSeconds, the group named targetGroup moves toward
 * targetState over transitionSeconds, using the named easing and effect mode. Its fields are
 * public and read directly by the program's sorting and duration code, and save and load map them
 * to NBT keys.
 */
package com.alsator.lighting.program;

import com.alsator.lighting.fixture.FixtureState;

import net.minecraft.nbt.CompoundTag;

public class LightingCue {

    public float timestampSeconds;
    public String targetGroup;
    public FixtureState targetState;
    public float transitionSeconds = 1.0f;
    public String easing = "SMOOTH";
    public String effectMode = "NONE";

    public LightingCue(float timestampSeconds, String targetGroup, FixtureState targetState) {
        this.timestampSeconds = timestampSeconds;
        this.targetGroup = targetGroup;
        this.targetState = targetState != null ? targetState.copy() : new FixtureState();
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putFloat("Time", timestampSeconds);
        // Null strings are written as their defaults ("ALL", "SMOOTH", "NONE"), so a saved cue
        // always carries a group, an easing and an effect name.
        tag.putString("TargetGroup", targetGroup != null ? targetGroup : "ALL");
        tag.putFloat("Transition", transitionSeconds);
        tag.putString("Easing", easing != null ? easing : "SMOOTH");
        tag.putString("Effect", effectMode != null ? effectMode : "NONE");
        
        CompoundTag stateTag = new CompoundTag();
        this.targetState.save(stateTag);
        tag.put("State", stateTag);
        return tag;
    }

    public static LightingCue load(CompoundTag tag) {
        float time = tag.getFloat("Time");
        // getString returns an empty string for a missing key, so a tag without a group loads with
        // an empty group rather than "ALL".
        String group = tag.getString("TargetGroup");
        
        FixtureState state = new FixtureState();
        if (tag.contains("State")) {
            state.load(tag.getCompound("State"));
        }
        
        LightingCue cue = new LightingCue(time, group, state);
        cue.transitionSeconds = tag.getFloat("Transition");
        cue.easing = tag.getString("Easing");
        cue.effectMode = tag.getString("Effect");
        return cue;
    }
}
