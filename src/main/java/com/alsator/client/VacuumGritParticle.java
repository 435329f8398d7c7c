/*
 * A block-textured particle that steers toward a fixed target each tick, with a sideways swirl
 * that grows as it nears the target. The constructor zeroes the starting velocity, gravity and
 * collision, and sets a lifetime of 16 to 23 ticks and a size of 0.75 to 1.15 times the default.
 * tick blends the velocity toward a wanted vector, and removes the particle once its lifetime runs
 * out or it comes within 0.15 of the target.
 */
package com.alsator.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block-textured grit that homes in on a target with a slight sideways spiral. Gravity and physics
 * are off so the crumbs ride the suction and never fall back to the floor.
 */
public class VacuumGritParticle extends TerrainParticle {

    private final Vec3 target;
    private final double spinSign;

    public VacuumGritParticle(ClientLevel level, double x, double y, double z, BlockState state,
                              BlockPos pos, Vec3 target) {
        super(level, x, y, z, 0, 0, 0, state, pos);
        this.target = target;
        // The swirl direction is chosen once per particle, so each crumb keeps turning the same
        // way.
        this.spinSign = random.nextBoolean() ? 1 : -1;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.gravity = 0;
        this.hasPhysics = false;
        this.lifetime = 16 + random.nextInt(8);
        this.quadSize *= 0.75f + random.nextFloat() * 0.4f;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }

        Vec3 toTarget = target.subtract(x, y, z);
        double dist = toTarget.length();
        if (dist < 0.15) {
            remove();
            return;
        }

        Vec3 dir = toTarget.scale(1.0 / dist);
        // Speed rises as distance shrinks but is capped. At 2 blocks it is 0.06 + 0.1 = 0.16.
        // Below 0.35 blocks the divisor stays at 0.35, giving 0.631, which is clamped to 0.55.
        double speed = Math.min(0.55, 0.06 + 0.2 / Math.max(0.35, dist));

        Vec3 side = new Vec3(0, 1, 0).cross(dir);
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1, 0, 0).cross(dir);
        }
        // The swirl is strongest at the target and fades linearly to zero at 4 blocks or more.
        side = side.normalize().scale(spinSign * speed * 0.6 * Math.max(0, 1.0 - dist / 4.0));

        Vec3 wanted = dir.scale(speed).add(side);
        // Each tick closes 45% of the gap to the wanted velocity, which smooths out turns.
        this.xd += (wanted.x - xd) * 0.45;
        this.yd += (wanted.y - yd) * 0.45;
        this.zd += (wanted.z - zd) * 0.45;
        move(xd, yd, zd);
    }
}
