/*
 * Keeps a static set of packed sensor positions for each dimension, filled and emptied through add
 * and remove. The three event handlers turn block breaks, entity placements and detonations into a
 * text line and pass it to reportNear. reportNear walks the set and reports to each loaded tamper
 * sensor that is close enough. Unloading a dimension drops its whole set, so nothing is watched
 * there until add is called again.
 */
package com.alsator.security;

import com.alsator.blockentity.SecuritySensorBE;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Index of watched sensor positions per dimension. Block breaks, block
 * placements and explosions are reported to every tamper sensor in range.
 */
public final class SensorWatch {

    private SensorWatch() {}

    /** Watched positions per dimension. */
    private static final Map<ResourceKey<Level>, Set<Long>> WATCHERS =
            new ConcurrentHashMap<>();

    /** No sensor reaches further than the largest radius. */
    private static final int MAX_REACH = SensorKind.maxRadius();

    public static void add(Level level, BlockPos pos) {
        // Client-side levels are ignored, so the index only ever holds server positions.
        if (level == null || level.isClientSide()) return;
        WATCHERS.computeIfAbsent(level.dimension(),
                k -> ConcurrentHashMap.newKeySet())
                .add(pos.asLong());
    }

    public static void remove(Level level, BlockPos pos) {
        if (level == null || level.isClientSide()) return;
        Set<Long> set = WATCHERS.get(level.dimension());
        if (set != null) set.remove(pos.asLong());
    }

    /** Number of watched sensors in a level. */
    public static int watching(Level level) {
        Set<Long> set = level == null ? null : WATCHERS.get(level.dimension());
        return set == null ? 0 : set.size();
    }

    // ---- block events -------------------------------------------------

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getLevel() instanceof Level level) || level.isClientSide()) return;
        reportNear(level, e.getPos(), e.getPlayer(),
                "broke " + e.getState().getBlock().getName().getString());
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof Level level) || level.isClientSide()) return;
        // Only a placing player is named; any other entity, or none, reports the placement without
        // a name.
        Entity by = e.getEntity();
        reportNear(level, e.getPos(),
                by instanceof Player p ? p : null,
                "placed " + e.getPlacedBlock().getBlock().getName().getString());
    }

    /** An explosion is reported from its centre, attributed to the player
     *  who set it off, if any. */
    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate e) {
        Level level = e.getLevel();
        if (level == null || level.isClientSide()) return;
        // The explosion centre is rounded to the block that contains it so it can be measured
        // against sensor positions.
        BlockPos at = BlockPos.containing(e.getExplosion().center());
        Player by = e.getExplosion().getIndirectSourceEntity() instanceof Player p
                ? p : null;
        reportNear(level, at, by, by == null ? "explosion" : "set off an explosion");
    }

    private static void reportNear(Level level, BlockPos source,
                                   @Nullable Player by,
                                   String what) {
        Set<Long> watched = WATCHERS.get(level.dimension());
        if (watched == null || watched.isEmpty()) return;
        // The player's name and a space prefix the message, giving lines like "<name> broke <block
        // name>"; with no player the bare action is reported.
        String who = by == null ? "" : by.getGameProfile().getName() + " ";
        // Unloaded sensors are skipped and kept; loaded positions that are no
        // longer tamper sensors are pruned. Events outside a sensor's radius
        // or caused by a player it permits are ignored.
        Iterator<Long> it = watched.iterator();
        while (it.hasNext()) {
            BlockPos p = BlockPos.of(it.next());
            // Squared distances avoid a square root: with MAX_REACH 16 the limit is 256, and a
            // tamper sensor of radius 8 narrows it to 64.
            if (p.distSqr(source) > (double) MAX_REACH * MAX_REACH) continue;
            if (!level.isLoaded(p)) continue;
            if (level.getBlockEntity(p) instanceof SecuritySensorBE s
                    && s.kind() == SensorKind.TAMPER) {
                if (p.distSqr(source) > (double) s.radius() * s.radius()
                        || (by != null && s.permits(by))) continue;
                s.report(who + what);
            } else it.remove();
        }
    }

    // ---- level lifecycle ----------------------------------------------

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof Level level && !level.isClientSide())
            WATCHERS.remove(level.dimension());
    }
}
