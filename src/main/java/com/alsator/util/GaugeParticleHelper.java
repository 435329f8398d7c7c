/*
 * Spawns coloured dust particles from the front face of a gauge block when the shaft speed is high
 * enough. Below 128 RPM, or with colour 0, nothing appears. From 128 RPM a single particle appears
 * on about a quarter of calls. From 256 RPM four particles appear on every call. Each particle
 * starts just outside the face and drifts outward within the face's plane.
 */
package com.alsator.util;

import net.createmod.catnip.math.VecHelper;
import net.createmod.catnip.theme.Color;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GaugeParticleHelper {
    private static final float PARTICLE_START_RPM = 128.0f;
    private static final float PARTICLE_BURST_RPM = 256.0f;
    private static final float RANDOM_OFFSET = 0.25f;
    private static final float SINGLE_PARTICLE_CHANCE = 0.25f;
    private static final double FACE_OFFSET = 0.55d;
    private static final double MOTION_SCALE = 0.30000001192092896d;
    private static final Vec3 UNIT = new Vec3(1.0d, 1.0d, 1.0d);

    private GaugeParticleHelper() {
    }

    public static void spawnRpmParticles(Level level, BlockPos pos, RandomSource rand, Direction facing, int particleColor, float rpm) {
        // A colour of 0 acts as "particles off", so callers can disable the effect without a
        // separate flag.
        if (rpm < PARTICLE_START_RPM || particleColor == 0) {
            return;
        }

        int amount = rpm >= PARTICLE_BURST_RPM ? 4 : 1;
        // nextFloat is in [0, 1), so returning when it is above 0.25 lets roughly one call in four
        // emit its single particle.
        if (amount == 1 && rand.nextFloat() > SINGLE_PARTICLE_CHANCE) {
            return;
        }

        Vector3f particleRgb = new Color(particleColor).asVectorF();
        Vec3 normal = Vec3.atLowerCornerOf(facing.getNormal());
        // The mask is built from the positive direction on the facing axis so it is the same for
        // opposite faces. For example, WEST and EAST both use EAST's normal (1,0,0), giving mask
        // (0,1,1), which zeroes any motion along X.
        Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, facing.getAxis());
        Vec3 planeMask = UNIT.subtract(Vec3.atLowerCornerOf(positive.getNormal()));
        // The origin sits 0.55 blocks from the centre along the facing normal, just past the block
        // face at 0.5.
        Vec3 origin = VecHelper.getCenterOf(pos).add(normal.scale(FACE_OFFSET));

        for (int i = 0; i < amount; i++) {
            Vec3 randomOffset = VecHelper.offsetRandomly(Vec3.ZERO, rand, RANDOM_OFFSET).multiply(planeMask);
            // A random offset that is almost zero after masking has no usable direction to
            // normalize, so a fixed in-plane vector is used instead.
            if (randomOffset.lengthSqr() < 1.0E-4) {
                randomOffset = fallbackSpread(facing);
            }

            // The one 0.3-long vector serves both as the offset from the origin and as the
            // particle velocity, so particles start and move along the same outward line.
            Vec3 direction = randomOffset.normalize().scale(MOTION_SCALE);
            Vec3 start = origin.add(direction);
            level.addParticle(new DustParticleOptions(particleRgb, 1.0f),
                    start.x, start.y, start.z,
                    direction.x, direction.y, direction.z);
        }
    }

    /**
     * Each case zeroes the component on the facing axis, keeping the fallback inside the same
     * plane as the random offsets.
     */
    private static Vec3 fallbackSpread(Direction facing) {
        return switch (facing.getAxis()) {
            case X -> new Vec3(0.0d, 0.2d, 0.2d);
            case Y -> new Vec3(0.2d, 0.0d, 0.2d);
            case Z -> new Vec3(0.2d, 0.2d, 0.0d);
        };
    }
}
