// Stands in for Ponder's net.createmod.ponder.foundation.element.WorldSectionElementImpl.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WorldSectionElementImpl extends AnimatedSceneElementBase implements WorldSectionElement {

    private Selection section = new Selection();
    private Vec3 prevAnimatedOffset = Vec3.ZERO;
    private Vec3 animatedOffset = Vec3.ZERO;
    private Vec3 prevAnimatedRotation = Vec3.ZERO;
    private Vec3 animatedRotation = Vec3.ZERO;
    private Vec3 centerOfRotation;
    private Vec3 stabilizationAnchor;
    private BlockPos selectedBlock;
    private boolean redraw;

    public WorldSectionElementImpl() {
    }

    public WorldSectionElementImpl(Selection section) {
        this.section = section.copy();
        this.centerOfRotation = section.getCenter();
    }

    @Override
    public void mergeOnto(WorldSectionElement other) {
        other.add(section);
        section = new Selection();
    }

    @Override
    public void set(Selection selection) {
        section = selection.copy();
        queueRedraw();
    }

    @Override
    public void add(Selection toAdd) {
        section = section.add(toAdd);
        queueRedraw();
    }

    @Override
    public void erase(Selection toErase) {
        section = section.substract(toErase);
        queueRedraw();
    }

    public Selection getSection() {
        return section;
    }

    @Override
    public void setCenterOfRotation(Vec3 center) {
        this.centerOfRotation = center;
    }

    @Override
    public void stabilizeRotation(Vec3 anchor) {
        this.stabilizationAnchor = anchor;
    }

    @Override
    public void selectBlock(BlockPos pos) {
        selectedBlock = pos;
    }

    @Override
    public void resetSelectedBlock() {
        selectedBlock = null;
    }

    @Override
    public void queueRedraw() {
        redraw = true;
    }

    @Override
    public void setAnimatedRotation(Vec3 eulerAngles, boolean force) {
        animatedRotation = eulerAngles;
        if (force) {
            prevAnimatedRotation = eulerAngles;
        }
    }

    @Override
    public Vec3 getAnimatedRotation() {
        return animatedRotation;
    }

    @Override
    public void setAnimatedOffset(Vec3 offset, boolean force) {
        animatedOffset = offset;
        if (force) {
            prevAnimatedOffset = offset;
        }
    }

    @Override
    public Vec3 getAnimatedOffset() {
        return animatedOffset;
    }
}
