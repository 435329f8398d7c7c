// Stands in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static Vec3 getPos(PathfinderMob mob, int radius, int verticalRange) {
        double angle = Math.random() * Math.PI * 2.0;
        double distance = Math.random() * radius;
        return mob.position().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int radius, int verticalRange, Vec3 target,
                                     double amplifier) {
        Vec3 dir = target.subtract(mob.position());
        if (dir.lengthSqr() < 1.0E-6) {
            return null;
        }
        return mob.position().add(dir.normalize().scale(radius));
    }

    public static Vec3 getPosAway(PathfinderMob mob, int radius, int verticalRange, Vec3 avoid) {
        Vec3 dir = mob.position().subtract(avoid);
        if (dir.lengthSqr() < 1.0E-6) {
            return getPos(mob, radius, verticalRange);
        }
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        if (flat.lengthSqr() < 1.0E-6) {
            return getPos(mob, radius, verticalRange);
        }
        return mob.position().add(flat.normalize().scale(radius));
    }
}
