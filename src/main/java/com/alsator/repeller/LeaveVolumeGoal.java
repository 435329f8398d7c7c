/*
 * A movement goal that runs while the mob stands inside a live repeller volume for its own type,
 * until it is past RepelCourse.EXIT_MARGIN outside. canUse finds the volume and remembers its id.
 * Each later call to live() looks it up again, so a removed or retyped volume ends the goal. Each
 * tick measures depth, feeds the stall watch, clears attack targets, and steers by the Steer kind
 * chosen once in the constructor. A push is added whenever steering is missing or progress has
 * stopped.
 */
package com.alsator.repeller;

import com.alsator.mixin.PhantomAccessor;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Makes a mob leave a repeller volume that covers its type, and keep going until it is past
 * the exit margin.
 *
 * <p>Walkers are routed to a point away from the center, either through navigation or
 * through the brain's walk target. Phantoms get their move target and anchor re-aimed, other
 * flyers get a wanted position past the edge. Mobs with no steering at all, and any mob that
 * stops making progress, are pushed outward. While leaving, the mob drops its attack
 * target.</p>
 */
public final class LeaveVolumeGoal extends Goal
{
    /** Goal priority. */
    public static final int PRIORITY = -1;

    /** Speed modifier used when walking out. */
    private static final double LEAVE_SPEED = 1.25;

    /**
     * Horizontal and vertical range handed to DefaultRandomPos.getPosAway when picking a walk-out
     * point.
     */
    private static final int STEP_RANGE = 16;
    private static final int STEP_HEIGHT = 7;

    /** Minimum ticks between two new routes. */
    private static final int REROUTE_TICKS = 20;

    private final Mob mob;
    private final Steer steer;
    /**
     * Fixed per mob from its entity id, so a mob standing exactly on the center always leaves on
     * the same bearing.
     */
    private final double fallbackAngle;

    /** How the mob is steered: navigation, brain walk target, phantom move target, flying move
     *  control, or only pushing. */
    private enum Steer
    {
        WALK, BRAIN, PHANTOM, FLY, PUSH
    }

    /**
     * Holds the best depth seen and when it was reached; reset in start and advanced in tick.
     */
    private final RepelCourse.Watch watch = new RepelCourse.Watch();

    /**
     * Id of the volume found in canUse, looked up again by live() each tick.
     */
    private long entryId;
    /**
     * Game time before which route() is not called again.
     */
    private long nextRoute;

    public LeaveVolumeGoal(Mob mob)
    {
        this.mob = mob;
        this.steer = steerFor(mob);
        this.fallbackAngle = RepelCourse.fallbackAngle(mob.getId());
        // Claiming MOVE and LOOK keeps other goals that need those flags from running while the
        // mob leaves.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static Steer steerFor(Mob mob)
    {
        // Phantom is checked before FlyingMob so a phantom gets its own steering, not the generic
        // flyer branch.
        if (mob instanceof Phantom) return Steer.PHANTOM;
        if (mob instanceof FlyingMob) return Steer.FLY;
        if (mob instanceof PathfinderMob)
        {
            // Mobs whose brain registers a WALK_TARGET memory are steered through that memory;
            // other pathfinders use their navigation directly.
            return mob.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED)
                ? Steer.BRAIN
                : Steer.WALK;
        }
        return Steer.PUSH;
    }

    /** AI-less, riding, leashed, named, owned, raiding, or spawner-born mobs are left alone. */
    public static boolean exempt(Mob mob)
    {
        if (mob.isNoAi() || mob.isPassenger() || mob.isLeashed() || mob.hasCustomName()) return true;
        if (mob instanceof OwnableEntity owned
            && owned.getOwnerUUID() != null) return true;
        if (mob instanceof Raider raider && raider.hasActiveRaid()) return true;
        MobSpawnType spawnType = mob.getSpawnType();
        // Both spawner kinds count, so mobs from either one stay in place.
        return spawnType == MobSpawnType.SPAWNER || spawnType == MobSpawnType.TRIAL_SPAWNER;
    }

    @Override
    public boolean canUse()
    {
        // Skips the per-dimension lookup entirely while no volume exists anywhere.
        if (!RepellerIndex.anyActive()) return false;
        SpawnIndex.Entry<EntityType<?>> entry =
            RepellerIndex.of(this.mob.level().dimension()).find(this.mob.getType(),
                this.mob.getX(), this.mob.getY(), this.mob.getZ());
        // Exemption is checked only after a covering volume is found, so the cheaper bail-outs
        // come first.
        if (entry == null || exempt(this.mob)) return false;
        this.entryId = entry.id();
        return true;
    }

    /** Keeps running until the mob is more than the exit margin outside the volume. */
    @Override
    public boolean canContinueToUse()
    {
        SpawnIndex.Entry<EntityType<?>> entry = this.live();
        // Ends when the volume is gone, the mob became exempt, or its depth fell to -EXIT_MARGIN
        // or below.
        return entry != null && !exempt(this.mob)
            && RepelCourse.stillLeaving(this.depth(entry, this.mob.getX(), this.mob.getY(), this.mob.getZ()));
    }

    @Override
    public boolean requiresUpdateEveryTick()
    {
        return true;
    }

    @Override
    public void start()
    {
        long now = this.mob.level().getGameTime();
        SpawnIndex.Entry<EntityType<?>> entry = this.live();
        // A volume that vanished between canUse and start seeds the watch with depth 0.
        this.watch.start(now, entry == null ? 0
            : this.depth(entry, this.mob.getX(), this.mob.getY(), this.mob.getZ()));
        // Set to now so the first tick may route at once.
        this.nextRoute = now;
        this.dropTarget();
    }

    @Override
    public void tick()
    {
        SpawnIndex.Entry<EntityType<?>> entry = this.live();
        // The volume vanished mid-run; canContinueToUse will stop the goal.
        if (entry == null) return;
        long now = this.mob.level().getGameTime();
        double depth = this.depth(entry, this.mob.getX(), this.mob.getY(), this.mob.getZ());
        this.watch.observe(now, depth);

        // No attacking while leaving.
        this.dropTarget();

        switch (this.steer)
        {
            case WALK, BRAIN ->
            {
                boolean walking = this.steer == Steer.WALK
                    ? !this.mob.getNavigation().isDone()
                    : this.mob.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET);
                // A new route is picked at most once every REROUTE_TICKS, and only when the mob is
                // idle or the watch reports a stall.
                if (now >= this.nextRoute && (!walking || this.watch.stalled(now)))
                {
                    this.nextRoute = now + REROUTE_TICKS;
                    this.route(entry, depth);
                }
            }
            // Phantoms are re-aimed every tick, since the outward bearing shifts as they move.
            case PHANTOM -> this.steerPhantom(entry);
            case FLY ->
            {
                RepelCourse.Spot door = RepelCourse.beyond(
                    entry.x(), entry.z(), entry.radius(), this.mob.getX(), this.mob.getZ(),
                    RepelCourse.STEER_BEYOND, this.fallbackAngle);
                // Keeps the current height, so only the horizontal course changes.
                this.mob.getMoveControl().setWantedPosition(door.x(), this.mob.getY(), door.z(), 1);
            }
            case PUSH ->
            {
                // Only pushed, below.
            }
        }

        // Mobs without steering, and any stalled mob, get pushed outward.
        if (this.steer == Steer.PUSH || this.watch.stalled(now))
        {
            // A stalled walker or flyer is both steered and pushed in the same tick.
            this.push(entry);
        }
    }

    @Override
    public void stop()
    {
        // Only the WALK kind stops its navigation; the other kinds are left as they are.
        if (this.steer == Steer.WALK) this.mob.getNavigation().stop();
    }

    @Nullable
    private SpawnIndex.Entry<EntityType<?>> live()
    {
        if (!RepellerIndex.anyActive()) return null;
        SpawnIndex.Entry<EntityType<?>> entry =
            RepellerIndex.of(this.mob.level().dimension()).byId(this.entryId);
        // An id that now belongs to an entry for another type no longer counts as this mob's
        // volume.
        return entry != null && entry.type() == this.mob.getType() ? entry : null;
    }

    private static double depth(SpawnIndex.Entry<EntityType<?>> entry, double x, double y, double z)
    {
        return RepelCourse.depth(entry.shape(), entry.x(), entry.y(), entry.z(), entry.radius(), x, y, z);
    }

    private void dropTarget()
    {
        // Both the goal-based target and the brain's ATTACK_TARGET memory are cleared, so either
        // kind of AI stops attacking.
        if (this.mob.getTarget() != null) this.mob.setTarget(null);
        if (this.mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET))
        {
            this.mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        // A negative swell direction lets the fuse count back down, and an ignited creeper keeps
        // its state.
        if (this.mob instanceof Creeper creeper && !creeper.isIgnited())
        {
            // Let an unlit creeper's swell wind back down.
            creeper.setSwellDir(-1);
        }
    }

    /** Picks a random point away from the center; if there is none, or it isn't at least half a
     *  block farther out, falls back to a spot just past the edge on the outward bearing. */
    private void route(SpawnIndex.Entry<EntityType<?>> entry, double currentDepth)
    {
        // This cast holds because route runs only for WALK and BRAIN, which steerFor assigns only
        // to PathfinderMob instances.
        Vec3 point = DefaultRandomPos.getPosAway((PathfinderMob) this.mob, STEP_RANGE, STEP_HEIGHT,
            new Vec3(entry.x(), this.mob.getY(), entry.z()));
        if (point == null || !RepelCourse.worthTaking(currentDepth,
            this.depth(entry, point.x, point.y, point.z)))
        {
            // Four blocks past the edge on the outward bearing, at the mob's own height.
            RepelCourse.Spot away = RepelCourse.beyond(entry.x(), entry.z(), entry.radius(),
                this.mob.getX(), this.mob.getZ(), 4, this.fallbackAngle);
            point = new Vec3(away.x(), this.mob.getY(), away.z());
        }
        if (this.steer == Steer.BRAIN)
        {
            // Brain-driven mobs walk by their WALK_TARGET memory.
            this.mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(point, (float) LEAVE_SPEED, 1));
            return;
        }
        // Accuracy 0 asks for a path ending on the target block itself; with no path, nothing
        // moves until the next reroute or a push.
        Path path = this.mob.getNavigation().createPath(BlockPos.containing(point), 0);
        if (path != null) this.mob.getNavigation().moveTo(path, LEAVE_SPEED);
    }

    /**
     * Re-aims a phantom: its move target goes {@link RepelCourse#STEER_BEYOND} past the edge
     * and its circling anchor {@link RepelCourse#ANCHOR_BEYOND} past it, both on the outward
     * bearing at the phantom's current height.
     */
    private void steerPhantom(SpawnIndex.Entry<EntityType<?>> entry)
    {
        // The steer kind is PHANTOM only for Phantom instances, which this accessor cast relies
        // on.
        PhantomAccessor phantom = (PhantomAccessor) this.mob;
        RepelCourse.Spot waypoint = RepelCourse.beyond(entry.x(), entry.z(), entry.radius(),
            this.mob.getX(), this.mob.getZ(), RepelCourse.STEER_BEYOND, this.fallbackAngle);
        phantom.createStats$setMoveTargetPoint(new Vec3(waypoint.x(), this.mob.getY(), waypoint.z()));
        RepelCourse.Spot anchor = RepelCourse.beyond(entry.x(), entry.z(), entry.radius(),
            this.mob.getX(), this.mob.getZ(), RepelCourse.ANCHOR_BEYOND, this.fallbackAngle);
        phantom.createStats$setAnchorPoint(
            BlockPos.containing(anchor.x(), this.mob.getY(), anchor.z()));
    }

    /** Adds horizontal momentum along the outward bearing, topping the outward speed up to
     *  {@link RepelCourse#PUSH_SPEED} by at most {@link RepelCourse#PUSH_PER_TICK} a tick. */
    private void push(SpawnIndex.Entry<EntityType<?>> entry)
    {
        RepelCourse.Heading out = RepelCourse.outward(entry.x(), entry.z(), this.mob.getX(),
            this.mob.getZ(), this.fallbackAngle);
        Vec3 velocity = this.mob.getDeltaMovement();
        // The dot product is the mob's current speed along the outward heading. For example, an
        // outward speed of 0.25 gives a boost of 0.05.
        double boost = RepelCourse.pushStep(velocity.x * out.x() + velocity.z * out.z());
        // Vertical motion is never changed, and a mob already moving fast enough gets nothing
        // added.
        if (boost > 0)
        {
            this.mob.setDeltaMovement(velocity.x + out.x() * boost, velocity.y,
                velocity.z + out.z() * boost);
        }
    }
}
