// Stands in for Ponder's net.createmod.ponder.api.element.WorldSectionElement.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.minecraft.world.phys.Vec3;

public interface WorldSectionElement extends AnimatedSceneElement {

    void mergeOnto(WorldSectionElement other);

    void set(Selection selection);

    void add(Selection toAdd);

    void erase(Selection toErase);

    void setCenterOfRotation(Vec3 center);

    void stabilizeRotation(Vec3 anchor);

    void selectBlock(net.minecraft.core.BlockPos pos);

    void resetSelectedBlock();

    void queueRedraw();

    void setAnimatedRotation(Vec3 eulerAngles, boolean force);

    Vec3 getAnimatedRotation();

    void setAnimatedOffset(Vec3 offset, boolean force);

    Vec3 getAnimatedOffset();
}
