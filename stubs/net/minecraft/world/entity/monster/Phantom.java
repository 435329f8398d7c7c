// Stands in for Minecraft's net.minecraft.world.entity.monster.Phantom.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Phantom extends FlyingMob implements Enemy {
    private int size;
    private Vec3 moveTargetPoint = Vec3.ZERO;
    private BlockPos anchorPoint = BlockPos.ZERO;

    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }

    public int getPhantomSize() {
        return size;
    }

    public void setPhantomSize(int size) {
        this.size = size;
    }

    public Vec3 getMoveTargetPoint() {
        return moveTargetPoint;
    }

    public BlockPos getAnchorPoint() {
        return anchorPoint;
    }
}
