/*
 * Spawns the vacuum's client particles: air drawn toward a collector's mouth, block-textured grit
 * pushed out of a block face, and a cone of air in front of a nozzle. Air particles get their pull
 * target in the velocity arguments rather than a real velocity, so each air helper passes the
 * mouth or nozzle position there. Grit is spawned only in a client level, and each grit particle
 * goes straight to the particle engine as a VacuumGritParticle that homes on the given target.
 * None of the methods keep state between calls.
 */
package com.alsator.client;

import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client-side emitters for the vacuum's air and grit particles.
 */
public final class VacuumAirStream {

    private VacuumAirStream() {}

    /** Air drawn toward a collector's mouth; dense while pulling, sparse otherwise. */
    public static void collector(VacuumCollectorBE be) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        boolean pulling = be.state() == VacuumCollectorBE.State.PULL;
        RandomSource r = level.random;

        // While pulling, every call spawns three particles. Otherwise nextInt(3) == 0 holds about
        // one call in three, and that call spawns one particle.
        int count = pulling ? 3 : (r.nextInt(3) == 0 ? 1 : 0);
        if (count == 0) {
            return;
        }

        Direction f = be.facing();
        Vec3 mouth = be.mouth();
        // The spread grows with the radius and is capped at 4. For example, radius 4 gives 0.8 +
        // 1.8 = 2.6, and radius 8 would give 4.4, which is clamped to 4.
        double spread = Math.min(4.0, 0.8 + be.radius() * 0.45);

        for (int i = 0; i < count; i++) {
            // Start points lie between 0.6 and 0.6 + spread blocks out along the facing, so no
            // particle starts inside the mouth.
            double along = 0.6 + r.nextDouble() * spread;
            double off = (r.nextDouble() - 0.5) * spread * 1.4;
            // Subtracting 0.35 instead of 0.5 biases starts upward: rise runs from -0.28 to +0.52
            // times the spread.
            double rise = (r.nextDouble() - 0.35) * spread * 0.8;
            // This is the horizontal perpendicular of the facing; for NORTH (0,0,-1) it is
            // (1,0,0). For UP or DOWN both steps are zero, so there is no sideways offset.
            Vec3 side = new Vec3(-f.getStepZ(), 0, f.getStepX());
            Vec3 start = mouth.add(Vec3.atLowerCornerOf(f.getNormal()).scale(along))
                    .add(side.scale(off))
                    .add(0, rise, 0);
            // The velocity arguments carry the mouth position as the pull target.
            level.addParticle(ModParticles.VACUUM_AIR.get(), start.x, start.y, start.z,
                    mouth.x, mouth.y, mouth.z);
        }
    }

    /**
     * Spawns n grit particles just outside the given face of a block, each homing toward target.
     */
    public static void grit(Level level, BlockPos pos, BlockState state, Direction face, Vec3 target, int n) {
        if (!(level instanceof ClientLevel cl)) {
            return;
        }
        RandomSource r = level.random;
        VoxelShape shape = state.getShape(level, pos);
        // Blocks with an empty shape fall back to a small box.
        AABB box = shape.isEmpty()
                ? new AABB(0.25, 0.0, 0.25, 0.75, 0.5, 0.75)
                : shape.bounds();

        for (int i = 0; i < n; i++) {
            // Random point in the box, then pushed just outside the given face.
            double x = box.minX + r.nextDouble() * (box.maxX - box.minX);
            double y = box.minY + r.nextDouble() * (box.maxY - box.minY);
            double z = box.minZ + r.nextDouble() * (box.maxZ - box.minZ);
            switch (face) {
                case UP -> y = box.maxY + 0.02;
                case DOWN -> y = box.minY - 0.02;
                case NORTH -> z = box.minZ - 0.02;
                case SOUTH -> z = box.maxZ + 0.02;
                case WEST -> x = box.minX - 0.02;
                case EAST -> x = box.maxX + 0.02;
            }

            // The box is in block-local coordinates, so the block position is added to get world
            // coordinates.
            Minecraft.getInstance().particleEngine.add(
                    new VacuumGritParticle(cl, pos.getX() + x, pos.getY() + y, pos.getZ() + z,
                            state, pos, target));
        }
    }

    /**
     * A cone of air particles along dir from the nozzle. The velocity arguments carry the nozzle
     * position as the pull target.
     */
    public static void cone(Level level, Vec3 nozzle, Vec3 dir, double length, double spread, int n) {
        RandomSource r = level.random;
        // A near-zero direction falls back to (0,0,-1), so normalize is never called on a zero
        // vector.
        Vec3 f = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, -1) : dir.normalize();
        // A ring around the aim line: cross the aim with any axis, then round out the pair.
        Vec3 side = f.cross(new Vec3(0, 1, 0));
        // When the aim is straight up or down, crossing with the Y axis gives a zero vector, so
        // the X axis is used instead.
        if (side.lengthSqr() < 1.0E-6) {
            side = f.cross(new Vec3(1, 0, 0));
        }
        side = side.normalize();
        // f and side are perpendicular unit vectors, so this third axis completes an orthogonal
        // frame for placing points on the ring.
        Vec3 up = f.cross(side).normalize();

        for (int i = 0; i < n; i++) {
            // t runs from 0.3 to 0.3 + length, so near the tip t / length can pass 1. With length
            // 2, for example, the radius factor reaches 1.15.
            double t = 0.3 + r.nextDouble() * length;
            double a = r.nextDouble() * Math.PI * 2;
            // Wider toward the tip — a cone, not a tube.
            double rr = spread * (t / length) * r.nextDouble();
            Vec3 p = nozzle.add(f.scale(t))
                    .add(side.scale(Math.cos(a) * rr))
                    .add(up.scale(Math.sin(a) * rr));
            level.addParticle(ModParticles.VACUUM_AIR.get(), p.x, p.y, p.z, nozzle.x, nozzle.y, nozzle.z);
        }
    }

}
