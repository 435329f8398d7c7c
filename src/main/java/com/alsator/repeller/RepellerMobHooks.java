/*
 * Two server-side listeners keep mobs from acting inside repeller volumes. The first gives each
 * mob a LeaveVolumeGoal, and only once. The second vetoes target changes. Both look up the current
 * dimension's SpawnIndex from RepellerIndex and use the mob's own entity type as the key, so a
 * volume only affects mobs of the type it is keyed to.
 */
package com.alsator.repeller;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Keeps mobs out of live repeller volumes: every mob gets a
 * {@link LeaveVolumeGoal} at the top of its goal selector when it joins a
 * server level, and mobs may not pick targets while either they or the
 * target stand inside a volume keyed to their type.
 */
@EventBusSubscriber(modid = "create_stats")
public final class RepellerMobHooks {

    private RepellerMobHooks() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client levels and non-mob entities are skipped, so goals are only ever added on the
        // server.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Attach only once, even if the mob rejoins a level.
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof LeaveVolumeGoal) {
                return;
            }
        }
        // Priority -1 sorts ahead of every goal registered at 0 or above, because lower values
        // take precedence in the vanilla goal selector.
        mob.goalSelector.addGoal(-1, new LeaveVolumeGoal(mob));
    }

    /**
     * Clears the new target of a mob that stands inside a repeller volume of
     * its type, or whose target does.
     */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // This global check comes first, so no index lookup is done while no repeller is live
        // anywhere.
        if (!RepellerIndex.anyActive()) {
            return;
        }
        LivingEntity aim = event.getNewAboutToBeSetTarget();
        if (aim == null || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Mobs that LeaveVolumeGoal.exempt accepts are never stopped from targeting.
        if (mob.level().isClientSide() || LeaveVolumeGoal.exempt(mob)) {
            return;
        }
        // Tested at the mob's position and at the target's.
        SpawnIndex index = RepellerIndex.of(mob.level().dimension());
        EntityType subject = mob.getType();
        if (index.find(subject, mob.getX(), mob.getY(), mob.getZ()) != null
                || index.find(subject, aim.getX(), aim.getY(), aim.getZ()) != null) {
            // The pending target is replaced with null rather than the event being cancelled. For
            // example, a zombie standing in a zombie-keyed sphere, or aiming at a player who
            // stands in one, ends up with no target.
            event.setNewAboutToBeSetTarget(null);
        }
    }
}
