// Stands in for Ponder's net.createmod.ponder.foundation.element.ParrotElementImpl.
package net.createmod.ponder.foundation.element;

import java.util.function.Supplier;

import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
import net.minecraft.world.phys.Vec3;

public class ParrotElementImpl extends AnimatedSceneElementBase implements ParrotElement {

    private Vec3 location;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 rotation = Vec3.ZERO;
    private Supplier<? extends ParrotPose> initialPose;
    private ParrotPose pose;

    public ParrotElementImpl(Vec3 location, Supplier<? extends ParrotPose> pose) {
        this.location = location;
        this.initialPose = pose;
        this.pose = pose.get();
    }

    public Vec3 getLocation() {
        return location;
    }

    public ParrotPose getPose() {
        return pose;
    }

    @Override
    public void setPose(ParrotPose pose) {
        this.pose = pose;
    }

    @Override
    public void setPose(Supplier<? extends ParrotPose> pose) {
        this.pose = pose.get();
    }

    @Override
    public Vec3 getPositionOffset() {
        return offset;
    }

    @Override
    public Vec3 getRotation() {
        return rotation;
    }

    @Override
    public void setPositionOffset(Vec3 position, boolean immediate) {
        this.offset = position;
    }

    @Override
    public void setRotation(Vec3 eulers, boolean immediate) {
        this.rotation = eulers;
    }
}
