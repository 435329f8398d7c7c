// Stands in for Minecraft's net.minecraft.world.entity.FlyingMob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean onClimbable() {
        return false;
    }
}
