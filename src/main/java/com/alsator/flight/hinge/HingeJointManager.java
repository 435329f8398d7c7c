/*
 * Stores hinge joints as world saved data, found through get on the overworld's data storage, in a
 * map keyed by joint id, so adding a second joint with the same id replaces the first. Every
 * change calls setDirty so the next save writes the "Joints" list, which load turns back into the
 * map. Handles are not saved, so ensureHandles must run after loading, and again later while a
 * sub-level is missing, to attach a live rotary constraint to each joint through
 * HingeConstraintBridge. removeJoint passes a joint's handle to the bridge before the joint is
 * dropped.
 */
package com.alsator.flight.hinge;

import com.alsator.flight.bridge.HingeConstraintBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved store of hinge joints between sub-levels, keyed by joint id.
 */
public final class HingeJointManager extends SavedData {

    private static final String DATA_NAME = "create_stats_hinges";

    private final Map<UUID, HingeJoint> joints = new HashMap<>();

    /**
     * computeIfAbsent returns the instance already held by this storage, or builds one with load
     * from saved data or with the empty constructor, so later calls share a single manager.
     */
    public static HingeJointManager get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(HingeJointManager::new, HingeJointManager::load), DATA_NAME);
    }

    /**
     * Joints are put by jointId, so if the saved list holds two entries with the same id, the
     * later entry wins.
     */
    private static HingeJointManager load(CompoundTag tag, HolderLookup.Provider registries) {
        HingeJointManager m = new HingeJointManager();
        NBTHelper.iterateCompoundList(tag.getList("Joints", Tag.TAG_COMPOUND),
            c -> {
                HingeJoint j = HingeJoint.load(c);
                m.joints.put(j.jointId, j);
            });
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (HingeJoint j : joints.values()) list.add(j.save());
        tag.put("Joints", list);
        return tag;
    }

    /** Register a hinge between two sub-levels. */
    public void addJoint(HingeJoint joint) {
        joints.put(joint.jointId, joint);
        setDirty();
    }

    /**
     * Returns a copy, so callers may add or remove joints while looping over it.
     */
    public List<HingeJoint> all() { return new ArrayList<>(joints.values()); }

    /** Find an existing joint between a given pair (either order), or null. */
    public HingeJoint findJointBetween(UUID a, UUID b) {
        for (HingeJoint j : joints.values()) {
            if ((j.subAId.equals(a) && j.subBId.equals(b)) || (j.subAId.equals(b) && j.subBId.equals(a))) {
                return j;
            }
        }
        return null;
    }

    /** All joints where the given sub-level is either end. */
    public List<HingeJoint> jointsInvolving(UUID subLevelId) {
        List<HingeJoint> out = new ArrayList<>();
        for (HingeJoint j : joints.values()) {
            if (j.subAId.equals(subLevelId) || j.subBId.equals(subLevelId)) out.add(j);
        }
        return out;
    }

    /** Break every hinge a sub-level is part of. Returns how many were removed. */
    public int removeJointsInvolving(UUID subLevelId) {
        // The matches are collected before removal because removing from joints while looping over
        // its values would throw ConcurrentModificationException.
        List<HingeJoint> toRemove = jointsInvolving(subLevelId);
        for (HingeJoint j : toRemove) removeJoint(j.jointId);
        return toRemove.size();
    }

    public void removeJoint(UUID jointId) {
        // An unknown id changes nothing and does not mark the data dirty.
        HingeJoint j = joints.remove(jointId);
        if (j != null) {
            HingeConstraintBridge.removeConstraint(j.handle);
            j.handle = null;
            setDirty();
        }
    }

    /**
     * Wire every joint without a valid handle to a live constraint. No-op (handles stay as they are)
     * while the constraint bridge is unavailable.
     */
    public void ensureHandles(ServerLevel overworld) {
        // Returning early leaves every handle as it was, including handles that are no longer
        // valid.
        if (!HingeConstraintBridge.isAvailable() || joints.isEmpty()) return;
        for (HingeJoint j : joints.values()) {
            // Joints with a valid handle are skipped, so repeated calls only build constraints for
            // new joints or lost ones.
            if (HingeConstraintBridge.isConstraintValid(j.handle)) continue;
            Object subA = HingeConstraintBridge.subLevelById(overworld, j.subAId);
            Object subB = HingeConstraintBridge.subLevelById(overworld, j.subBId);
            if (subA == null || subB == null) {
                j.handle = null; // a sub-level is missing — retried on the next call
                continue;
            }
            // setDirty is not called here because the handle is never saved.
            j.handle = HingeConstraintBridge.createRotary(overworld, subA, subB,
                j.pivotLocalA, j.pivotLocalB, j.axisLocalA, j.axisLocalB);
        }
    }
}
