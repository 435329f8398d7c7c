/*
 * Connects the pure suction rules to the live world. loose applies the tag and LooseBlocks to a
 * block state. items, orbs and itemsFrom gather the entities a source can reach, and pull steers
 * an entity's motion toward a point. Gathering filters in the entity query, sorts by squared
 * distance to origin, then walks nearest first, keeping only entities with an unblocked ray until
 * limit is reached. orbPoints reads merged orb counts by reflection and falls back to a single orb
 * when that field is unavailable.
 */
package com.alsator.vacuum;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * World-side suction helpers: which blocks are loose, which items and orbs
 * can be reached through open air, and how they are pulled in.
 *
 * <p>Loose-ness is declared by the {@code create_stats:vacuum_loose} block
 * tag, together with the falling-block rule in {@link LooseBlocks}.
 */
public final class SuctionEngine {
    private SuctionEngine() {}

    public static final double CATCH_DISTANCE = 0.6;
    /**
     * This caps the base pull speed in pull, before it is multiplied by range.
     */
    public static final double TOP_SPEED = 0.6;
    public static final int SCAN_LIMIT = 24;

    /** Blocks declared loose. Anything may be added by datapack. */
    public static final TagKey<Block> VACUUM_LOOSE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_loose"));

    public static boolean loose(BlockGetter level, BlockPos pos, BlockState state) {
        // Air is turned away before any hardness lookup. getDestroySpeed gives -1 for unbreakable
        // blocks, which isLoose refuses.
        if (state.isAir()) return false;
        return LooseBlocks.isLoose(
                state.is(VACUUM_LOOSE),
                state.getBlock() instanceof FallingBlock,
                state.hasBlockEntity(),
                state.getDestroySpeed(level, pos));
    }

    /**
     * Live item entities in {@code box} that can be picked up and are
     * {@code wanted}, nearest first, capped at {@code limit}.
     *
     * <p>Only items with a {@link #clearAir} line from {@code origin} come
     * back.
     */
    public static List<ItemEntity> items(Level level, Vec3 origin, AABB box,
                                         Predicate<ItemStack> wanted, int limit) {
        List<ItemEntity> found = level.getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && !e.hasPickUpDelay() && !e.getItem().isEmpty()
                        && wanted.test(e.getItem()));
        // Sorting before the ray checks means the limit keeps the nearest visible items. It also
        // means ray casts stop as soon as limit items are taken.
        found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(origin)));
        List<ItemEntity> taken = new ArrayList<>(Math.min(limit, found.size()));
        for (ItemEntity e : found) {
            if (taken.size() >= limit) break;
            // The ray aims at the item's mid-height rather than at its base.
            if (clearAir(level, origin, centre(e))) taken.add(e);
        }
        return taken;
    }

    /**
     * Live experience orbs in {@code box} with a {@link #clearAir} line from
     * {@code origin}, nearest first, capped at {@code limit}.
     */
    public static List<ExperienceOrb> orbs(Level level, Vec3 origin, AABB box, int limit) {
        List<ExperienceOrb> found = level.getEntitiesOfClass(ExperienceOrb.class, box, Entity::isAlive);
        found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(origin)));
        List<ExperienceOrb> taken = new ArrayList<>(Math.min(limit, found.size()));
        for (ExperienceOrb e : found) {
            if (taken.size() >= limit) break;
            // Orbs are aimed 0.1 above their position instead of at their centre.
            if (clearAir(level, origin, e.position().add(0, 0.1, 0))) taken.add(e);
        }
        return taken;
    }

    /**
     * {@link #items} for an origin inside the block {@code solid}: the line
     * is checked from where it leaves that block, see {@link #clearAirFrom}.
     */
    public static List<ItemEntity> itemsFrom(Level level, BlockPos solid, Vec3 origin, AABB box,
                                             Predicate<ItemStack> wanted, int limit) {
        List<ItemEntity> found = level.getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && !e.hasPickUpDelay() && !e.getItem().isEmpty()
                        && wanted.test(e.getItem()));
        found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(origin)));
        List<ItemEntity> taken = new ArrayList<>(Math.min(limit, found.size()));
        for (ItemEntity e : found) {
            if (taken.size() >= limit) break;
            if (clearAirFrom(level, solid, origin, centre(e))) taken.add(e);
        }
        return taken;
    }

    /** {@link #clearAir} measured from where the line leaves {@code solid}.
     *  A line that ends before leaving it passes. */
    public static boolean clearAirFrom(Level level, BlockPos solid, Vec3 origin, Vec3 to) {
        double exit = SuctionReach.exitFraction(origin.x, origin.y, origin.z,
                to.x, to.y, to.z, solid.getX(), solid.getY(), solid.getZ());
        // exitFraction gives 0 when origin lies outside solid, and the ray then starts from origin
        // plus the tiny nudge. A value of 1 or more means the target lies inside the same block.
        if (exit >= 1.0) return true;
        // A hair past the exit so the ray's start is no longer in the solid.
        Vec3 from = origin.add(to.subtract(origin).scale(exit + 1.0e-4));
        return clearAir(level, from, to);
    }

    /**
     * Whether the line from {@code from} to {@code to} is free of block
     * colliders, ignoring fluids. A hit at the far end counts as clear.
     */
    public static boolean clearAir(Level level, Vec3 from, Vec3 to) {
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        // A hit whose squared distance from from is within 1.0e-4 of the target's still counts as
        // reaching the target, so a target resting against a surface is not rejected.
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(from) >= to.distanceToSqr(from) - 1.0e-4;
    }

    /** The point halfway up the entity's bounding box. */
    public static Vec3 centre(Entity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    }

    /**
     * Blend the entity's motion toward {@code origin}, with a sideways swirl
     * about {@code up} whose direction alternates with {@code spin}.
     */
    public static void pull(Entity entity, Vec3 origin, Vec3 up, double range, int spin) {
        Vec3 toward = origin.subtract(centre(entity));
        // Clamping to 0.05 keeps the division finite when the entity is already at origin.
        // direction then becomes zero rather than NaN.
        double distance = Math.max(0.05, toward.length());
        Vec3 direction = toward.scale(1.0 / distance);
        // Pull falls off with distance, capped at the top speed.
        double speed = Math.min(TOP_SPEED, 0.06 + 0.32 / Math.max(0.5, distance)) * range;
        // The swirl axis; falls back to vertical when up is parallel to the pull.
        Vec3 first = up.cross(direction);
        if (first.lengthSqr() < 1.0e-6) first = new Vec3(0, 1, 0).cross(direction);
        // The swirl fades out beyond seven blocks.
        double tangent = ((spin & 1) == 0 ? 1.0 : -1.0) * 0.45 * speed
                * Math.max(0, 1.0 - distance / 7.0);
        boolean aground = entity.onGround();
        // If the fallback cross product also vanishes, the swirl is dropped.
        Vec3 second = first.lengthSqr() < 1.0e-6 ? Vec3.ZERO : first.normalize().scale(tangent);
        // A small upward lift is added, 0.1 on the ground and 0.045 in the air.
        Vec3 impulse = direction.scale(speed).add(second).add(0, aground ? 0.1 : 0.045, 0);
        Vec3 velocity = entity.getDeltaMovement();
        // Each call moves the motion 35% of the way from the current velocity to the impulse.
        // Repeated calls therefore converge on the impulse instead of piling up.
        entity.setDeltaMovement(velocity.add(impulse.subtract(velocity).scale(0.35)));
        // hurtMarked flags the changed motion to be sent to clients.
        entity.hurtMarked = true;
    }

    /** The orb's private merged-orb {@code count} field, or null if it
     *  cannot be accessed. */
    private static final Field ORB_COUNT = orbCountField();

    private static Field orbCountField() {
        try {
            // The field is looked up once, when the class loads. Any failure, including a missing
            // field name, leaves ORB_COUNT null.
            Field field = ExperienceOrb.class.getDeclaredField("count");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Experience in the orb, counting merged orbs. */
    public static int orbPoints(ExperienceOrb orb) {
        int batch = 1;
        if (ORB_COUNT != null) {
            try {
                // A count of zero or less still counts as one orb.
                batch = Math.max(1, ORB_COUNT.getInt(orb));
            } catch (IllegalAccessException ignored) {
                // points still count, just unbatched
            }
        }
        // Example: value 3 with a count of 4 gives 12 points.
        return orb.getValue() * batch;
    }
}
