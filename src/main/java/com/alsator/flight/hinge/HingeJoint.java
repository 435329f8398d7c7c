/*
 * Holds one hinge between two sub-levels as fixed ids plus pivot and axis vectors, each given in
 * its own side's local frame, and converts it to and from an NBT compound. save writes each vector
 * as a nested compound of x, y and z doubles under its own key, and load reads the same keys back,
 * so the key names in both methods must stay in step. The handle field is never written by save,
 * so a loaded joint always starts with a null handle.
 */
package com.alsator.flight.hinge;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3d;

/**
 * One hinge between two sub-levels, stored in {@link HingeJointManager}.
 */
public final class HingeJoint {

    public final UUID jointId;
    public final UUID subAId;
    public final UUID subBId;
    /**
     * The field references are final, but the vectors themselves can still be changed;
     * HingeJointManager passes all four unchanged to createRotary.
     */
    public final Vector3d pivotLocalA;
    public final Vector3d pivotLocalB;
    public final Vector3d axisLocalA;
    public final Vector3d axisLocalB;

    /** Live constraint handle — not saved, rebuilt by {@link HingeJointManager#ensureHandles}. */
    public transient Object handle;

    public HingeJoint(UUID jointId, UUID subAId, UUID subBId,
                      Vector3d pivotLocalA, Vector3d pivotLocalB, Vector3d axisLocalA, Vector3d axisLocalB) {
        this.jointId = jointId;
        this.subAId = subAId;
        this.subBId = subBId;
        this.pivotLocalA = pivotLocalA;
        this.pivotLocalB = pivotLocalB;
        this.axisLocalA = axisLocalA;
        this.axisLocalB = axisLocalB;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("JointId", jointId);
        tag.putUUID("SubA", subAId);
        tag.putUUID("SubB", subBId);
        putVec(tag, "PivotA", pivotLocalA);
        putVec(tag, "PivotB", pivotLocalB);
        putVec(tag, "AxisA", axisLocalA);
        putVec(tag, "AxisB", axisLocalB);
        return tag;
    }

    public static HingeJoint load(CompoundTag tag) {
        return new HingeJoint(
            tag.getUUID("JointId"),
            tag.getUUID("SubA"),
            tag.getUUID("SubB"),
            getVec(tag, "PivotA"),
            getVec(tag, "PivotB"),
            getVec(tag, "AxisA"),
            getVec(tag, "AxisB")
        );
    }

    private static void putVec(CompoundTag tag, String key, Vector3d v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x);
        t.putDouble("y", v.y);
        t.putDouble("z", v.z);
        tag.put(key, t);
    }

    /**
     * A missing or wrongly typed entry reads as an empty compound whose doubles are 0.0, so it
     * loads as a zero vector instead of failing.
     */
    private static Vector3d getVec(CompoundTag tag, String key) {
        CompoundTag t = tag.getCompound(key);
        return new Vector3d(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"));
    }
}
