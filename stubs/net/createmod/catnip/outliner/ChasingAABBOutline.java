// Stands in for Catnip's net.createmod.catnip.outliner.ChasingAABBOutline.
package net.createmod.catnip.outliner;

import net.minecraft.world.phys.AABB;

public class ChasingAABBOutline extends AABBOutline {

    protected AABB targetBB;
    protected AABB prevBB;

    public ChasingAABBOutline(AABB bb) {
        super(bb);
        this.prevBB = bb;
        this.targetBB = bb;
    }

    public void target(AABB target) {
        this.targetBB = target;
    }

    @Override
    public void tick() {
        prevBB = bb;
        setBounds(targetBB);
    }
}
