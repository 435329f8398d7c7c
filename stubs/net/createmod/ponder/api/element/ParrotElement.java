// Stands in for Ponder's net.createmod.ponder.api.element.ParrotElement.
package net.createmod.ponder.api.element;

import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

public interface ParrotElement extends AnimatedSceneElement {

    void setPose(ParrotPose pose);

    void setPose(Supplier<? extends ParrotPose> pose);

    Vec3 getPositionOffset();

    Vec3 getRotation();

    void setPositionOffset(Vec3 position, boolean immediate);

    void setRotation(Vec3 eulers, boolean immediate);
}
