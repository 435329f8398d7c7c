// Stands in for Minecraft's net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic");
    }

    public DamageSource magic() {
        return new DamageSource("magic");
    }

    public DamageSource lightningBolt() {
        return new DamageSource("lightningBolt");
    }

    public DamageSource inFire() {
        return new DamageSource("inFire");
    }

    public DamageSource onFire() {
        return new DamageSource("onFire");
    }

    public DamageSource hotFloor() {
        return new DamageSource("hotFloor");
    }

    public DamageSource fall() {
        return new DamageSource("fall");
    }

    public DamageSource cramming() {
        return new DamageSource("cramming");
    }

    public DamageSource fellOutOfWorld() {
        return new DamageSource("outOfWorld");
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob, null);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player, null);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource("explosion", direct, causing, null);
    }
}
