// Stands in for Minecraft's net.minecraft.world.entity.Leashable.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcast);

    default boolean isLeashed() {
        return getLeashHolder() != null;
    }

    default boolean canBeLeashed() {
        return true;
    }

    default void dropLeash(boolean broadcast, boolean dropItem) {
        setLeashedTo(null, broadcast);
    }
}
