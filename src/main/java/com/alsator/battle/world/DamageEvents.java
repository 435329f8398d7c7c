/*
 * Listens to server events that change blocks and forwards each change to the ship records
 * covering the position, found through recordsAt. Explosions, breaks and placements are handled
 * straight away, at lowest priority, and cancelled breaks and placements are skipped. Hull splits
 * arrive through a Sable callback, are queued, and are drained on the next level tick of the
 * matching dimension. Server stop clears both the records and the queue.
 */
package com.alsator.battle.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The server-side damage feed: explosions, player breaks, placements and hull splits, passed on to
 * the ship records at the affected positions.
 */
@EventBusSubscriber(modid = "create_stats")
public final class DamageEvents {
    /**
     * One queued split: the dimension it happened in and immutable copies of the split-off
     * positions.
     */
    private record Split(ResourceKey<Level> dim, List<BlockPos> positions) {
    }

    /** Hull splits waiting for the next level tick. A concurrent queue, since the split callback
     *  may not arrive on the server thread. */
    private static final ConcurrentLinkedQueue<Split> SPLITS = new ConcurrentLinkedQueue<>();

    private DamageEvents() {
    }

    /** Registers {@link #onSplit} as Sable's split listener. */
    public static void ensureSplitListener() {
        // Splits are queued only after this listener has been registered.
        SablePlots.registerSplitListener(DamageEvents::onSplit);
    }

    /**
     * Explosions: every affected block is reported to the records at its position, with one blast
     * group per ship for the whole explosion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long time = level.getGameTime();
        // Each ship gets one blast group number per explosion, taken from nextBlastGroup the first
        // time the ship is hit.
        Map<ShipRecord, Integer> groups = new HashMap<>();
        Map<Long, List<ShipRecord>> near = new HashMap<>();
        for (BlockPos pos : event.getAffectedBlocks()) {
            // The record lookup is cached per chunk.
            for (ShipRecord ship : near.computeIfAbsent(ChunkPos.asLong(pos),
                chunk -> recordsAt(level, pos))) {
                ship.onBlast(pos, groups.computeIfAbsent(ship, ShipRecord::nextBlastGroup), time);
            }
        }
    }

    /** A player's break that was not cancelled: attributed to the ships at that spot. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        // A break with no player is attributed to an empty name.
        String name = player == null ? "" : player.getName().getString();
        for (ShipRecord ship : recordsAt(level, event.getPos())) {
            ship.onPlayerBreak(event.getPos(), name, level.getGameTime());
        }
    }

    /** A block placed on a hull, on the record. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // A placement by anything other than a player passes a null name.
        String by = event.getEntity() instanceof Player player ? player.getName().getString() : null;
        for (ShipRecord ship : recordsAt(level, event.getPos())) {
            ship.onPlace(event.getPos(), by, level.getGameTime());
        }
    }

    /**
     * Applies the hull splits queued by {@link #onSplit} for this level to the loaded ship at the
     * first split position.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Returns early when nothing is queued, which is the usual case on each tick.
        if (SPLITS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        Iterator<Split> it = SPLITS.iterator();
        while (it.hasNext()) {
            Split split = it.next();
            // Splits for other dimensions stay queued until their own level ticks.
            if (!split.dim().equals(level.dimension())) continue;
            it.remove();
            if (split.positions().isEmpty()) continue;
            // The parent ship is found from the first split position only.
            UUID parent = SablePlots.shipAt(level, split.positions().get(0));
            ShipRecord ship = parent == null ? null : ShipRecords.loadedShip(level, parent);
            // A split whose parent ship isn't loaded is removed and dropped.
            if (ship != null) ship.onSplit(split.positions(), level.getGameTime());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ShipRecords.clear();
        SPLITS.clear();
    }

    /** Split callback: args are the level, ..., and the collection of split-off positions. Queues
     *  server-side splits for the next level tick. */
    private static void onSplit(Object[] args) {
        // Client-side calls, and calls whose arguments don't have the expected shape, are ignored.
        if (args.length < 3 || !(args[0] instanceof Level level) || level.isClientSide()) return;
        if (!(args[2] instanceof Collection<?> raw)) return;
        List<BlockPos> positions = new ArrayList<>(raw.size());
        for (Object o : raw) {
            // Positions are copied with immutable(), so later changes by the caller can't alter
            // what is queued; non-BlockPos entries are skipped.
            if (o instanceof BlockPos pos) positions.add(pos.immutable());
        }
        SPLITS.add(new Split(level.dimension(), positions));
    }

    /** The records at one spot: the loaded ship there, or the ground records when no ship is. */
    static List<ShipRecord> recordsAt(ServerLevel level, BlockPos pos) {
        // A ship plot takes precedence: if its record isn't loaded the result is empty, and ground
        // records are not consulted.
        UUID plot = SablePlots.shipAt(level, pos);
        if (plot != null) {
            ShipRecord ship = ShipRecords.loadedShip(level, plot);
            return ship == null ? List.of() : List.of(ship);
        }
        return ShipRecords.groundAt(level, pos);
    }
}
